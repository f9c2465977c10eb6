/*
 * Drives the home-screen widget through Robolectric's ShadowAppWidgetManager and a local GtdServer
 * started by Gtd. place() creates a widget and polls until its status text leaves "Laden…", since
 * the update arrives asynchronously; text() reads a TextView from the inflated views. The tests
 * cover the inbox badge and fetch time, the login prompt and the error state after a refused
 * token, and the list factory's rows, ids and fill-in intents, including that it keeps its rows
 * once the server is gone. They also check which activity the buttons and an item click start.
 */
package ch.dalrafen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class GTDWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow manager creates widgets and inflates the views the provider last set for them.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final Gtd gtd = new Gtd();

    public GTDWidgetProviderTest() throws Exception {}

    @After
    public void stop() { gtd.server.stop(0); }

    @Test
    public void showsInboxCountAndFetchTime() throws Exception {
        ApiClient api = gtd.signedIn(app);
        api.createInboxItem("Milch kaufen");
        api.createInboxItem("Steuern");
        View widget = place();
        assertEquals("2", text(widget, R.id.widget_inbox_badge));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_inbox_badge).getVisibility());
        // The fetch time is shown as two-digit hours and minutes, e.g. "09:05".
        assertTrue(text(widget, R.id.widget_updated).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void asksForLoginThenShowsErrorOnRefusedToken() throws Exception {
        View widget = place();
        // Without stored credentials the widget asks for a login instead of showing "Fehler", and
        // hides the badge.
        assertEquals("Bitte einloggen", text(widget, R.id.widget_updated));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_inbox_badge).getVisibility());

        new ApiClient(app).saveServerUrl(gtd.base);
        new ApiClient(app).saveRememberToken("unbekannt");
        // setPackage limits delivery of the refresh broadcast to this app.
        app.sendBroadcast(new Intent(GTDWidgetProvider.ACTION_REFRESH).setPackage(app.getPackageName()));
        // The refused token (401 from the server) must show as "Fehler"; await keeps idling the
        // main looper until it does.
        Gtd.await(() -> text(widget, R.id.widget_updated).equals("Fehler"));
    }

    @Test
    public void listShowsOneRowPerItemAndKeepsThemOnError() throws Exception {
        ApiClient api = gtd.signedIn(app);
        api.createInboxItem("Milch kaufen");
        // Adds an item with a context straight through widget.php, so one row has a context and
        // the other has none.
        new URL(gtd.base + "api/widget.php?action=quick_add&title=Bank&context=Telefon&token="
                + URLEncoder.encode(api.getRememberToken(), "UTF-8")).openStream().close();
        RemoteViewsService.RemoteViewsFactory list = Robolectric
                .setupService(WidgetRemoteViewsService.class).onGetViewFactory(new Intent());
        list.onCreate();
        // Runs the fetch on the test thread, so the rows are ready when it returns.
        list.onDataSetChanged();
        assertEquals(2, list.getCount());

        View first = list.getViewAt(0).apply(app, null);
        assertEquals("Milch kaufen", text(first, R.id.item_title));
        // The first item has no context, so its context line is GONE.
        assertEquals(View.GONE, first.findViewById(R.id.item_context).getVisibility());
        RemoteViews row = list.getViewAt(1);
        // Marks the row as a collection child, so that the fill-in intent ends up as the
        // RemoteResponse tag on item_root read below.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the host marks each row
        View second = row.apply(app, null);
        assertEquals("Bank", text(second, R.id.item_title));
        assertEquals("Telefon", text(second, R.id.item_context));
        long id = api.getInboxItems().getJSONObject(1).getLong("id");
        View root = second.findViewById(R.id.item_root);
        // The launch options' first element is the fill-in intent from getViewAt; its extra must
        // be the server's id of the second item.
        Intent fillIn = ((RemoteViews.RemoteResponse) root.getTag(com.android.internal.R.id.fillInIntent))
                .getLaunchOptions(root).first;
        assertEquals(id, fillIn.getLongExtra(GTDWidgetProvider.EXTRA_ITEM_ID, -1));
        assertEquals(id, list.getItemId(1));

        gtd.server.stop(0);
        // With the server stopped the fetch throws, and the factory keeps the two earlier rows.
        list.onDataSetChanged();
        assertEquals(2, list.getCount());
    }

    @Test
    public void buttonsAndRowsOpenTheApp() throws Exception {
        View widget = place();
        widget.findViewById(R.id.widget_add_btn).performClick();
        assertEquals(QuickCaptureActivity.class.getName(), nextActivity());
        widget.findViewById(R.id.widget_title).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity());
        // An item click without an id extra still opens MainActivity.
        new GTDWidgetProvider().onReceive(app, new Intent(GTDWidgetProvider.ACTION_ITEM_CLICK));
        assertEquals(MainActivity.class.getName(), nextActivity());
    }

    private View place() throws Exception {
        View widget = widgets.getViewFor(widgets.createWidget(GTDWidgetProvider.class, R.layout.widget_gtd));
        // "Laden…" is the status before the first update finishes.
        Gtd.await(() -> !text(widget, R.id.widget_updated).equals("Laden…"));
        return widget;
    }

    private String nextActivity() {
        // getNextStartedActivity removes the activity it returns, so each call checks the next
        // start in order.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
