// Stand-in for the DSE Java driver's AuthProvider, written from the loader's calls (see README: stubs/).
package com.datastax.driver.core;

public interface AuthProvider {
}
