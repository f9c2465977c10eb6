/*
 * Supplies the widget's list rows, creating a new WidgetRemoteViewsFactory on the application
 * context for each request.
 */
package ch.dalrafen.app;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactory(getApplicationContext());
    }
}
