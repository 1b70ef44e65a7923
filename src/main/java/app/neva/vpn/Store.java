/*
 * Persists the app's settings and secrets. Rule lists go to a private preferences file, and the
 * downloaded rule database goes to an atomically replaced JSON file, with the bundled assets as
 * fallback. The server profile is encrypted with an AES-GCM key held in the Android Keystore.
 * parse turns a VLESS+REALITY link into the proxy profile JSON, saveProfile encrypts and stores
 * it, and profile decrypts it unless an account exists. Rule inputs are validated through
 * RoutingPolicy before anything is written, and preferences writes use commit so that a failure
 * surfaces as an IOException.
 */
package app.neva.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public class Store {
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("neva", Context.MODE_PRIVATE);
    }

    public static String read(InputStream input) throws IOException {
        // try-with-resources closes the caller's stream as well, so callers pass a freshly opened
        // stream and must not reuse it.
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = source.read(buffer)) > 0)
                output.write(buffer, 0, length);
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            return output.toString("UTF-8");
        }
    }

    public static String list(Context context, String name) throws IOException {
        File file = new File(context.getFilesDir(), "rules.json");
        if (file.exists()) {
            try {
                // Any failure here, including an unreadable file or a missing key for name, is
                // logged and falls through to the bundled asset of the same name.
                return new JSONObject(read(new AtomicFile(file).openRead())).getString(name);
            } catch (Exception error) {
                NevaVpnService.event("Используется встроенная база: " + error.getMessage());
            }
        }
        return read(context.getAssets().open(name));
    }

    public static void installRules(Context context, String domains, String ipv4) throws Exception {
        // Both lists are normalised and validated before the file is touched, so one bad entry
        // aborts the install and leaves the current file in place.
        domains = String.join("\n", RoutingPolicy.domains(domains));
        ipv4 = String.join("\n", RoutingPolicy.ipv4Networks(ipv4));
        // Entries are counted after normalisation, so duplicates and comment lines do not count
        // toward the minimum of 100 domains.
        if (RoutingPolicy.lines(domains).length < 100)
            throw new IOException("Неполная база доменов");
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "rules.json"));
        FileOutputStream output = null;
        try {
            // AtomicFile writes to a separate file and replaces rules.json only in finishWrite;
            // failWrite discards the partial write, so list sees either the old database or the
            // new one.
            output = file.startWrite();
            output.write(Config.obj(
                    "domains.txt", domains, "telegram-ips.txt", ipv4)
                    .toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) {
            if (output != null) file.failWrite(output);
            throw error;
        }
        // The timestamp is recorded only after a successful write; apply saves it asynchronously.
        prefs(context).edit().putLong("rules-date", System.currentTimeMillis()).apply();
    }

    public static String[] lines(String value) {
        return RoutingPolicy.lines(value);
    }

    public static String[] domains(String value) throws Exception {
        return RoutingPolicy.domains(value);
    }

    public static void saveSiteRules(Context context, String proxy, String direct) throws Exception {
        // Direct rules are parsed first, so an invalid direct entry is reported even when the
        // proxy list is also invalid.
        String[] directRules = domains(direct);
        String[] proxyRules = domains(proxy);
        // Both keys are written through one editor; commit blocks until the write finishes and
        // returns false on failure, which becomes an IOException.
        if (!prefs(context).edit()
                .putString("proxy-domains", String.join("\n", proxyRules))
                .putString("direct-domains", String.join("\n", directRules))
                .commit()) throw new IOException("Не удалось сохранить правила.");
    }

    // Apps listed as direct are removed from the VPN list before both lists
    // are committed together.
    public static void saveAppRules(Context context, String proxy, String direct) throws Exception {
        String[] directRules = lines(direct);
        // This passes the raw direct text rather than directRules, but both go through the same
        // lines method, so the same apps are excluded.
        String[] proxyRules = RoutingPolicy.effectiveVpnApps(proxy, direct);
        if (!prefs(context).edit()
                .putString("proxy-apps", String.join("\n", proxyRules))
                .putString("direct-apps", String.join("\n", directRules))
                .commit()) throw new IOException(
                        "Не удалось сохранить правила.");
    }

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is created once under this alias and reused afterwards, so values encrypted
        // earlier stay decryptable.
        if (!store.containsAlias("neva-profile")) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("neva-profile",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return generator.generateKey();
        }
        return (SecretKey) store.getKey("neva-profile", null);
    }

    public static JSONObject parse(String value) throws Exception {
        Uri uri = Uri.parse(value.trim().replace("\\", ""));
        // getPort returns -1 when the link has no port, so 1 is the smallest accepted port.
        if (!"vless".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 1)
            throw new Exception("Вставьте VLESS-ссылку из 3X-UI.");
        // UUID.fromString throws for user info that is not a UUID, and toString returns the
        // canonical lowercase form.
        String id = UUID.fromString(uri.getUserInfo()).toString();
        String network = uri.getQueryParameter("type");
        // security must be reality; type may be absent, tcp or raw, and anything else is refused.
        if (!"reality".equals(uri.getQueryParameter("security")) ||
                (network != null && !network.equals("tcp") && !network.equals("raw")))
            throw new Exception("Поддерживается VLESS + TCP + REALITY.");
        String publicKey = uri.getQueryParameter("pbk");
        String serverName = uri.getQueryParameter("sni");
        String shortId = uri.getQueryParameter("sid");
        // The REALITY public key must decode from URL-safe Base64 to exactly 32 bytes; invalid
        // Base64 makes decode throw.
        if (publicKey == null || Base64.decode(publicKey, Base64.URL_SAFE | Base64.NO_WRAP).length != 32
                || serverName == null || serverName.isEmpty()) throw new Exception("Не хватает ключа REALITY или SNI.");
        if (shortId == null) shortId = "";
        // A missing short ID becomes empty. Otherwise it needs an even number of hex digits, at
        // most 16, so "ab12" passes while "abc" and "xyz1" fail.
        if (shortId.length() > 16 || shortId.length() % 2 != 0 || !shortId.matches("[a-fA-F0-9]*"))
            throw new Exception("Некорректный short ID.");
        // The uTLS fingerprint defaults to chrome when the link has no fp parameter.
        JSONObject profile = Config.obj(
                "type", "vless", "tag", "proxy", "server", uri.getHost(), "server_port", uri.getPort(),
                "uuid", id, "packet_encoding", "xudp",
                "tls", Config.obj("enabled", true, "server_name", serverName,
                        "utls", Config.obj("enabled", true,
                                "fingerprint", uri.getQueryParameter("fp") == null ? "chrome" : uri.getQueryParameter("fp")),
                        "reality", Config.obj("enabled", true, "public_key", publicKey, "short_id", shortId)));
        String flow = uri.getQueryParameter("flow");
        if (flow != null && !flow.isEmpty()) profile.put("flow", flow);
        return profile;
    }

    public static void saveProfile(Context context, String link) throws Exception {
        JSONObject profile = parse(link);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Initialising without parameters lets the cipher choose a fresh IV for each encryption,
        // and getIV returns it so it can be stored.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The stored form is Base64(IV), then ":", then Base64(ciphertext with GCM tag); NO_WRAP
        // Base64 contains no colon, so profile can split on it.
        String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(profile.toString()
                        .getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        if (!prefs(context).edit().putString("profile", value).commit())
            throw new IOException("Не удалось сохранить профиль.");
    }

    public static JSONObject profile(Context context) throws Exception {
        // An activated account's profile takes precedence over the stored one.
        if (Account.exists(context))
            return Account.proxy(Account.read(context).getJSONObject("profile"));
        String value = prefs(context).getString("profile", "");
        if (value.isEmpty()) throw new Exception("Добавьте VLESS-ссылку в разделе «Сервер».");
        String[] parts = value.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the one used when encrypting; if the stored value was
        // altered, doFinal throws instead of returning altered JSON.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    // The following methods use the same hardware-backed key as
    // saveProfile but seal arbitrary payloads.
    public static String seal(String value) throws Exception {
        // Produces the same IV:ciphertext layout as saveProfile, with a new IV on every call.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(
                        value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String unseal(String value) throws Exception {
        // A value without a colon, or one whose authentication check fails, makes this throw
        // rather than return partial text.
        String[] parts = value.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(
                Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
