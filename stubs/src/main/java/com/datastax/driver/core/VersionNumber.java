// Stand-in for the DSE Java driver's VersionNumber, written from the loader's calls (see README: stubs/).: parses and orders versions such as 5.1.0, 5.0.4.1 or 6.0.0-beta1.
package com.datastax.driver.core;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders versions by major, minor, patch and fourth number, with an absent fourth number counting
 * as -1, so 5.0.4 sorts before 5.0.4.1. Unlike the driver's class, this stub has no getters for
 * the fourth number, the pre-release labels or the build label.
 */
public final class VersionNumber implements Comparable<VersionNumber> {
    private static final Pattern PATTERN =
        Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:-([0-9A-Za-z.-]+))?(?:\\+([0-9A-Za-z.-]+))?");

    private final int major;
    private final int minor;
    private final int patch;
    private final int dsePatch;
    private final String preRelease;
    private final String build;

    private VersionNumber(int major, int minor, int patch, int dsePatch, String preRelease, String build) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.dsePatch = dsePatch;
        this.preRelease = preRelease;
        this.build = build;
    }

    public static VersionNumber parse(String version) {
        if (version == null) return null;
        Matcher m = PATTERN.matcher(version.trim());
        if (!m.matches()) throw new IllegalArgumentException("Invalid version number: " + version);
        return new VersionNumber(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
            m.group(3) == null ? 0 : Integer.parseInt(m.group(3)),
            m.group(4) == null ? -1 : Integer.parseInt(m.group(4)), m.group(5), m.group(6));
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public int compareTo(VersionNumber other) {
        int c = Integer.compare(major, other.major);
        if (c == 0) c = Integer.compare(minor, other.minor);
        if (c == 0) c = Integer.compare(patch, other.patch);
        if (c == 0) c = Integer.compare(dsePatch, other.dsePatch);
        if (c != 0) return c;
        // A pre-release comes before the release itself.
        if (preRelease == null) return other.preRelease == null ? 0 : 1;
        return other.preRelease == null ? -1 : preRelease.compareTo(other.preRelease);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VersionNumber && compareTo((VersionNumber) o) == 0
            && Objects.equals(build, ((VersionNumber) o).build);
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch, dsePatch, preRelease, build);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch + (dsePatch < 0 ? "" : "." + dsePatch)
            + (preRelease == null ? "" : "-" + preRelease) + (build == null ? "" : "+" + build);
    }
}
