/* Stand-in for the libbox core (a Go proxy engine that can't load on the JVM): only what the app calls. */
package com.hiddify.core.libbox;

public class WIFIState {
    public final String ssid;
    public final String bssid;

    WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
