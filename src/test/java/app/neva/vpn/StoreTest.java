/*
 * Tests Store: turning a VLESS REALITY link into a profile JSON or refusing it with a message per
 * broken part, sealing the stored profile, saving rule lists all or nothing, installing downloaded
 * rule lists, and falling back to the bundled asset when the rules file is corrupt. Each test
 * first runs Phone.setUp on the shared application context. LINK is also used by
 * NevaVpnServiceTest to give the service a profile.
 */
package app.neva.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * The upper-case start of the UUID checks that the parser lower-cases it.
     */
    static final String LINK = "vless://D2B82DB8-a30c-447e-81b8-0ecc52060265@vpn.example.com:443"
            + "?type=tcp&security=reality&pbk=pz2FYfvmU-YqBkTJBfhkvh7Yy_x4z0XIahLtYUgbMCs"
            + "&sni=www.example.com&sid=ab12&flow=xtls-rprx-vision#Neva";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Phone.setUp(context);
    }

    private static void refused(String link, String message) {
        // Asserts both that parsing throws and the exact user-facing message.
        assertEquals(message, assertThrows(Exception.class, () -> Store.parse(link)).getMessage());
    }

    @Test
    public void parseAcceptsVlessRealityLink() throws Exception {
        // Ampersands escaped as "\&" still parse to the same fields.
        JSONObject profile = Store.parse(LINK.replace("&", "\\&"));
        assertEquals("vpn.example.com", profile.getString("server"));
        assertEquals(443, profile.getInt("server_port"));
        assertEquals("d2b82db8-a30c-447e-81b8-0ecc52060265", profile.getString("uuid"));
        assertEquals("xtls-rprx-vision", profile.getString("flow"));
        JSONObject tls = profile.getJSONObject("tls");
        assertEquals("www.example.com", tls.getString("server_name"));
        // The uTLS fingerprint "chrome" is added even though the link does not name one.
        assertEquals("chrome", tls.getJSONObject("utls").getString("fingerprint"));
        assertEquals("ab12", tls.getJSONObject("reality").getString("short_id"));
    }

    @Test
    public void parseRefusesEachBrokenPart() {
        refused("https://vpn.example.com/", "Вставьте VLESS-ссылку из 3X-UI.");
        // A link without a port gets the same message as a link that is not VLESS.
        refused(LINK.replace(":443", ""), "Вставьте VLESS-ссылку из 3X-UI.");
        refused(LINK.replace("security=reality", "security=tls"), "Поддерживается VLESS + TCP + REALITY.");
        refused(LINK.replace("type=tcp", "type=ws"), "Поддерживается VLESS + TCP + REALITY.");
        // Leaves a key of only four characters, which counts as a missing key.
        refused(LINK.replace("YfvmU-YqBkTJBfhkvh7Yy_x4z0XIahLtYUgbMCs", ""), "Не хватает ключа REALITY или SNI.");
        refused(LINK.replace("sni=www.example.com", "sni="), "Не хватает ключа REALITY или SNI.");
        // An odd-length short ID and a non-hex one are both refused, while "ab12" passes.
        refused(LINK.replace("sid=ab12", "sid=abc"), "Некорректный short ID.");
        refused(LINK.replace("sid=ab12", "sid=zz"), "Некорректный short ID.");
        // A malformed UUID throws IllegalArgumentException instead of one of the messages above.
        assertThrows(IllegalArgumentException.class, () -> Store.parse(LINK.replace("D2B82DB8-", "x-")));
    }

    @Test
    public void profileIsSealedAndReadBack() throws Exception {
        Store.saveProfile(context, LINK);
        String stored = Store.prefs(context).getString("profile", "");
        // The stored preference does not hold the server host in clear text.
        assertFalse(stored.contains("vpn.example.com"));
        assertEquals(Store.parse(LINK).toString(), Store.profile(context).toString());
        assertEquals("секрет", Store.unseal(Store.seal("секрет")));
    }

    @Test
    public void rulesWithOneBadEntryStoreNothing() throws Exception {
        Store.saveSiteRules(context, "example.com", "bank.example");
        // One bad entry fails the whole save, so the earlier site list stays as it was.
        assertThrows(Exception.class, () -> Store.saveSiteRules(context, "new.example", "https://bad/"));
        assertEquals("example.com", Store.prefs(context).getString("proxy-domains", ""));
        Store.saveAppRules(context, "org.telegram\ncom.bank", "com.bank");
        // com.bank is in both lists, so it is kept only in the direct list.
        assertEquals("org.telegram", Store.prefs(context).getString("proxy-apps", ""));
        assertEquals("com.bank", Store.prefs(context).getString("direct-apps", ""));
    }

    @Test
    public void installedRulesReplaceBundledOnes() throws Exception {
        StringBuilder domains = new StringBuilder();
        for (int i = 0; i < 100; i++) domains.append("site").append(i).append(".example\n");
        // A hundred domains and one IPv4 network are accepted and stored with a date.
        Store.installRules(context, domains.toString(), "10.0.0.0/8");
        assertTrue(Store.list(context, "domains.txt").startsWith("site0.example\n"));
        assertEquals("10.0.0.0/8", Store.list(context, "telegram-ips.txt"));
        assertTrue(Store.prefs(context).getLong("rules-date", 0) > 0);
        // A one-line domain list is refused, and the previous install stays readable.
        assertThrows(Exception.class, () -> Store.installRules(context, "one.example", "10.0.0.0/8"));
        assertTrue(Store.list(context, "domains.txt").startsWith("site0.example\n"));
    }

    @Test
    public void brokenRulesFileFallsBackToAsset() throws Exception {
        // Writes a lone "{" through AtomicFile, so rules.json exists but holds invalid JSON.
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "rules.json"));
        FileOutputStream output = file.startWrite();
        output.write("{".getBytes(StandardCharsets.UTF_8));
        file.finishWrite(output);
        assertTrue(Store.list(context, "telegram-ips.txt").startsWith("91.108.4.0/22"));
        assertTrue(NevaVpnService.logs().contains("Используется встроенная база"));
    }
}
