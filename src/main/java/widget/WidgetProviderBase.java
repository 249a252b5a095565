/*
 * Declares an empty abstract AppWidgetProvider base with no behaviour of its own.
 */
package widget;

import android.appwidget.AppWidgetProvider;

public abstract class WidgetProviderBase extends AppWidgetProvider {

}
