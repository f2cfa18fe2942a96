// Stand-in for the DSE graph server's schema model: how many values a property key holds per element (see README: stubs/).
package com.datastax.bdp.graph.api.model;

public enum Cardinality {
    Single, Multiple
}
