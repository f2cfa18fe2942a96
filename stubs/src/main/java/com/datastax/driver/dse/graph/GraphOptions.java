// Stand-in for the DSE Java driver's GraphOptions, written from the loader's calls (see README: stubs/).: the graph that statements address by default.
package com.datastax.driver.dse.graph;

public class GraphOptions {
    private volatile String graphName;

    public GraphOptions setGraphName(String graphName) {
        this.graphName = graphName;
        return this;
    }

    public String getGraphName() {
        return graphName;
    }
}
