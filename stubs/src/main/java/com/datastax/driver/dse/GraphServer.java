// Stand-in for the DSE graph server that the driver stand-in talks to (see README: stubs/); it runs no statements yet.
package com.datastax.driver.dse;

import com.datastax.driver.dse.graph.GraphResultSet;
import com.datastax.driver.dse.graph.GraphStatement;

import java.net.InetSocketAddress;

class GraphServer {
    static GraphServer at(InetSocketAddress address) {
        return new GraphServer();
    }

    GraphResultSet execute(String graphName, GraphStatement statement) {
        throw new UnsupportedOperationException();
    }
}
