/* Stand-in for the libbox core (a Go proxy engine that can't load on the JVM): only what the app calls. */
package com.hiddify.core.libbox;

public class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
