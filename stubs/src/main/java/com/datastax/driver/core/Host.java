// Stand-in for the DSE Java driver's Host, written from the loader's calls (see README: stubs/).: one node of the cluster, as the metadata lists it.
package com.datastax.driver.core;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class Host {
    private final InetSocketAddress address;
    private final String datacenter;
    private final VersionNumber dseVersion;
    private final String dseWorkload;
    private final boolean graphEnabled;

    public Host(InetSocketAddress address, String datacenter, VersionNumber dseVersion, String dseWorkload, boolean graphEnabled) {
        this.address = address;
        this.datacenter = datacenter;
        this.dseVersion = dseVersion;
        this.dseWorkload = dseWorkload;
        this.graphEnabled = graphEnabled;
    }

    public InetAddress getAddress() {
        return address.getAddress();
    }

    public InetSocketAddress getSocketAddress() {
        return address;
    }

    public String getDatacenter() {
        return datacenter;
    }

    public VersionNumber getDseVersion() {
        return dseVersion;
    }

    public String getDseWorkload() {
        return dseWorkload;
    }

    public boolean isDseGraphEnabled() {
        return graphEnabled;
    }

    @Override
    public String toString() {
        return address.toString();
    }
}
