/*
 * Parses the whole file as one JSON object and returns it as the single record of a one-element
 * iterator. The parse happens eagerly inside getData, before the iterator is returned, so parse
 * errors surface from getData itself and not during iteration.
 */
package com.datastax.dsegraphloader.impl.input.file;

import com.datastax.dsegraphloader.impl.input.AutoClosableIterator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

public class SingleJsonFileInput extends BasicFileInput<Map<String, Object>> {

    /**
     * Accepts single-quoted strings as well as double-quoted ones.
     */
    final ObjectMapper objectMapper = new ObjectMapper().configure(
        JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

    public SingleJsonFileInput(String fileName, FileCompression compression) {
        super(fileName, compression);
    }

    @Override
    public AutoClosableIterator<Map<String, Object>> getData() throws Exception {
        final Map<String, Object> document;
        try {
            document = objectMapper.readValue(super.getInputStream(), Map.class);
        } catch (IOException e) {
            // This covers invalid JSON, and also a top-level value that cannot be read as a Map,
            // such as an array.
            throw new RuntimeException("Could not parse document.", e);
        }
        return new AutoClosableIterator<Map<String, Object>>() {

            // A one-shot flag: the first call to next sets it, after which hasNext reports false.
            private boolean iterated = false;

            // There is nothing to release, because the document was fully read before this
            // iterator was created.
            @Override
            public void close() throws Exception {
            }

            @Override
            public boolean hasNext() {
                return !iterated;
            }

            @Override
            public Map<String, Object> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                iterated = true;
                return document;
            }
        };
    }

    @Override
    public Function<Map<String, Object>, Map<String, Object>> getDataTransformerInternal() {
        // The parsed map is already keyed by property name, so it is passed on unchanged.
        return Function.identity();
    }

    @Override
    public Class getInputType() {
        return Map.class;
    }
}
