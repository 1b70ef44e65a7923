/*
 * Finds the device's underlying non-VPN network and reads its link properties. select scores each
 * network that has internet access, is not a VPN and has an interface name, and returns the best
 * one. properties turns a missing result into an IOException, and suffixes uses those properties
 * to build a list of local domain suffixes.
 */
package app.neva.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class LocalNetwork {

    /**
     * Throws instead of returning null, so suffixes can use the result without a check.
     */
    static LinkProperties properties(Context context) throws IOException {
        ConnectivityManager connectivity =
                context.getSystemService(ConnectivityManager.class);
        Network active = select(connectivity);
        LinkProperties properties =
                active == null ? null : connectivity.getLinkProperties(active);
        if (properties == null)
            throw new IOException(
                    "Нет обычной сети. Подключитесь к Wi-Fi или мобильной сети.");
        return properties;
    }

    public static String[] suffixes(Context context) throws IOException {
        // LinkedHashSet keeps the three built-in suffixes first and drops any search domain that
        // repeats one.
        Set<String> suffixes = new LinkedHashSet<>(Arrays.asList(
                "local", "lan", "home.arpa"));
        LinkProperties properties = properties(context);
        String domains = properties.getDomains();
        if (domains != null)
            for (String domain : domains.split("[ ,]+"))
                if (!domain.isEmpty()) suffixes.add(domain);
        return suffixes.toArray(new String[0]);
    }

    public static Network select(ConnectivityManager connectivity) {
        Network active = connectivity.getActiveNetwork();
        Network selected = null;
        int score = -1;
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities =
                    connectivity.getNetworkCapabilities(network);
            LinkProperties properties = connectivity.getLinkProperties(network);
            // Only non-VPN networks with internet access and a named interface qualify.
            if (capabilities == null || properties == null
                    || properties.getInterfaceName() == null
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))
                continue;
            // Validation outweighs everything else, and being active outweighs transport type.
            // Wi-Fi only breaks the remaining ties: an active validated cellular network scores
            // 10+100+1=111 and beats an idle validated Wi-Fi network at 0+100+2=102.
            int value = (network.equals(active) ? 10 : 0) +
                    (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 100 : 0) +
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 2 : 1);
            // Strict comparison keeps the first network seen among equal scores; when no network
            // qualifies, selected stays null.
            if (value > score) {
                score = value;
                selected = network;
            }
        }
        return selected;
    }
}
