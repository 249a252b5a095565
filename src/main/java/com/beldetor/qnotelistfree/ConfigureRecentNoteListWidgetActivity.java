/*
 * Configures the recent-notes list widget: settings are saved under the RECENT prefs name, the
 * widget is updated through RecentNoteListWidgetUpdater, and the folder is set to recently edited
 * on each resume.
 */
package com.beldetor.qnotelistfree;

import app.notes2.NoteHelper;
import widget.ListWidgetUpdater;
import widget.RecentNoteListWidgetUpdater;

/**
 * ConfigureRecentNoteListWidgetActivity
 *
 * Configures the recent note list widget.
 */
public class ConfigureRecentNoteListWidgetActivity extends WidgetConfigActivity {

    @Override
    protected String getWidgetPrefsName() {
        return "RECENT";
    }

    @Override
    protected ListWidgetUpdater getWidgetProvider() {
        return new RecentNoteListWidgetUpdater(this);
    }

    @Override
    protected void saveWidgetSettings(long selectedFolderId) {
        super.saveWidgetSettings(selectedFolderId);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after the parent's onResume, so the recently edited folder is applied each time the
        // screen resumes.
        setFolderId(NoteHelper.RECENTLY_EDITED);
    }
}
