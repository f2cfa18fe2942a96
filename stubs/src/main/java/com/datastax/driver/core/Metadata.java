// Stand-in for the DSE Java driver's Metadata, written from the loader's calls (see README: stubs/).
package com.datastax.driver.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class Metadata {
    private final Set<Host> hosts;

    public Metadata(Set<Host> hosts) {
        this.hosts = Collections.unmodifiableSet(new LinkedHashSet<>(hosts));
    }

    public Set<Host> getAllHosts() {
        return hosts;
    }
}
