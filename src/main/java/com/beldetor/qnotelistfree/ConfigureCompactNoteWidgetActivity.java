package com.beldetor.qnotelistfree;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;

import widget.CompactNoteWidgetBase;
import widget.CompactNoteWidgetUpdater;
import widget.WidgetPreferences;

/**
 * ConfigureCompactNoteWidgetActivity
 * <p/>
 * Configures the compact note widget for the selected note.
 */
public class ConfigureCompactNoteWidgetActivity extends WidgetFolderPickerActivity {

    /**
     * Runs after a note is picked: saves the choice, then redraws the widget at once.
     */
    @Override
    protected void onWidgetConfigured(long noteId) {
        super.onWidgetConfigured(noteId);
        // save the note selection in the widget preferences
        ContentValues widgetValues = new ContentValues();
        widgetValues.put("COMPACT_NOTE_WIDGET_NOTE_ID", noteId);
        // Values are stored under a prefix from resources so each widget type keeps its own keys
        // for the same widget id.
        WidgetPreferences.save(
                this, appWidgetId,
                widgetValues,
                getString(R.string.widget_compact_note_key_prefix)
        );
        // update the widget content
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        // Pushes the new note to the home screen now rather than waiting for the next scheduled
        // update.
        createWidgetUpdater().updateWidget(this, widgetManager, appWidgetId, widgetValues);

    }

    /**
     * Overridable so subclasses can draw the compact widget with another updater.
     */
    protected CompactNoteWidgetBase createWidgetUpdater() {
        return new CompactNoteWidgetUpdater(this);
    }

}
