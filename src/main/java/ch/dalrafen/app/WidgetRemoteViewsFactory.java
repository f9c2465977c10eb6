/*
 * Supplies the rows of the widget's list from the inbox items that ApiClient fetches.
 * onDataSetChanged replaces the JSON array in items, and getCount, getViewAt and getItemId read
 * that array by position. A failed fetch keeps the previous array, while a null result empties it.
 * Each row shows the title and the context, hides the context line when it is empty, and carries
 * the item id as a fill-in extra for the list's click template.
 */
package ch.dalrafen.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zeilen der Widget-Liste: ein Eintrag pro Inbox-Item.
 * onDataSetChanged läuft im Binder-Thread, der Netzwerkzugriff ist dort erlaubt.
 */
public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = "GTDWidgetList";
    private final Context context;
    /**
     * Starts empty, so getCount is 0 before the first load; the array is only ever replaced whole,
     * never changed in place.
     */
    private JSONArray items = new JSONArray();

    public WidgetRemoteViewsFactory(Context context) {
        this.context = context;
    }

    @Override public void onCreate() {}

    @Override
    public void onDataSetChanged() {
        try {
            JSONArray loaded = new ApiClient(context).getInboxItems();
            // A null result counts as an empty inbox, while an exception (caught below) leaves the
            // old rows in place.
            items = loaded != null ? loaded : new JSONArray();
        } catch (Exception e) {
            // Bei Fehlern bleiben die bisherigen Zeilen stehen.
            Log.e(TAG, "Load: " + e.getMessage());
        }
    }

    @Override public void onDestroy() { items = new JSONArray(); }

    @Override public int getCount() { return items.length(); }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_action_item);
        // optJSONObject gives null for an out-of-range position or a non-object entry, and the row
        // is then returned blank instead of throwing.
        JSONObject item = items.optJSONObject(position);
        if (item == null) return row;

        row.setTextViewText(R.id.item_title, item.optString("title"));
        String itemContext = item.optString("context");
        row.setTextViewText(R.id.item_context, itemContext);
        // optString gives "" for a missing context, so such rows hide the line rather than show an
        // empty one.
        row.setViewVisibility(R.id.item_context, itemContext.isEmpty() ? View.GONE : View.VISIBLE);

        Intent fill = new Intent();
        // optLong gives 0 when the item has no id; the extra is merged into the list's
        // pending-intent template when the row is tapped.
        fill.putExtra(GTDWidgetProvider.EXTRA_ITEM_ID, item.optLong("id"));
        row.setOnClickFillInIntent(R.id.item_root, fill);
        return row;
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    @Override public RemoteViews getLoadingView() { return null; }

    @Override public int getViewTypeCount() { return 1; }

    @Override
    public long getItemId(int position) {
        JSONObject item = items.optJSONObject(position);
        // A real id comes first, which keeps ids stable across reloads as hasStableIds declares;
        // an entry without one falls back to its position, e.g. position 3 gives 3.
        return item != null ? item.optLong("id", position) : position;
    }

    @Override public boolean hasStableIds() { return true; }
}
