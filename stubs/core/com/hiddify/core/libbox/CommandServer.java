/* Stand-in for the libbox core (a Go proxy engine that can't load on the JVM): only what the app calls. */
package com.hiddify.core.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starting the service calls the platform back as the core does: the default interface monitor
 * first, then openTun with the tun inbound's options. It carries no traffic and opens no port.
 */
public class CommandServer {
    public final CommandServerHandler handler;
    public final PlatformInterface platform;
    public final DefaultInterface defaultInterface = new DefaultInterface();
    public volatile boolean started;
    public volatile String config;
    public volatile int tunFd = -1;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
        started = true;
    }

    public void startOrReloadService(String content, OverrideOptions options) throws Exception {
        Libbox.checkConfig(content);
        config = content;
        JSONArray inbounds = new JSONObject(content).getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!inbound.getString("type").equals("tun")) continue;
            List<RoutePrefix> inet4 = new ArrayList<>();
            List<RoutePrefix> inet6 = new ArrayList<>();
            JSONArray addresses = inbound.getJSONArray("address");
            for (int j = 0; j < addresses.length(); j++) {
                String[] parts = addresses.getString(j).split("/");
                (parts[0].contains(":") ? inet6 : inet4).add(new RoutePrefix(parts[0], Integer.parseInt(parts[1])));
            }
            // The core answers DNS on the host after the tunnel's own IPv4 address.
            byte[] dns = InetAddress.getByName(inet4.get(0).address()).getAddress();
            dns[3]++;
            platform.startDefaultInterfaceMonitor(defaultInterface);
            tunFd = platform.openTun(new TunOptions(inbound.optInt("mtu", 9000), inet4, inet6,
                    InetAddress.getByAddress(dns).getHostAddress()));
        }
    }

    public void closeService() throws Exception {
        platform.closeDefaultInterfaceMonitor(defaultInterface);
        tunFd = -1;
    }

    public void close() {
        started = false;
    }

    /**
     * Keeps the last default interface the platform reported.
     */
    public static class DefaultInterface implements InterfaceUpdateListener {
        public volatile String name;
        public volatile int index;
        public volatile boolean metered;

        @Override
        public void updateDefaultInterface(String name, int index, boolean metered, boolean constrained) {
            this.name = name;
            this.index = index;
            this.metered = metered;
        }
    }
}
