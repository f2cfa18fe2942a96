/*
 * Parses a CSV stream with Apache Commons CSV, using a format built once in the constructor from a
 * preset, an optional delimiter, optional column names and flags for the header and whitespace.
 * getData wraps the parser's record iterator, and closing it closes the parser. The transformer
 * turns each record into a map keyed by column name.
 */
package com.datastax.dsegraphloader.impl.input.file;

import com.datastax.dsegraphloader.impl.input.AutoClosableIterator;

import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVFileInput extends BasicFileInput<CSVRecord> {

    private final CSVFormat csvFormat;

    public CSVFileInput(String filename, Format format, String delimiter, FileCompression compression, List<String> header, Boolean skipHeader, Boolean trimWhitespace) {
        super(filename, compression);
        csvFormat = getFormat(format, delimiter, header, skipHeader, trimWhitespace);
    }

    private static CSVFormat getFormat(Format format, String delimiter, List<String> header, Boolean skipHeader, Boolean trimWhitespace) {
        CSVFormat parserFormat = format.csvFormat;

        // An empty header array tells the parser to take the column names from the file's first
        // record.
        if (header != null && !header.isEmpty()) {
            parserFormat = parserFormat.withHeader(header.toArray(new String[header.size()]));
        } else {
            parserFormat = parserFormat.withHeader(new String[0]);
        }
        if (delimiter != null)
            parserFormat = parserFormat.withDelimiter(delimiter.charAt(0));
        // When the names come from the file, the parser always skips that first record. With given
        // names and skipHeader unset, the first line is read as data.
        if ((skipHeader != null && skipHeader) || header == null || header.isEmpty())
            parserFormat = parserFormat.withSkipHeaderRecord();
        // trimWhitespace is unboxed here, so it must not be null.
        parserFormat = parserFormat.withIgnoreSurroundingSpaces(trimWhitespace);
        return parserFormat;
    }

    @Override
    public AutoClosableIterator<CSVRecord> getData() throws Exception {
        // The stream is decoded with the charset inherited from the base class.
        final CSVParser parser = new CSVParser(new InputStreamReader(super.getInputStream(), charset), csvFormat);

        final Iterator<CSVRecord> records = parser.iterator();

        return new AutoClosableIterator<CSVRecord>() {

            @Override
            public void close() throws Exception {
                // Closing the parser also closes the reader and the underlying stream.
                parser.close();
            }

            @Override
            public boolean hasNext() {
                return records.hasNext();
            }

            @Override
            public CSVRecord next() {
                return records.next();
            }
        };
    }

    @Override
    public Class<CSVRecord> getInputType() {
        return CSVRecord.class;
    }

    @Override
    public Function getDataTransformerInternal() {
        return (record) -> {
            if(record instanceof CSVRecord) {
                // Each record becomes a map from header name to value; any input that is not a
                // CSVRecord maps to null.
                return ((CSVRecord) record).toMap();
            }
            return null;
        };

    }


    public static enum Format {

        EXCEL(CSVFormat.EXCEL), MYSQL(CSVFormat.MYSQL), RFC(CSVFormat.RFC4180), TDF(CSVFormat.TDF), DEFAULT_FORMAT(CSVFormat.DEFAULT);

        private final CSVFormat csvFormat;

        public static Format ofNullable(Object o) {
            // Null selects DEFAULT_FORMAT, and any other name matches regardless of case, so
            // "excel" gives EXCEL. An unknown name makes valueOf throw IllegalArgumentException.
            return null == o ? DEFAULT_FORMAT : valueOf(o.toString().toUpperCase());
        }

        Format(final CSVFormat csvFormat) {
            this.csvFormat = csvFormat;
        }
    }
}
