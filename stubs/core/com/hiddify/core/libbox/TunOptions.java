/* Stand-in for the libbox core (a Go proxy engine that can't load on the JVM): only what the app calls. */
package com.hiddify.core.libbox;

import java.util.List;

public class TunOptions {
    private final int mtu;
    private final List<RoutePrefix> inet4;
    private final List<RoutePrefix> inet6;
    private final String dns;

    TunOptions(int mtu, List<RoutePrefix> inet4, List<RoutePrefix> inet6, String dns) {
        this.mtu = mtu;
        this.inet4 = inet4;
        this.inet6 = inet6;
        this.dns = dns;
    }

    public int getMTU() {
        return mtu;
    }

    public RoutePrefixIterator getInet4Address() {
        return iterator(inet4);
    }

    public RoutePrefixIterator getInet6Address() {
        return iterator(inet6);
    }

    public StringBox getDNSServerAddress() {
        return new StringBox(dns);
    }

    private static RoutePrefixIterator iterator(List<RoutePrefix> prefixes) {
        return new RoutePrefixIterator() {
            int index;

            @Override
            public boolean hasNext() {
                return index < prefixes.size();
            }

            @Override
            public RoutePrefix next() {
                return prefixes.get(index++);
            }
        };
    }
}
