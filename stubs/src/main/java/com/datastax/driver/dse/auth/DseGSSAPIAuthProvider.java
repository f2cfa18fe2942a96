// Stand-in for the DSE Java driver's DseGSSAPIAuthProvider, written from the loader's calls (see README: stubs/).: keeps the SASL protocol name it is given.
package com.datastax.driver.dse.auth;

import com.datastax.driver.core.AuthProvider;

public class DseGSSAPIAuthProvider implements AuthProvider {
    private final String saslProtocol;

    public DseGSSAPIAuthProvider() {
        this("dse");
    }

    public DseGSSAPIAuthProvider(String saslProtocol) {
        this.saslProtocol = saslProtocol;
    }

    public String getSaslProtocol() {
        return saslProtocol;
    }
}
