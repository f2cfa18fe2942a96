// Stand-in for the DSE Java driver's DseSession, written from the loader's calls (see README: stubs/): hands
// each graph statement to the graph server stand-in and, as the driver does, gives up on an answer that
// takes longer than the socket options' read timeout.
package com.datastax.driver.dse;

import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.dse.graph.GraphOptions;
import com.datastax.driver.dse.graph.GraphResultSet;
import com.datastax.driver.dse.graph.GraphStatement;

import java.io.Closeable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DseSession implements Closeable {
    private static final ExecutorService REQUESTS = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "graph-request");
        thread.setDaemon(true);
        return thread;
    });

    private final GraphServer server;
    private final GraphOptions graphOptions;
    private final SocketOptions socketOptions;

    DseSession(GraphServer server, GraphOptions graphOptions, SocketOptions socketOptions) {
        this.server = server;
        this.graphOptions = graphOptions;
        this.socketOptions = socketOptions;
    }

    public GraphResultSet executeGraph(GraphStatement statement) {
        String graphName = graphOptions.getGraphName();
        Future<GraphResultSet> answer = REQUESTS.submit(() -> server.execute(graphName, statement));
        try {
            return answer.get(socketOptions.getReadTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new NoHostAvailableException("All host(s) tried for query failed: no answer within "
                + socketOptions.getReadTimeoutMillis() + " ms");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw (RuntimeException) e.getCause();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NoHostAvailableException("Interrupted while waiting for an answer");
        }
    }

    /**
     * In this stub, closing does nothing. In the driver, close shuts the session down and releases
     * its connections.
     */
    @Override
    public void close() {
    }
}
