/* Stand-in for the libbox core (a Go proxy engine that can't load on the JVM): only what the app calls. */
package com.hiddify.core.libbox;

import org.json.JSONObject;

public class Libbox {
    public static volatile SetupOptions options;
    public static volatile boolean memoryLimit;

    public static void setup(SetupOptions value) {
        options = value;
    }

    public static void setMemoryLimit(boolean value) {
        memoryLimit = value;
    }

    public static String version() {
        return "libbox stand-in";
    }

    /**
     * Only checks for non-empty "inbounds" and "outbounds" arrays, unlike the real core, which
     * validates the whole configuration.
     */
    public static void checkConfig(String content) throws Exception {
        JSONObject config = new JSONObject(content);
        if (config.getJSONArray("inbounds").length() == 0 || config.getJSONArray("outbounds").length() == 0)
            throw new Exception("config has no inbounds or outbounds");
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler);
    }

    public static WIFIState newWIFIState(String ssid, String bssid) {
        return new WIFIState(ssid, bssid);
    }
}
