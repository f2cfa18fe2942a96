// Stand-in for the DSE graph server's schema model: anything with a name (see README: stubs/).
package com.datastax.bdp.graph.api;

public interface Named {
    String name();
}
