/*
 * Treats each record as a list of column values and maps it to a header name to value map. The
 * header is either given or read from the file's first line through getHeader.
 * getDataTransformerInternal loads the header before it builds the mapping function.
 */
package com.datastax.dsegraphloader.impl.input.file;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public abstract class BasicRowFileInput extends BasicLineFileInput<List> {

    private List<String> header;

    protected BasicRowFileInput(File file, List<String> header, boolean skipHeader, FileCompression compression ) {
        // The first line counts as a header, and is left out of the data, when no names are given
        // or skipHeader is set. For example, a null header means the first line supplies the
        // names, while the header ["a","b"] with skipHeader false makes the first line a data row.
        super(file, header==null || header.isEmpty() || skipHeader, compression);
        this.header = header;
    }

    protected BasicRowFileInput(String filename, List<String> header, boolean skipHeader, FileCompression compression) {
        super(filename, header==null || header.isEmpty() || skipHeader, compression);
        this.header = header;
    }


    @Override
    public Class<List> getInputType() {
        return List.class;
    }

    @Override
    public List<String> getHeader() {
        // The header is read lazily and cached in the field, so the file's first line is read at
        // most once for it.
        if (header==null || header.isEmpty()) {
            header = super.getHeader();
        }
        return header;
    }

    @Override
    public Function<List, Map<String, Object>> getDataTransformerInternal() {
        //Retrieve Header
        getHeader();
        assert !this.header.isEmpty();

        final int headerSize = this.header.size();

        return new Function<List, Map<String, Object>>() {
            @Override
            public Map<String, Object> apply(List row) {
                // Every row must have exactly as many values as the header has names; otherwise an
                // IllegalArgumentException names the row.
                Preconditions.checkArgument(row.size()==headerSize, "Row length [%s] does not match header length [%s] on: %s",
                    row.size(), headerSize, row);
                Map<String, Object> result = new HashMap<>(headerSize);
                for (int i = 0; i < headerSize; i++) {
                    // If two header names are the same, the later column overwrites the earlier
                    // one in the map.
                    result.put(BasicRowFileInput.this.header.get(i), row.get(i));
                }
                return result;
            }
        };
    }


}
