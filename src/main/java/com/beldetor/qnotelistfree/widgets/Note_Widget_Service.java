/*
 * Serves the note widget's list with a NoteWidgetFactory. The factory is given the application
 * context and the requesting intent.
 */
package com.beldetor.qnotelistfree.widgets;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service for the Note Widget. Returns a NoteWidgetFactory
 */
@SuppressLint("NewApi")
public class Note_Widget_Service extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new NoteWidgetFactory(this.getApplicationContext(), intent);
    }
}
