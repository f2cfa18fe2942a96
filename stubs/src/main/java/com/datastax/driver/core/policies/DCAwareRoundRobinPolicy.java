// Stand-in for the DSE Java driver's DCAwareRoundRobinPolicy, written from the loader's calls (see README: stubs/).: keeps the settings it is built with.
package com.datastax.driver.core.policies;

/**
 * This stub only stores its two settings and never chooses hosts or builds query plans, while the
 * driver's policy uses them to route each query round-robin, local datacenter first.
 */
public class DCAwareRoundRobinPolicy implements LoadBalancingPolicy {
    private final int usedHostsPerRemoteDc;
    private final boolean allowRemoteDCsForLocalConsistencyLevel;

    private DCAwareRoundRobinPolicy(int usedHostsPerRemoteDc, boolean allowRemoteDCsForLocalConsistencyLevel) {
        this.usedHostsPerRemoteDc = usedHostsPerRemoteDc;
        this.allowRemoteDCsForLocalConsistencyLevel = allowRemoteDCsForLocalConsistencyLevel;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getUsedHostsPerRemoteDc() {
        return usedHostsPerRemoteDc;
    }

    public boolean isAllowRemoteDCsForLocalConsistencyLevel() {
        return allowRemoteDCsForLocalConsistencyLevel;
    }

    public static class Builder {
        private int usedHostsPerRemoteDc;
        private boolean allowRemoteDCsForLocalConsistencyLevel;

        public Builder withUsedHostsPerRemoteDc(int usedHostsPerRemoteDc) {
            this.usedHostsPerRemoteDc = usedHostsPerRemoteDc;
            return this;
        }

        public Builder allowRemoteDCsForLocalConsistencyLevel() {
            this.allowRemoteDCsForLocalConsistencyLevel = true;
            return this;
        }

        public DCAwareRoundRobinPolicy build() {
            return new DCAwareRoundRobinPolicy(usedHostsPerRemoteDc, allowRemoteDCsForLocalConsistencyLevel);
        }
    }
}
