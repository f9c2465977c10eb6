/*
 * Stores a remember token and a server base URL in private shared preferences and uses them to
 * make authenticated GET requests to the server's widget endpoint. Every public API call goes
 * through widgetGet. It appends the action and the URL-encoded token to the base URL, reads the
 * whole response, parses it as JSON and turns an "error" field into an exception. A token must be
 * saved first, because without one widgetGet throws before any connection is opened. The calls
 * block on network I/O, so the callers shown run them on executor threads.
 */
package ch.dalrafen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {

    private static final String TAG        = "GTDApiClient";
    private static final String PREFS_NAME = "gtd_prefs";
    private static final String KEY_REMEMBER_TOKEN = "remember_token";
    private static final String KEY_SERVER_URL     = "server_url";

    private final SharedPreferences prefs;

    public ApiClient(Context context) {
        // The application context keeps the client from holding on to a short-lived Activity or
        // receiver context.
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ── Token / Server URL ────────────────────────────────────

    public void saveRememberToken(String token) {
        prefs.edit().putString(KEY_REMEMBER_TOKEN, token).apply();
        // Only the length is logged, so the token itself stays out of logcat.
        Log.d(TAG, "Token saved, length=" + (token != null ? token.length() : 0));
    }

    public String getRememberToken() {
        // A missing token comes back as an empty string, which hasCredentials and widgetGet treat
        // as not logged in.
        return prefs.getString(KEY_REMEMBER_TOKEN, "");
    }

    public void saveServerUrl(String url) {
        prefs.edit().putString(KEY_SERVER_URL, url).apply();
    }

    public String getServerUrl() {
        // The default is the login page; its folder is the server URL.
        String url = prefs.getString(KEY_SERVER_URL,
                BuildConfig.SERVER_URL.substring(0, BuildConfig.SERVER_URL.lastIndexOf('/') + 1));
        // This guarantees the trailing slash that "api/widget.php" is appended to. A saved value
        // ending in "/gtd" becomes ".../gtd/". The default keeps everything up to and including
        // the last slash of the login page URL.
        if (!url.endsWith("/")) url += "/";
        return url;
    }

    public boolean hasCredentials() {
        String token = getRememberToken();
        return token != null && !token.isEmpty();
    }

    public void clearCredentials() {
        // Only the token is removed, so the saved server URL survives a logout.
        prefs.edit().remove(KEY_REMEMBER_TOKEN).apply();
    }

    // ── API Calls — nur via widget.php ──

    /** Holt alle Widget-Daten: inbox_count + inbox_items[] */
    public JSONObject getWidgetData() throws Exception {
        return widgetGet("data");
    }

    /** Erstellt einen Inbox-Eintrag */
    public JSONObject createInboxItem(String title) throws Exception {
        // Encoding the title keeps a user-typed '&' or '=' from splitting the query. The extra
        // parameter rides along inside the action string.
        return widgetGet("quick_add&title=" +
                URLEncoder.encode(title, "UTF-8"));
    }

    /** Prüft ob Token gültig ist (versucht Widget-Daten zu laden) */
    public JSONObject checkAuth() throws Exception {
        // getWidgetData throws on any failure, so reaching the next line means the token worked.
        // The result is never false.
        getWidgetData();
        JSONObject result = new JSONObject();
        result.put("authenticated", true);
        return result;
    }

    /** Inbox-Items als JSONArray */
    public JSONArray getInboxItems() throws Exception {
        JSONObject data = getWidgetData();
        // optJSONArray returns null when the key is missing or is not an array, so callers must
        // handle null.
        return data.optJSONArray("inbox_items");
    }

    /** Alias für getInboxItems() */
    public JSONArray getActions() throws Exception {
        return getInboxItems();
    }

    // ── widget.php GET wrapper ────────────────────────────────

    private JSONObject widgetGet(String action) throws Exception {
        String token = getRememberToken();
        if (token == null || token.isEmpty()) {
            throw new Exception("Nicht angemeldet – bitte App öffnen");
        }

        // Only the token is encoded here. The action is inserted as given, so callers must encode
        // their own parameters.
        String url = getServerUrl() + "api/widget.php?action=" + action
                + "&token=" + URLEncoder.encode(token, "UTF-8");

        // Logging only the part before the first '&' keeps a quick-add title out of the log.
        Log.d(TAG, "GET widget.php?action=" + action.split("&")[0]);

        URL endpoint = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "DalraFen-Android/1.0");
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(10_000);

        try {
            // For status 400 and above the error stream is read, so a JSON error body from the
            // server is still parsed.
            int code = conn.getResponseCode();
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                    code < 400 ? conn.getInputStream() : conn.getErrorStream(),
                    StandardCharsets.UTF_8
                )
            );
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            String body = sb.toString();
            Log.d(TAG, "Response " + code + ": " + body.substring(0, Math.min(body.length(), 200)));
            // A body that is not a JSON object throws here and reaches the caller.
            JSONObject json = new JSONObject(body);

            // An "error" key turns into an exception even when the HTTP status was a success.
            if (json.has("error")) {
                String err = json.optString("error");
                Log.e(TAG, "Server error: " + err);
                throw new Exception(err);
            }
            return json;
        } finally {
            // The connection is released whether parsing succeeded or threw.
            conn.disconnect();
        }
    }
}
