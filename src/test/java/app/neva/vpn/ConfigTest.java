/*
 * Checks the JSON that Config.build produces from the saved profile and rules. It covers the order
 * of the route rules, how a direct domain removes proxy domains under it, and how empty lists and
 * the global switch change the result. Each test starts from a Robolectric application with
 * StoreTest.LINK saved as the server profile, so the first outbound always has a known server.
 */
package app.neva.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Phone.setUp(context);
        Store.saveProfile(context, StoreTest.LINK);
    }

    /**
     * Each route rule as "outbound:key".
     */
    private static List<String> rules(JSONObject config) throws Exception {
        // Each rule is reduced to its outbound, or its action when it has no outbound, plus the
        // first key that keys() yields. A sniff rule gives "sniff:action", for example.
        JSONArray rules = config.getJSONObject("route").getJSONArray("rules");
        List<String> result = new ArrayList<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            String key = rule.keys().next();
            result.add(rule.optString("outbound", rule.getString("action")) + ":" + key);
        }
        return result;
    }

    @Test
    public void rulesKeepTheirOrder() throws Exception {
        Store.saveSiteRules(context, "vpn.example", "bank.example");
        Store.saveAppRules(context, "org.telegram", "com.bank");
        JSONObject config = new JSONObject(Config.build(context));
        // The order is fixed: built-in entries first, then direct rules, then proxy rules. The two
        // direct:domain_suffix entries are the built-in local suffixes at index 5 and the user's
        // direct domains at index 6. Index 10 is the first proxy ip_cidr rule.
        assertEquals(List.of("sniff:action", "hijack-dns:protocol", "proxy:inbound", "direct:ip_is_private",
                "direct:domain_regex", "direct:domain_suffix", "direct:domain_suffix", "direct:package_name",
                "proxy:package_name", "proxy:domain_suffix", "proxy:ip_cidr", "proxy:ip_cidr"), rules(config));
        JSONArray rules = config.getJSONObject("route").getJSONArray("rules");
        assertEquals("[\"local\",\"lan\",\"home.arpa\",\"home.neva\"]", rules.getJSONObject(5).getJSONArray("domain_suffix").toString());
        assertEquals("91.108.4.0/22", rules.getJSONObject(10).getJSONArray("ip_cidr").getString(0));
        assertEquals("vpn.example.com", config.getJSONArray("outbounds").getJSONObject(0).getString("server"));
        // With the global preference unset, unmatched traffic and DNS go direct.
        assertEquals("direct", config.getJSONObject("route").getString("final"));
        assertEquals("dns-direct", config.getJSONObject("dns").getString("final"));
    }

    @Test
    public void directDomainRemovesProxyDomainsUnderIt() throws Exception {
        Store.saveSiteRules(context, "mail.example.com", "example.com\nyoutube.com");
        JSONObject rule = new JSONObject(Config.build(context)).getJSONObject("route").getJSONArray("rules")
                .getJSONObject(7);
        assertEquals("proxy", rule.getString("outbound"));
        String proxy = rule.getJSONArray("domain_suffix").toString();
        // "mail.example.com" lies under the direct "example.com", so it is dropped. Dropping
        // "youtube.com" while "youtu.be" stays shows that built-in proxy domains are filtered the
        // same way.
        assertFalse(proxy.contains("mail.example.com"));
        assertFalse(proxy.contains("\"youtube.com\""));
        assertTrue(proxy.contains("\"youtu.be\""));
    }

    @Test
    public void emptyListsAddNoRuleAndGlobalSwitchesFinal() throws Exception {
        // Nothing but global is saved, so only the built-in local-suffix rule remains. Turning
        // global on sends both route and DNS final to the remote side.
        Store.prefs(context).edit().putBoolean("global", true).commit();
        JSONObject config = new JSONObject(Config.build(context));
        assertFalse(rules(config).contains("direct:package_name"));
        assertFalse(rules(config).contains("proxy:package_name"));
        assertEquals(1, rules(config).stream().filter("direct:domain_suffix"::equals).count());
        assertEquals("proxy", config.getJSONObject("route").getString("final"));
        assertEquals("dns-remote", config.getJSONObject("dns").getString("final"));
    }
}
