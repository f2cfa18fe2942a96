package com.datastax.dsegraphloader.util;

import com.datastax.driver.core.Host;
import com.datastax.driver.core.VersionNumber;
import com.datastax.dsegraphloader.cli.Executable;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfo {

    private final static Logger log = LoggerFactory.getLogger(SystemInfo.class);

    /**
     * Resolved as a classpath resource through Executable's class loader.
     */
    private static String VERSION_PROPERTIES_FILE = "com/datastax/dsegraphloader/cli/version.properties";

    /**
     * @return The version of the executable jar.
     */
    public static VersionNumber localVersion() {
        // getReleaseVersion may return "Unknown", "debug version" or null instead of a version
        // string.
        return VersionNumber.parse(getReleaseVersion("dse_graph_loader_version_local"));
    }


    /**
     * @return The supported DSE version specified in the executable jar
     */
    public static VersionNumber version() {
        return VersionNumber.parse(getReleaseVersion("dse_version"));
    }

    /**
     * @param nodes
     * @return The hosts that run DSE older than the specified supported version
     */
    public static Set<Host> unsupportedVersionNodes(Set<Host> nodes) {
        return unsupportedVersionNodes(nodes, version());
    }

    /**
     * @param nodes
     * @param version
     * @return The hosts that run DSE older that the specified version
     */
    public static Set<Host> unsupportedVersionNodes(Set<Host> nodes, VersionNumber version) {
        // Only strictly older hosts count. A host at exactly the given version passes.
        return nodes.stream().filter(h -> h.getDseVersion().compareTo(version) < 0).collect(Collectors.toSet());
    }

    public static Map<String, Set<Host>> byDatacenter(Set<Host> nodes) {
        if (nodes == null)
            return new HashMap<>();
        // Groups by datacenter name. Collectors.groupingBy throws NullPointerException if a host
        // has no datacenter.
        return nodes.stream().collect(Collectors.groupingBy(Host::getDatacenter, Collectors.toSet()));
    }

    /**
     * @param hosts
     * @return true if a mixed of workloads exist between the specified hosts
     */
    public static boolean mixedWorkloads(Set<Host> hosts) {
        // True only when both true and false occur. Empty or single-host sets return false.
        return hosts.stream().map(Host::isDseGraphEnabled).collect(Collectors.toSet()).size() > 1;
    }

    /**
     * @return The Datacenters that contain mixed workloads
     */
    public static Map<String, Set<Host>> mixedWorkloadDatacenters(Map<String, Set<Host>> byDatacenter) {
        if (byDatacenter == null)
            return new HashMap<>();
        return byDatacenter.entrySet()
                .stream()
                .filter(e -> mixedWorkloads(e.getValue()))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
    }

    /**
     * @param nodeAddress host address or host name to check
     * @return true if the specified node is running graph
     */
    public static boolean isGraphNode(InetSocketAddress nodeAddress, Set<Host> nodes){
        for (Host node : nodes){
            // Matches on the literal address or the host name, and getHostName may do a reverse
            // DNS lookup. The first matching host decides.
            if (nodeAddress.getHostString().equals(node.getAddress().getHostAddress()) || nodeAddress.getHostName().equals(node.getAddress().getHostName())){
                return node.isDseGraphEnabled();
            }
        }
        // An address matching no host counts as not running graph.
        return false;
    }

    /**
     * @param softwareVersion software version to load from the version properties
     * @return The software release version specified in the version properties file
     */
    public static String getReleaseVersion(String softwareVersion) {
        // A missing resource gives "Unknown", a missing key gives null, and a load failure gives
        // "debug version".
        try (InputStream in = Executable.class.getClassLoader().getResourceAsStream(VERSION_PROPERTIES_FILE)) {
            if (in == null) return "Unknown";
            Properties props = new Properties();
            props.load(in);
            return props.getProperty(softwareVersion);
        } catch (Exception exception) {
            log.warn("Unable to load version.properties", exception);
            return "debug version";
        }
    }
}
