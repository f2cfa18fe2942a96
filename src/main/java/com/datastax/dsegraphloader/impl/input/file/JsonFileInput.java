/*
 * Reads a file with one JSON object on each line and passes each parsed map through unchanged as a
 * record.
 */
package com.datastax.dsegraphloader.impl.input.file;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.Function;

public class JsonFileInput extends BasicLineFileInput<Map> {

    /**
     * Accepts single-quoted strings as well, so {'a': 1} parses.
     */
    final ObjectMapper objectMapper = new ObjectMapper().configure(
        JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

    public JsonFileInput(File file, FileCompression compression) {
        // There is never a header, so every line is data and getHeader would fail its
        // precondition.
        super(file, false, compression);
    }

    public JsonFileInput(String filename, FileCompression compression) {
        super(filename, false, compression);
    }

    @Override
    protected Map convertLine(String line) {
        try {
            return objectMapper.readValue(line, Map.class);
        } catch (IOException e) {
            // A line that is not valid JSON stops the read with the offending line included in the
            // message.
            throw new RuntimeException("Could not parse line: " + line, e);
        }
    }

    @Override
    public Class<Map> getInputType() {
        return Map.class;
    }

    @Override
    public Function<Map, Map<String, Object>> getDataTransformerInternal() {
        return (e) -> e;
    }


}
