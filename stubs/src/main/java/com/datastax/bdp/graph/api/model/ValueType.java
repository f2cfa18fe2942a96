// Stand-in for the DSE graph server's schema model: the value type of a property key (see README: stubs/).
package com.datastax.bdp.graph.api.model;

public interface ValueType {
}
