/* Stand-in for the libbox core (a Go proxy engine that can't load on the JVM): only what the app calls. */
package com.hiddify.core.libbox;

public class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public int flags;
    public int type;
    public boolean metered;
    public StringIterator addresses;
    public StringIterator dnsServer;

    public void setName(String value) {
        name = value;
    }

    public void setIndex(int value) {
        index = value;
    }

    public void setMTU(int value) {
        mtu = value;
    }

    public void setFlags(int value) {
        flags = value;
    }

    public void setType(int value) {
        type = value;
    }

    public void setMetered(boolean value) {
        metered = value;
    }

    public void setAddresses(StringIterator value) {
        addresses = value;
    }

    public void setDNSServer(StringIterator value) {
        dnsServer = value;
    }
}
