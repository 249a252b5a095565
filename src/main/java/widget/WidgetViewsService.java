package widget;

import android.widget.RemoteViewsService;

/**
 * Common base class for the widgets' RemoteViewsService implementations.
 */
public abstract class WidgetViewsService extends RemoteViewsService {
}
