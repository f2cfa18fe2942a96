// Stand-in for the DSE Java driver's DsePlainTextAuthProvider, written from the loader's calls (see README: stubs/).: keeps the credentials it is given.
package com.datastax.driver.dse.auth;

import com.datastax.driver.core.AuthProvider;

public class DsePlainTextAuthProvider implements AuthProvider {
    private final String username;
    private final String password;

    public DsePlainTextAuthProvider(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
