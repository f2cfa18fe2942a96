// Stand-in for the DSE Java driver's DseSession, written from the loader's calls (see README: stubs/).: hands each graph statement to the graph server stand-in.
package com.datastax.driver.dse;

import com.datastax.driver.dse.graph.GraphOptions;
import com.datastax.driver.dse.graph.GraphResultSet;
import com.datastax.driver.dse.graph.GraphStatement;

import java.io.Closeable;

public class DseSession implements Closeable {
    private final GraphServer server;
    private final GraphOptions graphOptions;

    DseSession(GraphServer server, GraphOptions graphOptions) {
        this.server = server;
        this.graphOptions = graphOptions;
    }

    public GraphResultSet executeGraph(GraphStatement statement) {
        return server.execute(graphOptions.getGraphName(), statement);
    }

    @Override
    public void close() {
    }
}
