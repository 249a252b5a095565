package com.beldetor.qnotelistfree.widgets;

import widget.NoteWidgetBase;
import widget.NoteWidgetUpdater;
import widget.WidgetPreferences;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.background.NotelistWidgetsBackgroundService;

/**
 * Provider for notes widget. Shows a single note. Handles onDeleted, onReceive, onUpdate intents.
 */
public class Note_Widget_Provider extends AppWidgetProvider {

    /**
     * Identifies this provider's widgets when asking AppWidgetManager for their ids.
     */
    protected ComponentName getComponentName(Context context) {
        return new ComponentName(context, Note_Widget_Provider.class);
    }

    /**
     * Each call returns a new updater.
     */
    protected NoteWidgetBase createUpdater(Context context) {
        return new NoteWidgetUpdater(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Redraws only the resized widget, using its stored values.
        createUpdater(context).updateWidget(
                context,
                appWidgetManager,
                appWidgetId,
                WidgetPreferences.load(context, appWidgetId, context.getString(R.string.widget_note_key_prefix)));
    }

    /**
     * When the widget is deleted, delete the stored values for this widget.
     */
    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        // Stored values are removed before the platform's own deletion handling.
        for (int widgetId : widgetIds) {
            WidgetPreferences.delete(context, widgetId, context.getString(R.string.widget_note_key_prefix));
        }
        super.onDeleted(context, widgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Updates the widgets when the requery intent is received. Only updates widgets that have the affected note id set as their note id.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts, including onUpdate, before the custom
        // requery action is checked.
        super.onReceive(context, intent);

        if (context.getString(R.string.widget_action_note_list_requery).equals(intent.getAction())) {
            // -1 means no note id was given, and every widget showing a note is refreshed.
            long noteId = -1l;
            if (intent.hasExtra("NoteId")) {
                noteId = intent.getLongExtra("NoteId", -1l);
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(context));

            //loop through widgets with specified ids
            for (int i = 0; i < appWidgetIds.length; i++) {
                ContentValues values = WidgetPreferences.load(context, appWidgetIds[i], context.getString(R.string.widget_note_key_prefix));
                // Widgets with no stored note id are never refreshed by this action.
                if (values.containsKey("NOTE_WIDGET_NOTE_ID")) {
                    long widgetNoteId = values.getAsLong("NOTE_WIDGET_NOTE_ID");
                    // Refreshes one widget at a time, so the background service start in onUpdate
                    // can repeat once per matching widget.
                    if ((noteId == -1) || (noteId == widgetNoteId)) {
                        onUpdate(context, appWidgetManager, new int[]{appWidgetIds[i]});
                    }
                }
            }
        }
    }

    /**
     * Updates all widgets that are set. Uses the NoteWidgetUpdater to do the actual updating.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        NoteWidgetBase updater = createUpdater(context);
        for (int appWidgetId : widgetIds) {
            updater.updateWidget(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    WidgetPreferences.load(context, appWidgetId, context.getString(R.string.widget_note_key_prefix)));
        }
        // Before Oreo, the background service is started here
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, NotelistWidgetsBackgroundService.class));
        }
    }
}
