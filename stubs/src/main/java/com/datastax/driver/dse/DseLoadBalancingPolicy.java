// Stand-in for the DSE Java driver's DseLoadBalancingPolicy, written from the loader's calls (see README: stubs/).: wraps the child policy it is given.
package com.datastax.driver.dse;

import com.datastax.driver.core.policies.LoadBalancingPolicy;

public class DseLoadBalancingPolicy implements LoadBalancingPolicy {
    private final LoadBalancingPolicy childPolicy;

    public DseLoadBalancingPolicy(LoadBalancingPolicy childPolicy) {
        this.childPolicy = childPolicy;
    }

    public LoadBalancingPolicy getChildPolicy() {
        return childPolicy;
    }
}
