/*
 * Checks MainActivity under Robolectric by calling the installed WebViewClient's callbacks
 * directly instead of loading real pages. One test logs in to a local GtdServer and puts the
 * Set-Cookie value into CookieManager. A finished page must then stop the spinner, store the token
 * and the server folder, and end with a widget update broadcast, and after the cookies are removed
 * the next page must clear the credentials. The other test checks that only main-frame errors
 * bring up the error view, and that retry swaps the views back and reloads once.
 */
package ch.dalrafen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView web = activity.findViewById(R.id.webview);
    /**
     * The client set in onCreate; calling its methods simulates page events.
     */
    private final WebViewClient client = shadowOf(web).getWebViewClient();

    @Test
    public void webLoginIsHandedToTheWidgetAndLogoutClearsIt() throws Exception {
        // setup() runs onCreate, which loads the configured address.
        assertEquals(BuildConfig.SERVER_URL, shadowOf(web).getLastLoadedUrl());
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(GTDWidgetProvider.class, R.layout.widget_gtd);
        Gtd gtd = new Gtd();
        try {
            // login() returns the raw Set-Cookie header, "remember_token=<hex>; Path=/gtd/", which
            // setCookie takes as one cookie string.
            CookieManager.getInstance().setCookie(gtd.base, gtd.login());
            SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
            swipe.setRefreshing(true);
            // The page lies under gtd.base, so the cookie's /gtd/ path matches and syncLogin
            // stores gtd.base as the server folder.
            client.onPageFinished(web, gtd.base + "index.html");
            assertFalse(swipe.isRefreshing());
            ApiClient api = new ApiClient(app);
            // A successful call with count 0 shows the stored token is the one the server issued.
            assertEquals(0, api.getWidgetData().getInt("inbox_count"));
            assertEquals(gtd.base, api.getServerUrl());
            List<android.content.Intent> sent = shadowOf(app).getBroadcastIntents();
            // The last broadcast is a widget update, sent after the token was saved.
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.get(sent.size() - 1).getAction());

            // With no cookies left, getCookie finds no token and the next finished page counts as
            // a logout.
            CookieManager.getInstance().removeAllCookies(null);
            client.onPageFinished(web, gtd.base + "login.html");
            assertFalse(api.hasCredentials());
        } finally {
            gtd.server.stop(0);
        }
    }

    @Test
    public void failedPageShowsErrorViewAndRetryReloads() {
        View error = activity.findViewById(R.id.error_view);
        // The activity never reads the error argument, so null is enough; a sub-resource error
        // must leave the WebView visible.
        client.onReceivedError(web, request(false), null);
        assertEquals(View.VISIBLE, web.getVisibility());
        client.onReceivedError(web, request(true), null);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());

        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        // Exactly one reload: the one from retry, as nothing else reloaded since setup.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // The proxy answers every WebResourceRequest method with the flag; the activity calls only
        // isForMainFrame, which returns a boolean.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }
}
