package com.datastax.dsegraphloader.impl.input.file;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RegexFileInput extends BasicRowFileInput {

    private final String regex;
    private final Pattern patternRegex;
    private final List<String> givenHeader;

    public RegexFileInput(String filename, String regex, List<String> header, boolean skipHeader, FileCompression compression) {
        super(filename, header, skipHeader, compression);
        Preconditions.checkArgument(StringUtils.isNotBlank(regex), "Need to provide a regular expression");

        this.regex = regex;
        this.patternRegex = Pattern.compile(this.regex);
        this.givenHeader = header;
    }

    @Override
    protected List convertLine(String line) {
        Matcher m = patternRegex.matcher(line);
        // The whole line must match, not just part of it.
        Preconditions.checkArgument(m.matches(), "Line does not match regular expression [%s]: %s", this.regex, line);
        final int matchCount = m.groupCount();
        // Each capturing group is one column, so the pattern needs as many groups as header names:
        // "(\\d+),(\\w+)" needs two. A group that did not take part adds null. A header read from
        // the file's first line comes through here, so it has as many names as groups.
        Preconditions.checkArgument(givenHeader == null || givenHeader.isEmpty() || matchCount == givenHeader.size(), "Match count [%s] does not match header width for line: %s",
                matchCount, line);
        List result = new ArrayList(matchCount);
        // Group 0 is the whole match, so columns start at 1.
        for (int i = 1; i <= matchCount; i++) {
            result.add(m.group(i));
        }
        return result;
    }

    public String getRegex() {
        return regex;
    }
}
