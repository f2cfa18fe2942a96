/*
 * Gathers connection, authentication and loading options, through chained setters or a map of
 * configuration options, and turns them into a DseCluster in build(). build() gets a driver
 * builder from configuredBuilder() with contact points, timeout, auth and SSL, and adds the
 * consistency level and a DC-aware load balancing policy. It then reads cluster metadata to log
 * unsupported versions and mixed-workload datacenters, and ends the process if a contact point is
 * not a graph node. Last, it may create the target graph and binds the graph name to the cluster.
 * Set all options before build(); a graph name is required.
 */
package com.datastax.dsegraphloader.api;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.datastax.driver.core.policies.LoadBalancingPolicy;
import com.datastax.driver.dse.DseCluster;
import com.datastax.driver.dse.DseLoadBalancingPolicy;
import com.datastax.driver.dse.DseSession;
import com.datastax.driver.dse.auth.DseGSSAPIAuthProvider;
import com.datastax.driver.dse.auth.DsePlainTextAuthProvider;
import com.datastax.driver.dse.graph.SimpleGraphStatement;
import com.datastax.dsegraphloader.util.SystemInfo;
import com.google.common.base.Preconditions;

import io.netty.util.internal.StringUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterBuilder {

    private static final Logger log = LoggerFactory.getLogger(ClusterBuilder.class);


    /**
     * Comma-separated host names or IPs without ports, used only when addressesAndPortsString is
     * null or empty.
     */
    private String addresses = "127.0.0.1";
    private String graphName = null;
    /**
     * Null keeps the driver's default read timeout, because withSocketOptions is only applied when
     * this is set.
     */
    private Integer timeout = null;
    /**
     * Comma-separated "host:port" entries; when non-empty this wins over addresses, even if
     * ipAddress is called later.
     */
    private String addressesAndPortsString;
    private String userName = null;
    /**
     * Defaults to empty rather than null, so setting only a user name still gives the plain-text
     * provider a password string.
     */
    private String password="";
    private boolean ssl = false;
    private boolean kerberos = false;
    private String saslProtocol="";
    private boolean createTargetGraph = true;
    private ConsistencyLevel consistencyLevel = ConsistencyLevel.ONE;
    /**
     * Passed to withUsedHostsPerRemoteDc in loadBalancingPolicy().
     */
    private int hostsPerRemoteDC = 2;
    private boolean allowRemoteDCsForLocalConsistencyLevel = false;
    private boolean dryrun = false;

    public ClusterBuilder timeout(int ms) {
        timeout=ms;
        return this;
    }

    public ClusterBuilder address(String addressesAndPorts) {
        if (addressesAndPorts.contains(":")) {
            ipAddressAndPort(addressesAndPorts);
        } else {
            ipAddress(addressesAndPorts);
        }
        return this;
    }

    /***
     * sets the addresses for connection to the DSE database
     */
    public ClusterBuilder ipAddress(String cs) {
        addresses = cs;
        return this;
    }

    /***
     * sets the name of the graph that should be targeted
     */
    public ClusterBuilder graph(String gn) {
        graphName = gn;
        return this;
    }

    public ClusterBuilder userName(String username) {
        this.userName = username;
        return this;
    }

    public ClusterBuilder password(String password) {
        this.password = password;
        return this;
    }

    public ClusterBuilder ssl(final boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public ClusterBuilder kerberos(final boolean kerberos) {
        this.kerberos = kerberos;
        return this;
    }

    public ClusterBuilder saslProtocol( final String saslProtocol) {
        this.saslProtocol = saslProtocol;
        return this;
    }

    public ClusterBuilder ipAddressAndPort(String cs) {
        this.addressesAndPortsString = cs;
        return this;
    }

    public ClusterBuilder set(Configuration option, Object value) {
        Preconditions.checkArgument(option!=null,"Invalid option");
        // The value is checked with the option's own verify() before any dispatch, so a rejected
        // value never changes a field.
        Preconditions.checkArgument(option.verify(value),"Invalid value [%s] provided for configuration [%s]",value,option.getName());
        // Options are matched by identity against the DataLoader.Configuration constants; an
        // option matching none of them passes without effect.
        if (option == DataLoader.Configuration.ADDRESS) {
            address(value.toString());
        } else if (option == DataLoader.Configuration.GRAPH) {
            graph(value.toString());
        } else if (option == DataLoader.Configuration.TIMEOUT) {
            Preconditions.checkArgument(value instanceof Number,"Invalid timeout specified - needs to be a number");
            timeout(((Number) value).intValue());
        } else if (option == DataLoader.Configuration.USERNAME) {
            userName(value.toString());
        } else if (option == DataLoader.Configuration.PASSWORD) {
            password(value.toString());
        } else if (option == DataLoader.Configuration.SSL) {
            // Boolean options are cast directly, so a value of another type throws
            // ClassCastException unless verify() already rejected it.
            ssl((Boolean)value);
        } else if (option == DataLoader.Configuration.KERBEROS) {
            kerberos((Boolean)value);
        } else if (option == DataLoader.Configuration.SASL) {
            saslProtocol(value.toString());
        } else if (option == DataLoader.Configuration.CREATE_TARGET_GRAPH) {
            this.createTargetGraph = (Boolean)value;
        } else if (option == DataLoader.Configuration.CONSISTENCY_LEVEL) {
            // The string must name a ConsistencyLevel constant exactly, such as "LOCAL_QUORUM";
            // any other name throws IllegalArgumentException.
            this.consistencyLevel = ConsistencyLevel.valueOf(value.toString());
        } else if (option==DataLoader.Configuration.REMOTE_HOSTS_PER_DC) {
            Preconditions.checkArgument(value instanceof Number,"Invalid number of remote hosts specified - needs to be a number");
            // For example, 3L becomes 3 via intValue().
            this.hostsPerRemoteDC = ((Number) value).intValue();
        } else if (option==DataLoader.Configuration.ALLOW_REMOTE_DCS_FOR_LOCAL_CONSISTENCY_LEVEL) {
            this.allowRemoteDCsForLocalConsistencyLevel = (Boolean)value;
        } else if (option==DataLoader.Configuration.DRYRUN) {
            this.dryrun=(Boolean)value;
        }
        return this;
    }

    public DseCluster build() throws UnknownHostException {
        // Checked first, so a missing graph name fails before any address is resolved or any
        // cluster is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(graphName),"Need to specify a graph name");

        DseCluster.Builder builder = configuredBuilder();

        // This becomes the default for every statement; the graph-creation statement below
        // overrides it with ONE.
        builder.withQueryOptions(new QueryOptions().setConsistencyLevel(consistencyLevel));
        builder.withLoadBalancingPolicy(loadBalancingPolicy());

        final DseCluster cluster = builder.build();

        // Make sure all the cluster's nodes are capable of performing the work
        final Set<Host> clusterHosts = cluster.getMetadata().getAllHosts();

        // Warn on node versions that might cause issues
        final Iterator<Host> it = SystemInfo.unsupportedVersionNodes(clusterHosts).iterator();
        // Unsupported versions are only logged; the build goes on.
        while (it.hasNext()) {
            Host host = it.next();
            log.warn(String.format("Found node running unsupported version: %s, IP: %s",
                    host.getDseVersion(), host.getAddress()));
        }

        // Warn on mixed workload datacenters
        final Map<String, Set<Host>> groupedDataCenters = SystemInfo.byDatacenter(clusterHosts);
        final Map<String, Set<Host>> mixedWorkloadDatacenters = SystemInfo.mixedWorkloadDatacenters(groupedDataCenters);
        final Iterator<String> keys = mixedWorkloadDatacenters.keySet().iterator();
        while (keys.hasNext()) {
            final String datacenter = keys.next();
            // Joins the workload of each host in the datacenter into one comma-separated string
            // for the warning.
            final String hosts = mixedWorkloadDatacenters.get(datacenter)
                    .stream()
                    .map(x -> x.getDseWorkload())
                    .collect(Collectors.joining(","));

            log.warn("Found datacenter with mixed workloads: " + datacenter + " :: " + hosts);

        }

        // Exit on contact points that are not graph nodes
        for (final InetSocketAddress contactPoint: builder.getContactPoints()) {
            // System.exit(1) ends the whole JVM rather than throwing, so callers of build() cannot
            // catch this case.
            if (!SystemInfo.isGraphNode(contactPoint, clusterHosts)) {
                log.warn(contactPoint.toString() + " is not a graph node. Exiting.");
                System.exit(1);
            }
        }

        // With a dry run, or with creation turned off, no statement is sent and the graph must
        // already exist. ifNotExists() leaves an existing graph untouched.
        if (createTargetGraph && !dryrun) {
            String createCmd = String.format("system.graph('%s').ifNotExists().create()", graphName);
            SimpleGraphStatement createGraphStatement = new SimpleGraphStatement(createCmd);
            createGraphStatement.setConsistencyLevel(ConsistencyLevel.ONE);

            // try-with-resources closes this temporary session, but the cluster stays open for the
            // caller.
            try (DseSession session = cluster.connect()) {
                session.executeGraph(createGraphStatement);
            }
        }
        // Set only after creation, so the creation script runs without a target graph, while later
        // graph statements default to this one.
        cluster.getConfiguration().getGraphOptions().setGraphName(graphName);
        return cluster;
    }

    private LoadBalancingPolicy loadBalancingPolicy() {
        DCAwareRoundRobinPolicy.Builder baseBuilder = DCAwareRoundRobinPolicy.builder();
        baseBuilder.withUsedHostsPerRemoteDc(hostsPerRemoteDC);
        // When enabled, LOCAL_* consistency levels may also use hosts in remote datacenters.
        if (allowRemoteDCsForLocalConsistencyLevel) baseBuilder.allowRemoteDCsForLocalConsistencyLevel();
        return new DseLoadBalancingPolicy(baseBuilder.build());
    }

    private DseCluster.Builder configuredBuilder() throws UnknownHostException {
        DseCluster.Builder builder;
        // For "h1:9042,h2:9043" this gives two InetSocketAddress contact points; a non-numeric
        // port throws NumberFormatException from parseInt.
        if (addressesAndPortsString!=null && !addressesAndPortsString.isEmpty())  {
            java.util.List<InetSocketAddress> addressList = new ArrayList<>();
            final String[] ips = addressesAndPortsString.split(",");
            for (String addr : ips) {
                String[] ip= addr.split(":");
                if (ip.length > 1){
                    addressList.add(new InetSocketAddress(ip[0], Integer.parseInt(ip[1])));
                }
            }
            builder = DseCluster.builder().addContactPointsWithPorts(addressList);
        } else {
            Preconditions.checkArgument(StringUtils.isNotBlank(addresses), "Need to specify a connecting address");
            java.util.List<InetAddress> addressList = new ArrayList<>();
            // Each name is resolved with InetAddress.getByName, which may throw
            // UnknownHostException; these contact points use the driver's default port.
            final String[] ips = addresses.split(",");
            for (String ip : ips) {
                addressList.add(InetAddress.getByName(ip));
            }
            builder = DseCluster.builder().addContactPoints(addressList);
        }
        if (timeout!=null) builder.withSocketOptions(new SocketOptions().setReadTimeoutMillis(timeout));

        // Plain-text auth is used only when a user name is non-empty; the password may be empty.
        if (StringUtils.isNotEmpty(userName)) {
            DsePlainTextAuthProvider authProvider = new DsePlainTextAuthProvider(userName, password);
            builder.withAuthProvider(authProvider);
        }
        if (ssl) builder.withSSL();
        // The Kerberos provider is set after the plain-text one, so with both enabled it is the
        // last provider handed to the builder.
        if (kerberos) {
            // A null or empty protocol uses the GSSAPI provider's no-argument constructor.
            if (StringUtil.isNullOrEmpty(saslProtocol) ) {
                builder.withAuthProvider(new DseGSSAPIAuthProvider());
            } else {
                builder.withAuthProvider(new DseGSSAPIAuthProvider(saslProtocol));
            }
        }
        return builder;
    }

    public String getGraphName() {
        return graphName;
    }

    /**
     * Keys may be Configuration constants or their names, resolved through
     * DataLoader.Configuration.of. An unknown key throws IllegalArgumentException naming the key,
     * and entries are applied in the map's iteration order.
     */
    public static ClusterBuilder of(Map<?,?> options) {
        ClusterBuilder builder = new ClusterBuilder();
        for (Map.Entry<?,?> entry : options.entrySet()) {
            DataLoader.Configuration conf;
            if (entry.getKey() instanceof DataLoader.Configuration) {
                conf = ((DataLoader.Configuration)entry.getKey());
            } else {
                conf = DataLoader.Configuration.of(String.valueOf(entry.getKey()));
            }
            Preconditions.checkArgument(conf!=null,"Invalid cluster configuration option: %s",entry.getKey());
            builder.set(conf, entry.getValue());
        }
        return builder;
    }
}
