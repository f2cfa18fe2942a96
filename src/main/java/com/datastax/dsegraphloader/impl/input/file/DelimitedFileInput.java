/*
 * Splits each line into columns on a fixed delimiter string.
 */
package com.datastax.dsegraphloader.impl.input.file;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DelimitedFileInput extends BasicRowFileInput {

    private final String delimiter;

    public DelimitedFileInput(String filename, String delimiter, List<String> header, boolean skipHeader, FileCompression compression) {
        super(filename, header, skipHeader, compression);
        Preconditions.checkArgument(StringUtils.isNotEmpty(delimiter), "Need to provide a delimiter");

        this.delimiter = delimiter;
    }

    @Override
    protected List convertLine(String line) {
        // The delimiter is matched literally, not as a regex, and empty fields are kept, so "a,,b"
        // split on "," gives ["a", "", "b"].
        return Splitter.on(delimiter).splitToList(line);
    }

    public String getDelimiter() {
        return delimiter;
    }
}
