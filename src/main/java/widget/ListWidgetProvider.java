/*
 * Routes lifecycle broadcasts for list widgets to an updater supplied by a subclass, together with
 * the settings WidgetPreferences stores per widget id. Subclasses supply the widget component, a
 * custom refresh action, the preference key and the updater. Deleting a widget removes its stored
 * settings.
 */
package widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.beldetor.qnotelistfree.R;

public abstract class ListWidgetProvider extends AppWidgetProvider {
	abstract protected ComponentName getWidgetComponent(Context context);
    abstract protected String getUpdateAction(Context context);
    abstract protected String getPreferenceKey();
    abstract protected ListWidgetUpdater getUpdater(Context context);
		
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		// Option changes, such as a resize by the host, re-render the widget with its stored
		// settings.
		ListWidgetUpdater updater = getUpdater(context);		
		updater.updateWidget(context, appWidgetManager, appWidgetId,
				WidgetPreferences.load(context, appWidgetId, context.getString(R.string.default_prefs_widgets),
						getPreferenceKey()));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		
		// The stored settings of each removed id are deleted before super.onDeleted runs.
		for (int appWidgetId : appWidgetIds) {
			WidgetPreferences.delete(context, appWidgetId,
					context.getString(R.string.default_prefs_widgets),
					getPreferenceKey());
		}
		
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {		
		super.onDisabled(context);
	}
	
	// Called when the BroadcastReceiver is receiving an Intent broadcast
	@Override
	 public void onReceive(Context context, Intent intent) {	
		super.onReceive(context, intent);
		
		// Checked after super.onReceive, so the standard widget broadcasts are dispatched first.
		// The subclass's custom action then refreshes every instance of this widget component.
		String action = getUpdateAction(context);		 
	    if (action.equals(intent.getAction())) {
	        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
	        ComponentName cn = getWidgetComponent(context);
	        int[] ids = mgr.getAppWidgetIds(cn);
	        for (int id : ids) {
	            // onUpdate is called once per id, each time with a one-element array.
	            onUpdate(context, mgr, new int[] { id });
	        }
	    }
	 }
	 
	// Called when a widget is updated
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {		
		// One updater serves all ids in this call, so its cached ProState is loaded at most once
		// per call.
		ListWidgetUpdater updater = getUpdater(context);
		
		// Perform this loop procedure for each App Widget
		for (int appWidgetId : appWidgetIds) {
			// update widget (note list)
			updater.updateWidget(context, appWidgetManager, appWidgetId,
					WidgetPreferences.load(context, appWidgetId, context.getString(R.string.default_prefs_widgets),
							getPreferenceKey()));
		}

	}	
			

}
