/*
 * Keeps the activated account as sealed JSON under the "account" preference key. activate and
 * verify are the two entry points that change it, and both go through request, the shared HTTPS
 * helper. activate registers this device with a code and stores the returned account. verify
 * renews the tokens when needed, fetches the profile again and records a denial. status and
 * summary derive the user-facing state through AccountPolicy from the stored expiry, verified_at
 * and denied fields. Before any profile is saved, proxy checks it and can turn it into an
 * outbound.
 */
package app.neva.vpn;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Account {
    /**
     * Only checks that the key is present; it does not check that the stored value can be unsealed
     * or parsed.
     */
    public static boolean exists(Context c) {
        return Store.prefs(c).contains("account");
    }

    /**
     * Unseals and parses the stored value; any failure in either step goes to the caller, so
     * callers check exists first.
     */
    public static JSONObject read(Context c) throws Exception {
        return new JSONObject(Store.unseal(Store.prefs(c).getString("account", "")));
    }

    static void save(Context c, JSONObject account) throws Exception {
        // commit writes synchronously and returns false on failure, so a failed write throws here
        // instead of being lost silently.
        if (!Store.prefs(c).edit().putString("account", Store.seal(account.toString())).commit())
            throw new IOException("Не удалось сохранить активацию");
    }

    public static String status(JSONObject account, long now) throws Exception {
        // A null account gives the not-activated state; otherwise denied defaults to false when
        // the field is absent, and both timestamps are in seconds.
        if (account == null) return AccountPolicy.state(false, false, 0, 0, now);
        JSONObject profile = account.getJSONObject("profile");
        return AccountPolicy.state(true, account.optBoolean("denied"), profile.getLong("subscription_expires_at"), profile.getLong("verified_at"), now);
    }

    public static String summary(Context c) {
        try {
            if (!exists(c)) return "Не активировано";
            JSONObject account = read(c);
            JSONObject profile = account.getJSONObject("profile");
            // The expiry is stored in seconds and Date needs milliseconds, so 1700000000 becomes
            // 1700000000000; the date is formatted in the device's default time zone.
            long expires = profile.getLong("subscription_expires_at") * 1000;
            return status(account, System.currentTimeMillis() / 1000) + "\nДо " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(expires)) + " · Устройства " + profile.getInt("device_count") + " / " + profile.getInt("max_devices") + "\n" + profile.getString("node_name") + " · " + profile.getString("region");
        } catch (Exception e) { return "Не удалось прочитать подписку"; }
    }

    static class Rejected extends IOException {
        final int code;
        /**
         * HTTP 409 gets the device-limit message; every other rejected status gets the generic
         * invalid-or-revoked message, and the status stays in code for callers.
         */
        Rejected(int code) { super(code == HttpURLConnection.HTTP_CONFLICT ? "Лимит устройств или устройство уже зарегистрировано. Удалите старое устройство в активированной Неве или обратитесь в поддержку." : "Код недействителен, подписка закончилась или доступ отозван."); this.code = code; }
    }

    /**
     * The base URL is read from an asset on each call; the result is a JSONObject or JSONArray
     * from nextValue, which callers cast.
     */
    static Object request(Context c, String path, String method, JSONObject body, String token) throws Exception {
        String base = Store.read(c.getAssets().open("backend-url.txt")).trim();
        URL url = new URL(base + path);
        // Refuses non-HTTPS URLs and hosts ending in ".invalid" before any connection is opened.
        if (!url.getProtocol().equals("https") || url.getHost().endsWith(".invalid")) throw new IOException("Сервис активации ещё не настроен владельцем Невы");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        conn.setRequestMethod(method);
        // With redirects off, a 3xx reply reaches the non-2xx branch below as a generic failure.
        conn.setInstanceFollowRedirects(false);
        // The token must be non-null; an empty token sends no Authorization header.
        if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = conn.getResponseCode();
            // Any 4xx except 429 and 408 is a Rejected, meaning a refusal; 429, 408, 3xx and 5xx
            // become plain IOException, which verify treats as transient. For example, 401 gives
            // Rejected(401) and 503 gives IOException.
            if (code >= 400 && code < 500 && code != 429 && code != HttpURLConnection.HTTP_CLIENT_TIMEOUT) throw new Rejected(code);
            if (code < 200 || code >= 300) throw new IOException("Сервис временно недоступен");
            String raw = Store.read(conn.getInputStream());
            // The length check runs only after the whole body has been read.
            if (raw.length() > 1_000_000) throw new IOException("Ответ слишком большой");
            return new JSONTokener(raw).nextValue();
        } finally { conn.disconnect(); }
    }

    /**
     * activate and verify are both static synchronized, so they lock Account.class and their
     * read-modify-save sequences never interleave.
     */
    public static synchronized void activate(Context c, String code) throws Exception {
        String id = Store.prefs(c).getString("device-id", "");
        // The id is generated once and kept, so a later activation sends the same device_id.
        if (id.isEmpty()) { id = UUID.randomUUID().toString(); Store.prefs(c).edit().putString("device-id", id).commit(); }
        JSONObject account = (JSONObject) request(c, "/v1/activate", "POST", Config.obj("activation_code", code.trim(), "device_id", id, "device_name", Build.MANUFACTURER + " " + Build.MODEL, "platform", "android", "app_version", "0.2.1.post4"), "");
        // The return value is ignored: the call only makes an unusable profile throw before
        // anything is saved.
        proxy(account.getJSONObject("profile"));
        save(c, account);
    }

    /**
     * The request id is saved before the call, so a refresh that fails or is interrupted sends the
     * same id on the next attempt. The id is removed only once the new tokens are saved.
     */
    private static void refresh(Context c, JSONObject account) throws Exception {
        String requestId = account.optString("pending_refresh_id");
        if (requestId.isEmpty()) {
            requestId = UUID.randomUUID().toString().replace("-", "");
            account.put("pending_refresh_id", requestId);
            save(c, account);
        }
        JSONObject data = (JSONObject) request(c, "/v1/auth/refresh", "POST", Config.obj("refresh_token", account.getString("refresh_token"), "request_id", requestId), "");
        account.put("access_token", data.getString("access_token"));
        account.put("refresh_token", data.getString("refresh_token"));
        account.put("access_expires_at", data.getLong("access_expires_at"));
        account.remove("pending_refresh_id");
        save(c, account);
    }

    public static synchronized void verify(Context c) throws Exception {
        if (!exists(c)) return;
        JSONObject account = read(c);
        try {
            // A refresh happens when a pending id is left over, or when the access token expires
            // within 60 s. For example, with now=1000 and access_expires_at=1050, 1050<=1060 is
            // true; a missing field reads as 0 and also forces a refresh.
            boolean refreshed = !account.optString("pending_refresh_id").isEmpty() || account.optLong("access_expires_at") <= System.currentTimeMillis() / 1000 + 60;
            if (refreshed) {
                refresh(c, account);
                // Refreshes a second time if the new token would still expire within 5 seconds.
                if (account.optLong("access_expires_at") <= System.currentTimeMillis() / 1000 + 5) refresh(c, account);
            }
            JSONObject profile;
            try {
                profile = (JSONObject) request(c, "/v1/vpn/profile", "GET", null, account.getString("access_token"));
            } catch (Rejected e) {
                // A 401 is retried with one refresh only when no refresh ran earlier in this call;
                // anything else is thrown on.
                if (e.code != HttpURLConnection.HTTP_UNAUTHORIZED || refreshed) throw e;
                refresh(c, account);
                profile = (JSONObject) request(c, "/v1/vpn/profile", "GET", null, account.getString("access_token"));
            }
            proxy(profile);
            account.put("profile", profile);
            account.put("denied", false);
            save(c, account);
        } catch (Rejected e) {
            account.put("denied", true);
            save(c, account);
            throw e;
        } catch (IOException e) {
            // Transient failures are swallowed while the stored state is still active, that is,
            // verified within the last day; otherwise they are rethrown.
            if (!status(account, System.currentTimeMillis() / 1000).equals("Подписка активна")) throw e;
        }
        // Even after a successful fetch, an expired subscription or a verified_at outside
        // AccountPolicy's window ends in an IOException that carries the state text.
        String current = status(account, System.currentTimeMillis() / 1000);
        if (!current.equals("Подписка активна")) throw new IOException(current);
    }

    public static JSONObject proxy(JSONObject p) throws Exception {
        // UUID.fromString throws IllegalArgumentException on a malformed uuid. Only tcp transport
        // with reality security passes, and the result is the outbound tagged "proxy".
        UUID.fromString(p.getString("uuid"));
        if (!p.getString("transport").equals("tcp") || !p.getString("security").equals("reality")) throw new IOException("Неподдерживаемый профиль");
        return Config.obj("type", "vless", "tag", "proxy", "server", p.getString("host"), "server_port", p.getInt("port"), "uuid", p.getString("uuid"), "flow", p.optString("flow", ""), "packet_encoding", "xudp", "tls", Config.obj("enabled", true, "server_name", p.getString("server_name"), "utls", Config.obj("enabled", true, "fingerprint", "chrome"), "reality", Config.obj("enabled", true, "public_key", p.getString("reality_public_key"), "short_id", p.getString("short_id"))));
    }

    /**
     * verify may save new tokens, so the account is read again afterwards to get the current
     * access token.
     */
    public static JSONArray devices(Context c) throws Exception { verify(c); return (JSONArray) request(c, "/v1/devices", "GET", null, read(c).getString("access_token")); }
    /**
     * The id is parsed as a UUID before it is placed in the path. No verify runs first, so the
     * stored token is used as it is.
     */
    public static void revoke(Context c, String id) throws Exception { UUID.fromString(id); request(c, "/v1/devices/" + id, "DELETE", null, read(c).getString("access_token")); }
    public static JSONObject release(Context c) throws Exception { return (JSONObject) request(c, "/v1/releases/latest?platform=android&current_version=0.2.1.post4", "GET", null, ""); }
}
