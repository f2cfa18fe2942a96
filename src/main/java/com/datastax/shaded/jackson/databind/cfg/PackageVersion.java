/*
 * Exposes the databind module's version, parsed once from fixed strings into a static constant and
 * returned through the Versioned interface.
 */
package com.datastax.shaded.jackson.databind.cfg;

import com.datastax.shaded.jackson.core.Version;
import com.datastax.shaded.jackson.core.Versioned;
import com.datastax.shaded.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    /**
     * Parsed at class initialization, so each version() call returns this same instance.
     */
    public final static Version VERSION = VersionUtil.parseVersion(
        "2.7.9.1", "com.datastax.shaded.jackson.core", "jackson-databind");

    @Override
    public Version version() {
        return VERSION;
    }
}
