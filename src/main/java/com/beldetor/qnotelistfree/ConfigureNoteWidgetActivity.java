package com.beldetor.qnotelistfree;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;

import widget.NoteWidgetBase;
import widget.NoteWidgetUpdater;
import widget.WidgetPreferences;

/**
 * ConfigureNoteWidgetActivity
 * <p/>
 * Configures the note widget for the selected note.
 */
public class ConfigureNoteWidgetActivity extends WidgetFolderPickerActivity {

    /**
     * Runs after a note is picked: saves the choice, then redraws the widget at once.
     */
    @Override
    protected void onWidgetConfigured(long noteId) {
        super.onWidgetConfigured(noteId);
        // save the note selection in the widget preferences
        ContentValues widgetValues = new ContentValues();
        widgetValues.put("NOTE_WIDGET_NOTE_ID", noteId);
        // Values are stored under a prefix from resources so this widget's keys stay apart from
        // other widget types.
        WidgetPreferences.save(
                this, appWidgetId,
                widgetValues,
                getString(R.string.widget_note_key_prefix)
        );
        // update the widget content
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        // Pushes the new note to the home screen now rather than waiting for the next scheduled
        // update.
        createWidgetUpdater().updateWidget(this, widgetManager, appWidgetId, widgetValues);

    }

    /**
     * Overridable so subclasses can draw the note widget with another updater.
     */
    protected NoteWidgetBase createWidgetUpdater() {
        return new NoteWidgetUpdater(this);
    }

}
