// Stand-in for the DSE Java driver's DseCluster, written from the loader's calls (see README: stubs/).. Its sessions talk to the in-memory graph server stand-in (GraphServer) of the first
// contact point; the metadata lists one graph-enabled host per contact point.
package com.datastax.driver.dse;

import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.VersionNumber;
import com.datastax.driver.core.policies.LoadBalancingPolicy;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DseCluster implements Closeable {
    static final int DEFAULT_PORT = 9042;
    static final VersionNumber DSE_VERSION = VersionNumber.parse("5.1.0");

    private final List<InetSocketAddress> contactPoints;
    private final Metadata metadata;
    private final DseConfiguration configuration;

    private DseCluster(Builder builder) {
        this.contactPoints = new ArrayList<>(builder.contactPoints);
        Set<Host> hosts = new LinkedHashSet<>();
        for (InetSocketAddress address : contactPoints)
            hosts.add(new Host(address, "Graph", DSE_VERSION, "Graph", true));
        // The hosts come straight from the contact points, each with datacenter Graph, DSE 5.1.0,
        // workload Graph and graph enabled, while the driver fills its metadata from the nodes it
        // reaches on connecting.
        this.metadata = new Metadata(hosts);
        this.configuration = new DseConfiguration(builder.queryOptions, builder.socketOptions, builder.authProvider,
            builder.loadBalancingPolicy, builder.ssl);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public DseConfiguration getConfiguration() {
        return configuration;
    }

    public DseSession connect() {
        return newSession();
    }

    public DseSession newSession() {
        if (contactPoints.isEmpty()) throw new IllegalArgumentException("No contact points were given");
        // Only the first contact point is used, as the key of an in-JVM GraphServer, and nothing
        // is dialed, so unlike the driver this never fails for an unreachable node.
        return new DseSession(GraphServer.at(contactPoints.get(0)), configuration.getGraphOptions(), configuration.getSocketOptions());
    }

    @Override
    public void close() {
    }

    public static class Builder {
        private final List<InetSocketAddress> contactPoints = new ArrayList<>();
        private QueryOptions queryOptions = new QueryOptions();
        private SocketOptions socketOptions = new SocketOptions();
        private AuthProvider authProvider;
        private LoadBalancingPolicy loadBalancingPolicy;
        private boolean ssl;

        public Builder addContactPoints(Collection<InetAddress> addresses) {
            for (InetAddress address : addresses) contactPoints.add(new InetSocketAddress(address, DEFAULT_PORT));
            return this;
        }

        public Builder addContactPointsWithPorts(Collection<InetSocketAddress> addresses) {
            contactPoints.addAll(addresses);
            return this;
        }

        public List<InetSocketAddress> getContactPoints() {
            return contactPoints;
        }

        public Builder withQueryOptions(QueryOptions queryOptions) {
            this.queryOptions = queryOptions;
            return this;
        }

        public Builder withSocketOptions(SocketOptions socketOptions) {
            this.socketOptions = socketOptions;
            return this;
        }

        public Builder withAuthProvider(AuthProvider authProvider) {
            this.authProvider = authProvider;
            return this;
        }

        public Builder withSSL() {
            this.ssl = true;
            return this;
        }

        public Builder withLoadBalancingPolicy(LoadBalancingPolicy loadBalancingPolicy) {
            this.loadBalancingPolicy = loadBalancingPolicy;
            return this;
        }

        public DseCluster build() {
            return new DseCluster(this);
        }
    }
}
