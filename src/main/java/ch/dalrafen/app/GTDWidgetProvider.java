/*
 * Runs a home-screen widget. Each update first paints a loading state, then a background thread
 * fetches widget data through ApiClient and repaints the inbox badge and status text. buildBase
 * creates a complete RemoteViews with click targets and the list adapter each time, because every
 * updateAppWidget call replaces the widget's whole view set. ACTION_REFRESH broadcasts and
 * refreshAll both lead back into onUpdate. Row taps arrive as ACTION_ITEM_CLICK broadcasts and
 * open MainActivity. The list rows come from WidgetRemoteViewsService, which is told to reload
 * only after a successful fetch.
 */
package ch.dalrafen.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GTDWidgetProvider — Home-Screen-Widget für DalraFen.
 * buildBase() zentralisiert alle Basis-Setups.
 */
public class GTDWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "GTDWidget";
    public  static final String ACTION_REFRESH    = "ch.dalrafen.app.WIDGET_REFRESH";
    public  static final String ACTION_ITEM_CLICK = "ch.dalrafen.app.WIDGET_ITEM_CLICK";
    public  static final String EXTRA_ITEM_ID     = "item_id";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) {
            // Each widget gets its own try, so one failing instance does not stop the others from
            // updating.
            try { updateWidget(context, mgr, id); }
            catch (Exception e) { Log.e(TAG, "onUpdate error", e); }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The base class dispatches standard widget broadcasts, including the update broadcast
            // from refreshAll, into onUpdate. So it must run before the custom actions are
            // checked.
            super.onReceive(context, intent);
            if (ACTION_REFRESH.equals(intent.getAction())) {
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                ComponentName cn = new ComponentName(context, GTDWidgetProvider.class);
                // Every placed instance of this provider is refreshed, not only the one that sent
                // the broadcast.
                onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
            }
            if (ACTION_ITEM_CLICK.equals(intent.getAction())) {
                Intent launch = new Intent(context, MainActivity.class);
                // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP
                // removes activities above an existing MainActivity in the task.
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launch);
            }
        } catch (Exception e) { Log.e(TAG, "onReceive error", e); }
    }

    private void updateWidget(Context context, AppWidgetManager mgr, int widgetId) {
        // Sofort: Loading-State zeigen
        RemoteViews views = buildBase(context, widgetId);
        views.setTextViewText(R.id.widget_updated, "Laden…");
        views.setViewVisibility(R.id.widget_inbox_badge, View.GONE);
        // The loading state is pushed at once, so the user sees feedback before the network call
        // finishes.
        mgr.updateAppWidget(widgetId, views);

        // Daten im Hintergrund holen
        final Context ctx = context.getApplicationContext();
        // Each update gets its own single-thread executor. The shutdown after submitting lets the
        // thread end once the task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // These defaults cover the no-login and error paths: badge hidden and no list reload.
            int inboxCount = 0;
            String statusText = "";
            boolean success = false;

            try {
                ApiClient api = new ApiClient(ctx);
                if (!api.hasCredentials()) {
                    statusText = "Bitte einloggen";
                } else {
                    JSONObject data = api.getWidgetData();
                    // A missing count becomes 0, which hides the badge.
                    inboxCount = data.optInt("inbox_count", 0);
                    // On success the status shows the local time of the fetch as a last-updated
                    // stamp, for example "14:05".
                    statusText = new SimpleDateFormat("HH:mm", Locale.getDefault())
                                 .format(new Date());
                    success = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Load: " + e.getMessage());
                // An exception from getWidgetData leaves inboxCount at 0 and success false. The
                // badge stays hidden and the list is not reloaded.
                statusText = "Fehler";
            }

            // Widget mit geladenen Daten aktualisieren
            try {
                // A fresh base is built because the update below replaces all views, so click
                // intents and the adapter must be set again.
                RemoteViews u = buildBase(ctx, widgetId);
                if (inboxCount > 0) {
                    u.setTextViewText(R.id.widget_inbox_badge, String.valueOf(inboxCount));
                    u.setViewVisibility(R.id.widget_inbox_badge, View.VISIBLE);
                } else {
                    u.setViewVisibility(R.id.widget_inbox_badge, View.GONE);
                }
                u.setTextViewText(R.id.widget_updated, statusText);
                mgr.updateAppWidget(widgetId, u);
                // This makes the list's factory reload its data. It only happens when the fetch
                // worked.
                if (success)
                    mgr.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_actions_list);
            } catch (Exception e) {
                Log.e(TAG, "UI update error", e);
            }
        });
        // The task already handed in still runs; the thread then ends.
        executor.shutdown();
    }

    /**
     * Zentrale Basis-View-Konfiguration.
     * Nur strukturelle Elemente (Intents, Adapter) werden hier gesetzt –
     * dynamische Text-/Visibility-Änderungen erfolgen im Aufrufer.
     */
    private RemoteViews buildBase(Context context, int widgetId) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_gtd);
        // The request codes 0, 1 and 2 keep the three PendingIntents apart, so FLAG_UPDATE_CURRENT
        // on one does not overwrite another.
        try {
            // Header & Badge → App öffnen
            Intent launch = new Intent(context, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            v.setOnClickPendingIntent(R.id.widget_title, pi);
            // Tapping the title or the badge opens the app.
            v.setOnClickPendingIntent(R.id.widget_inbox_badge, pi);

            // Add-Button → QuickCaptureActivity
            Intent cap = new Intent(context, QuickCaptureActivity.class);
            cap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            v.setOnClickPendingIntent(R.id.widget_add_btn,
                PendingIntent.getActivity(context, 1, cap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // List-Adapter
            // Daten-URI aus dem Intent macht ihn pro Widget-ID eindeutig
            Intent svc = new Intent(context, WidgetRemoteViewsService.class);
            svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // toUri runs before setData, so the URI encodes the widget-ID extra. Without distinct
            // data, the service intents of different widgets would compare equal and share one
            // factory.
            svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
            v.setRemoteAdapter(R.id.widget_actions_list, svc);
            // The empty view shows whenever the adapter has zero rows, including before the first
            // load.
            v.setEmptyView(R.id.widget_actions_list, R.id.widget_empty);

            // Item-Click → App öffnen
            Intent click = new Intent(context, GTDWidgetProvider.class);
            click.setAction(ACTION_ITEM_CLICK);
            // The template must be mutable so the system can merge each row's fill-in intent into
            // it.
            v.setPendingIntentTemplate(R.id.widget_actions_list,
                PendingIntent.getBroadcast(context, 2, click,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) { Log.e(TAG, "buildBase error", e); }
        // If setup throws, the partly configured views are still returned, so updates never fail
        // here.
        return v;
    }

    /**
     * Sends the standard update broadcast with the current widget IDs, which super.onReceive
     * routes into onUpdate. Nothing is sent when no widget is placed.
     */
    public static void refreshAll(Context context) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, GTDWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(context, GTDWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
                Log.d(TAG, "refreshAll: updating " + ids.length + " widgets");
            }
        } catch (Exception e) { Log.e(TAG, "refreshAll error", e); }
    }
}
