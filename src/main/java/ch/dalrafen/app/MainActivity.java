/*
 * Hosts the web app in a WebView with JavaScript, DOM storage and cookies enabled, and hands the
 * web login's remember_token cookie to ApiClient so the widget can reach the server too. onCreate
 * wires the views. The WebViewClient stops the pull-to-refresh spinner and runs syncLogin after
 * every finished page. A failed main-frame load swaps the WebView for the error view, and the
 * retry button swaps back and reloads. syncLogin stores a new token with the page's folder, or
 * clears stored credentials once the cookie is gone, and asks GTDWidgetProvider.refreshAll to
 * redraw the widget in either case.
 */
package ch.dalrafen.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * MainActivity — die Web-App im WebView.
 * Nach jeder geladenen Seite wird das remember_token-Cookie des Web-Logins an ApiClient
 * (und damit ans Widget) weitergegeben.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The trailing "=" keeps a cookie such as remember_token_old from matching, and the prefix
     * length is where the value starts.
     */
    private static final String COOKIE_PREFIX = "remember_token=";
    private WebView            webView;
    private SwipeRefreshLayout swipe;
    private View               errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView   = findViewById(R.id.webview);
        swipe     = findViewById(R.id.swipe_refresh);
        errorView = findViewById(R.id.error_view);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Without accepted cookies the web login could not keep its session and syncLogin would
        // never find the token.
        CookieManager.getInstance().setAcceptCookie(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, including the first load, so it also clears a
                // spinner that was never started.
                swipe.setRefreshing(false);
                // Checking after each page lets a login or logout in the web page reach the widget
                // without any other hook.
                syncLogin(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Only a failed page counts; a failed image or script keeps the page.
                if (request.isForMainFrame()) {
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });

        swipe.setOnRefreshListener(() -> webView.reload());
        // The WebView is shown again before reloading; if the reload fails in the main frame,
        // onReceivedError hides it once more.
        findViewById(R.id.retry_button).setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.reload();
        });

        // The address comes from the build configuration; no token is read until a page from it
        // finishes.
        webView.loadUrl(BuildConfig.SERVER_URL);
    }

    /** Login → Token und Server-Ordner speichern; Logout → Token löschen. */
    private void syncLogin(String url) {
        ApiClient api = new ApiClient(this);
        String token = null;
        // getCookie gives a "name=value; name=value" string for the URL, or null when none is set;
        // "a=1; remember_token=ab12" yields the token "ab12".
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                c = c.trim();
                // The length check skips an empty value, as in "remember_token=", which then
                // counts as logged out; if the name occurs twice, the last value wins.
                if (c.startsWith(COOKIE_PREFIX) && c.length() > COOKIE_PREFIX.length())
                    token = c.substring(COOKIE_PREFIX.length());
            }
        }
        // Only a changed token is saved, so page loads during one session don't rewrite storage or
        // redraw the widget each time.
        if (token != null && !token.equals(api.getRememberToken())) {
            api.saveServerUrl(url.substring(0, url.lastIndexOf('/') + 1));
            api.saveRememberToken(token);
            GTDWidgetProvider.refreshAll(this);
        } else if (token == null && api.hasCredentials()) {
            api.clearCredentials();
            GTDWidgetProvider.refreshAll(this);
        }
    }
}
