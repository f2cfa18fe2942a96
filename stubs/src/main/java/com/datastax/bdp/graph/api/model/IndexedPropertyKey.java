// Stand-in for the DSE graph server's schema model: a property key in a vertex index, with its index option (see README: stubs/).
package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;

public class IndexedPropertyKey implements Named {
    private final String name;
    private final VertexIndex.IndexOption indexOption;

    IndexedPropertyKey(String name, VertexIndex.IndexOption indexOption) {
        this.name = name;
        this.indexOption = indexOption;
    }

    @Override
    public String name() {
        return name;
    }

    public VertexIndex.IndexOption getIndexOption() {
        return indexOption;
    }
}
