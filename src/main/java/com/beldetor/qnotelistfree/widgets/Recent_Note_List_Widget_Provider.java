/*
 * Configures ListWidgetProvider for the recent notes list widget. It gives the base class this
 * widget's component, the requery action string it listens for, the "RECENT" preference key and a
 * RecentNoteListWidgetUpdater to draw it.
 */
package com.beldetor.qnotelistfree.widgets;

import widget.ListWidgetProvider;
import widget.ListWidgetUpdater;
import widget.RecentNoteListWidgetUpdater;

import android.content.ComponentName;
import android.content.Context;

import com.beldetor.qnotelistfree.R;

/**
 * Provider for Recent Notes List Widget.
 */
public class Recent_Note_List_Widget_Provider extends ListWidgetProvider {

    @Override
    protected ComponentName getWidgetComponent(Context context) {
        return new ComponentName(context, Recent_Note_List_Widget_Provider.class);
    }

    @Override
    protected String getUpdateAction(Context context) {
        // The action string comes from resources, so senders of the requery broadcast must use the
        // same resource.
        return context.getString(R.string.widget_action_recent_note_list_requery);
    }

    @Override
    protected String getPreferenceKey() {
        return "RECENT";
    }

    @Override
    protected ListWidgetUpdater getUpdater(Context context) {
        return new RecentNoteListWidgetUpdater(context);
    }
}
