// Stand-in for the DSE Java driver's LoadBalancingPolicy, written from the loader's calls (see README: stubs/).
package com.datastax.driver.core.policies;

public interface LoadBalancingPolicy {
}
