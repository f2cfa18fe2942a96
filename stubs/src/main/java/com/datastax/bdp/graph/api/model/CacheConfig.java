// Stand-in for the DSE graph server's schema model: how long a vertex label's properties or edges stay cached (see README: stubs/).
package com.datastax.bdp.graph.api.model;

import java.time.Duration;

public class CacheConfig {
    private final EdgeLabel edgeLabel;
    private final boolean propertyCache;
    private final Duration cacheTime;

    CacheConfig(EdgeLabel edgeLabel, boolean propertyCache, Duration cacheTime) {
        this.edgeLabel = edgeLabel;
        this.propertyCache = propertyCache;
        this.cacheTime = cacheTime;
    }

    public boolean isPropertyCache() {
        return propertyCache;
    }

    /** The cached edge label; null for a property cache, or for an edge cache of all labels. */
    public EdgeLabel edgeLabel() {
        return edgeLabel;
    }

    public Duration cacheTime() {
        return cacheTime;
    }
}
