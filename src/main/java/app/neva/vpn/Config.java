/*
 * Builds the JSON configuration string for the tunnel core. It takes routing and DNS rules from
 * preferences, asset lists and fixed constants, and adds a TUN inbound, a loopback mixed inbound,
 * the stored proxy outbound and a direct outbound. Rules are appended in a fixed order, with local
 * and user-direct entries ahead of proxy entries; the "global" preference chooses whether
 * unmatched traffic and DNS go to the proxy.
 */
package app.neva.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    /**
     * Newline-separated suffixes that are always added to the proxy domain list, together with
     * domains.txt and the user's proxy-domains.
     */
    static final String EXTRA = "youtube.com\nyoutu.be\ngooglevideo.com\nytimg.com\nyoutubei.googleapis.com\nyoutube-nocookie.com\ntelegram.org\nt.me\ntelegram.me\ntdesktop.com\ntelegra.ph\nchatgpt.com\nopenai.com\noaistatic.com\noaiusercontent.com\nauth0.com\nclaude.ai\nanthropic.com\nclaudeusercontent.com";

    /**
     * Takes alternating key/value pairs, so obj("a",1,"b",2) gives {"a":1,"b":2}. An odd count
     * throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    public static JSONObject obj(Object... items) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < items.length; i += 2) o.put((String) items[i], items[i + 1]);
        return o;
    }
    public static JSONArray arr(Object... items) { return new JSONArray(Arrays.asList(items)); }
    static JSONObject route(String key, Object value, String out) throws JSONException {
        // Builds one rule sending traffic that matches key=value to the outbound tagged out.
        return obj(key, value, "action", "route", "outbound", out);
    }

    /**
     * IPv6 ranges always routed to the proxy, next to the IPv4 list from telegram-ips.txt.
     */
    static final String[] TELEGRAM_IPV6 = {
            "2001:b28:f23d::/48", "2001:b28:f23f::/48", "2001:67c:4e8::/48",
            "2001:b28:f23c::/48", "2a0a:f280::/32"
    };

    public static String build(Context c) throws Exception {
        SharedPreferences prefs = Store.prefs(c);
        boolean global = prefs.getBoolean("global", false);
        JSONObject proxy = Store.profile(c);
        String[] local = LocalNetwork.suffixes(c);
        String[] directDomains = Store.domains(prefs.getString("direct-domains", ""));
        // The direct list is passed in so RoutingPolicy can weigh it against the combined proxy
        // suffixes.
        String[] proxyDomains = RoutingPolicy.effectiveVpnDomains(
                Store.domains(Store.list(c, "domains.txt") + "\n" + EXTRA + "\n" + prefs.getString("proxy-domains", "")), directDomains);
        String[] directApps = Store.lines(prefs.getString("direct-apps", ""));
        String[] proxyApps = RoutingPolicy.effectiveVpnApps(
                prefs.getString("proxy-apps", ""), prefs.getString("direct-apps", ""));

        // Fixed head of the rules: sniffing and DNS hijack come first, then the mixed inbound goes
        // to the proxy. Private IPs, single-label names such as "printer" or "printer.", and local
        // network suffixes go direct.
        JSONArray rules = arr(
                obj("action", "sniff"),
                obj("protocol", "dns", "action", "hijack-dns"),
                route("inbound", arr("mixed-in"), "proxy"),
                route("ip_is_private", true, "direct"),
                route("domain_regex", arr("^[^.]+\\.?$"), "direct"),
                route("domain_suffix", arr((Object[]) local), "direct"));
        // Each optional rule is added only when its list is non-empty, so no rule with an empty
        // matcher is emitted.
        if (directDomains.length > 0) rules.put(route("domain_suffix", arr((Object[]) directDomains), "direct"));
        if (directApps.length > 0) rules.put(route("package_name", arr((Object[]) directApps), "direct"));
        if (proxyApps.length > 0) rules.put(route("package_name", arr((Object[]) proxyApps), "proxy"));
        if (proxyDomains.length > 0) rules.put(route("domain_suffix", arr((Object[]) proxyDomains), "proxy"));
        rules.put(route("ip_cidr", arr((Object[]) RoutingPolicy.ipv4Networks(Store.list(c, "telegram-ips.txt"))), "proxy"));
        rules.put(route("ip_cidr", arr((Object[]) TELEGRAM_IPV6), "proxy"));

        // The DNS rules mirror the routing split: direct names and apps use the local resolver,
        // and proxied ones use the remote resolver.
        JSONArray dnsRules = arr(
                obj("domain_regex", arr("^[^.]+\\.?$"), "action", "route", "server", "dns-direct"),
                obj("domain_suffix", arr((Object[]) local), "action", "route", "server", "dns-direct"));
        if (directApps.length > 0) dnsRules.put(obj("package_name", arr((Object[]) directApps), "action", "route", "server", "dns-direct"));
        if (directDomains.length > 0) dnsRules.put(obj("domain_suffix", arr((Object[]) directDomains), "action", "route", "server", "dns-direct"));
        if (proxyApps.length > 0) dnsRules.put(obj("package_name", arr((Object[]) proxyApps), "action", "route", "server", "dns-remote"));
        if (proxyDomains.length > 0) dnsRules.put(obj("domain_suffix", arr((Object[]) proxyDomains), "action", "route", "server", "dns-remote"));
        JSONObject log = obj("disabled", true);
        JSONObject dns = obj("servers", arr(obj("type", "local", "tag", "dns-direct"), obj("type", "https", "tag", "dns-remote", "server", "1.1.1.1", "tls", obj("server_name", "cloudflare-dns.com"), "detour", "proxy")), "rules", dnsRules, "independent_cache", true, "strategy", "ipv4_only", "final", global ? "dns-remote" : "dns-direct");

        JSONArray inbounds = arr(
                obj("type", "tun", "tag", "tun-in", "address", arr("172.29.0.1/30", "fdfe:dcba:9876::1/126"), "mtu", 1500, "auto_route", true, "strict_route", true, "stack", "mixed"),
                obj("type", "mixed", "tag", "mixed-in", "listen", "127.0.0.1", "listen_port", 17890));
        JSONArray outbounds = arr(proxy, obj("type", "direct", "tag", "direct"));
        // Unmatched traffic goes to the proxy in global mode and direct otherwise; dns-direct is
        // the default domain resolver.
        JSONObject route = obj("auto_detect_interface", true, "default_domain_resolver", "dns-direct", "rules", rules, "final", global ? "proxy" : "direct");
        return obj("log", log, "dns", dns, "inbounds", inbounds, "outbounds", outbounds, "route", route).toString();
    }
}
