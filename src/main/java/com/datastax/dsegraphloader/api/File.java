/*
 * Builds file-based data inputs: static factories create a FileInputBuilder for one file or
 * directory, optionally fixing its type, and its setters collect format, header, delimiter, regex,
 * compression and directory options. open() picks the concrete input class from the type,
 * inferring the type from the extension when unset. The builder is itself a FileInput: its getters
 * and its map, filter and flatMap open one input on first use, cache it and delegate to it, so
 * settings changed afterwards no longer take effect.
 */
package com.datastax.dsegraphloader.api;

import com.datastax.dsegraphloader.impl.input.FunctionalDataInputWrapper;
import com.datastax.dsegraphloader.impl.input.file.CSVFileInput;
import com.datastax.dsegraphloader.impl.input.file.DelimitedFileInput;
import com.datastax.dsegraphloader.impl.input.file.DirectoryInput;
import com.datastax.dsegraphloader.impl.input.file.FileCompression;
import com.datastax.dsegraphloader.impl.input.file.JsonFileInput;
import com.datastax.dsegraphloader.impl.input.file.RegexFileInput;
import com.datastax.dsegraphloader.impl.input.file.SingleJsonFileInput;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class File implements InputFactory {


    /**
     * The type is left unset here, so open() infers it from the extension.
     */
    public static FileInput file(String name) {
        return new FileInputBuilder(name);
    }

    /**
     * DIRECTORY lists no file endings, so directories must be typed explicitly.
     */
    public static FileInput directory(String name) {
        return new FileInputBuilder(name).type(FileType.DIRECTORY);
    }

    public static FileInput csv(String name) {
        return new FileInputBuilder(name).csv();
    }

    public static FileInput json(String name) {
        return new FileInputBuilder(name).json();
    }

    /**
     * Needed because a .json name would otherwise be inferred as JSON; SINGLE_JSON has no endings
     * of its own.
     */
    public static FileInput singleJson(String name) {
        return new FileInputBuilder(name).singleJson();
    }

    public static FileInput text(String name) {
        return new FileInputBuilder(name).text();
    }


    public static class FileInputBuilder<E> implements FileInput<E> {
        private final String fileOrDirectoryName;
        private FileType type;
        private List<String> header;
        private boolean skipHeader = false;
        private FileCompression compression;
        private CSVFileInput.Format csvFormat;
        private String delimiter;
        private String regex;
        /**
         * Not validated, and used only by the directory input.
         */
        private int maxDepth;
        private String fileMatchesPattern;
        /**
         * Passed only to CSV inputs.
         */
        private Boolean trimWhitespace;
        /**
         * Input built by the first delegating call and reused after that.
         */
        private FileInput proxyInput;


        /**
         * Defaults: no compression, the default CSV format, depth 10, file pattern "*" and
         * trimming on; the type stays null until set or inferred.
         */
        FileInputBuilder(String fileOrDirectoryName) {
            this.proxyInput = null;
            this.compression = FileCompression.NONE;
            this.csvFormat = CSVFileInput.Format.DEFAULT_FORMAT;
            this.maxDepth = 10;
            this.fileMatchesPattern = "*";
            this.trimWhitespace = true;

            Preconditions.checkArgument(StringUtils.isNotBlank(fileOrDirectoryName), "Invalid filename");
            this.fileOrDirectoryName = fileOrDirectoryName;
        }

        public FileInputBuilder type(FileType type) {
            Preconditions.checkArgument(type != null, "Invalid type");
            this.type = type;
            return this;
        }

        /**
         * Upper-casing makes this case-insensitive, e.g. "csv" or "single_json" resolve to CSV and
         * SINGLE_JSON; an unknown name makes FileType.valueOf throw IllegalArgumentException.
         */
        public FileInputBuilder type(String type) {
            Preconditions.checkArgument(StringUtils.isNotBlank(type), "Invalid type");
            this.type = FileType.valueOf(String.valueOf(type).toUpperCase());
            return this;
        }


        public FileInputBuilder header(List<String> header) {
            Preconditions.checkArgument(header != null && !header.isEmpty(), "Invalid header");
            this.header = header;
            return this;
        }

        /**
         * Varargs are wrapped with Arrays.asList, so calling header() with no names fails the
         * non-empty check.
         */
        public FileInputBuilder header(String... header) {
            return this.header(Arrays.asList(header));
        }

        public FileInputBuilder skipHeader() {
            this.skipHeader = true;
            return this;
        }


        /**
         * Checked with isNotEmpty rather than isNotBlank, so whitespace delimiters such as a tab
         * or a single space are allowed, unlike regex below, which rejects whitespace-only
         * patterns.
         */
        public FileInputBuilder delimiter(String delimiter) {
            Preconditions.checkArgument(StringUtils.isNotEmpty(delimiter), "Invalid delimiter");
            this.delimiter = delimiter;
            return this;
        }


        public FileInputBuilder regex(String regex) {
            Preconditions.checkArgument(StringUtils.isNotBlank(regex), "Invalid regex");
            this.regex = regex;
            return this;
        }

        public FileInputBuilder fileMatches(String regex) {
            Preconditions.checkArgument(StringUtils.isNotBlank(regex), "Invalid file pattern");
            this.fileMatchesPattern = regex;
            return this;
        }

        public FileInputBuilder csv() {
            return this.type(FileType.CSV);
        }

        public FileInputBuilder json() {
            return this.type(FileType.JSON);
        }

        public FileInputBuilder singleJson() {
            return this.type(FileType.SINGLE_JSON);
        }

        public FileInputBuilder text() {
            return this.type(FileType.TEXT);
        }


        public FileInputBuilder compression(FileCompression compression) {
            Preconditions.checkArgument(compression != null, "Invalid compression");
            this.compression = compression;
            return this;
        }


        /**
         * The name is mapped through FileCompression.ofNullable, and the result must be non-null
         * to pass the check in the overload above.
         */
        public FileInputBuilder compression(String compression) {
            return this.compression(FileCompression.ofNullable(compression));
        }

        public FileInputBuilder gzip() {
            return this.compression(FileCompression.GZIP);
        }

        public FileInputBuilder xzip() {
            return this.compression(FileCompression.XZIP);
        }


        public FileInputBuilder trimWhitespace(Boolean trimWhitespace) {
            this.trimWhitespace = trimWhitespace;
            return this;
        }


        /**
         * The format shortcuts only change the CSV format, which reaches CSV and directory inputs;
         * the other types never receive it.
         */
        public FileInputBuilder tdf() {
            return this.format(CSVFileInput.Format.TDF);
        }


        public FileInputBuilder excel() {
            return this.format(CSVFileInput.Format.EXCEL);
        }


        public FileInputBuilder mysql() {
            return this.format(CSVFileInput.Format.MYSQL);
        }


        public FileInputBuilder rfc() {
            return this.format(CSVFileInput.Format.RFC);
        }


        public FileInputBuilder max_depth(int depth) {
            this.maxDepth = depth;
            return this;
        }

        public FileInputBuilder format(CSVFileInput.Format format) {
            this.csvFormat = format;
            return this;
        }

        public FileInput open() {
            // Inference example: FilenameUtils.getExtension("data/people.CSV") gives "CSV", which
            // CSV matches ignoring case. The inferred type is stored, so later calls skip this
            // step, and since no two types share an ending at most one type matches.
            if (this.type == null) {
                // Infer the type from the file extension
                String fileEnding = FilenameUtils.getExtension(this.fileOrDirectoryName);
                for (FileType filetype : FileType.values()) {
                    if (filetype.matchesEnding(fileEnding)) {
                        this.type = filetype;
                    }
                }
            }

            // A recognised extension is required when no type was set, e.g. "data.xml" ends up
            // here with a null type.
            Preconditions.checkArgument(this.type != null, "Need to specify a file type for " + this.fileOrDirectoryName);

            switch (this.type) {
                case CSV:
                    return new CSVFileInput(this.fileOrDirectoryName, this.csvFormat, this.delimiter, this.compression, this.header, this.skipHeader, this.trimWhitespace);
                case JSON:
                    return new JsonFileInput(this.fileOrDirectoryName, this.compression);
                case SINGLE_JSON:
                    return new SingleJsonFileInput(this.fileOrDirectoryName, this.compression);
                case TEXT:
                    // Text files need a delimiter or a regex; when both are set the delimiter wins
                    // and the regex is ignored.
                    if (this.delimiter != null) {
                        return new DelimitedFileInput(this.fileOrDirectoryName, this.delimiter, this.header, this.skipHeader, this.compression);
                    }

                    if (this.regex != null) {
                        return new RegexFileInput(this.fileOrDirectoryName, this.regex, this.header, this.skipHeader, this.compression);
                    }

                    throw new IllegalArgumentException("Need to specify either delimiter or regex for text input");
                case DIRECTORY:
                    // Receives the format, delimiter, regex, depth and file pattern together, but
                    // not trimWhitespace.
                    return new DirectoryInput(this.fileOrDirectoryName, this.csvFormat, this.delimiter, this.compression, this.header, this.skipHeader, this.regex, this.maxDepth, this.fileMatchesPattern);
                default:
                    // Every FileType constant has a case above, so this is reached only if a
                    // constant is added without one.
                    throw new AssertionError("Unrecognized option: " + this);
            }
        }


        /**
         * Opens on first use and reuses the result, so every delegating method below sees the same
         * input and builder changes made later are ignored.
         */
        private FileInput getProxyInput() {
            if (this.proxyInput == null) {
                this.proxyInput = this.open();
            }

            return this.proxyInput;
        }

        public URI getUri() {
            return this.getProxyInput().getUri();
        }

        public Class getInputType() {
            return this.getProxyInput().getInputType();
        }


        public Function getDataTransformer() {
            return this.getProxyInput().getDataTransformer();
        }

        public List<? extends Runnable> getDataLoaders(BlockingQueue queue, InputFailure failureReporter, long prepLimit) {
            return this.getProxyInput().getDataLoaders(queue, failureReporter, prepLimit);
        }


        /**
         * The wrappers are built around the cached input rather than the builder, so each call
         * returns a new wrapper over that one input.
         */
        public DataInput<E> flatMap(Function<Map<String, Object>, Iterable<Map<String, Object>>> flatMap) {
            return FunctionalDataInputWrapper.ofFlatMap(this.getProxyInput(), flatMap);
        }


        public DataInput<E> map(Function<Map<String, Object>, Map<String, Object>> map) {
            return FunctionalDataInputWrapper.ofMap(this.getProxyInput(), map);
        }

        public DataInput<E> filter(Predicate<Map<String, Object>> filter) {
            return FunctionalDataInputWrapper.ofFilter(this.getProxyInput(), filter);
        }
    }


    public enum FileType {
        /**
         * File endings used for type inference; DIRECTORY and SINGLE_JSON list none and so are
         * never inferred.
         */
        DIRECTORY(new String[0]), CSV(new String[]{"csv"}), TEXT(new String[]{"txt", "text"}), JSON(new String[]{"json"}), SINGLE_JSON(new String[0]);
        private String[] fileEndings;

        FileType(String[] endings) {
            this.fileEndings = endings;
        }

        /**
         * Compares against this type's endings ignoring case, e.g. "TXT" matches TEXT; a blank
         * ending throws IllegalArgumentException instead of returning false.
         */
        public boolean matchesEnding(String fileEnding) {
            Preconditions.checkArgument(StringUtils.isNotBlank(fileEnding), "Need to provide file ending");
            for (String ending : this.fileEndings) {
                if (fileEnding.equalsIgnoreCase(ending)) {
                    return true;
                }
            }

            return false;
        }

    }
}
