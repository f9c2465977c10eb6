/*
 * Checks ApiClient against a local GtdServer, which Gtd starts for each test instance and stop()
 * shuts down after each test. One test adds two items and reads them back through the widget data,
 * the inbox list, the actions and the auth check. The other checks the default server URL and the
 * messages of the exceptions for a missing token and for a token the server refuses.
 */
package ch.dalrafen.app;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test method, so each test gets a fresh, empty server;
     * starting it can fail, hence the throwing constructor.
     */
    private final Gtd gtd = new Gtd();

    public ApiClientTest() throws Exception {}

    @After
    public void stop() { gtd.server.stop(0); }

    @Test
    public void createdItemsAreReadBack() throws Exception {
        ApiClient api = gtd.signedIn(app);
        // The title must survive the query string: sent unencoded, the server would end the title
        // at "&" and store only "Milch".
        api.createInboxItem("Milch & Brot?");
        api.createInboxItem("Steuern");
        assertEquals(2, api.getWidgetData().getInt("inbox_count"));
        JSONArray items = api.getInboxItems();
        assertEquals("Milch & Brot?", items.getJSONObject(0).getString("title"));
        assertEquals("Steuern", api.getActions().getJSONObject(1).getString("title"));
        assertTrue(api.checkAuth().getBoolean("authenticated"));
    }

    @Test
    public void failsWithoutTokenAndWithTheServersErrorText() {
        ApiClient api = new ApiClient(app);
        assertEquals("https://gtd.example/gtd/", api.getServerUrl());
        api.saveServerUrl(gtd.base);
        // With no token stored the message differs from the server's "Ungültiges Token", so this
        // failure is raised by the client itself.
        assertEquals("Nicht angemeldet – bitte App öffnen",
                assertThrows(Exception.class, api::getWidgetData).getMessage());
        api.saveRememberToken("unbekannt");
        // For an unknown token the server answers 401 with {"error": "Ungültiges Token"}, and the
        // exception carries that error text.
        assertEquals("Ungültiges Token", assertThrows(Exception.class, api::checkAuth).getMessage());
    }
}
