// Stand-in for the DSE Java driver's cluster configuration, written from the loader's calls (see README: stubs/).: the settings a DseCluster was built with.
package com.datastax.driver.dse;

import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.policies.LoadBalancingPolicy;
import com.datastax.driver.dse.graph.GraphOptions;

public class DseConfiguration {
    /**
     * Graph options always start at their defaults because this stub's builder takes none, while
     * the driver's DseCluster.Builder accepts them through withGraphOptions.
     */
    private final GraphOptions graphOptions = new GraphOptions();
    private final QueryOptions queryOptions;
    private final SocketOptions socketOptions;
    private final AuthProvider authProvider;
    private final LoadBalancingPolicy loadBalancingPolicy;
    private final boolean ssl;

    DseConfiguration(QueryOptions queryOptions, SocketOptions socketOptions, AuthProvider authProvider,
                     LoadBalancingPolicy loadBalancingPolicy, boolean ssl) {
        this.queryOptions = queryOptions;
        this.socketOptions = socketOptions;
        this.authProvider = authProvider;
        this.loadBalancingPolicy = loadBalancingPolicy;
        this.ssl = ssl;
    }

    public GraphOptions getGraphOptions() {
        return graphOptions;
    }

    public QueryOptions getQueryOptions() {
        return queryOptions;
    }

    public SocketOptions getSocketOptions() {
        return socketOptions;
    }

    public AuthProvider getAuthProvider() {
        return authProvider;
    }

    public LoadBalancingPolicy getLoadBalancingPolicy() {
        return loadBalancingPolicy;
    }

    public boolean isSsl() {
        return ssl;
    }
}
