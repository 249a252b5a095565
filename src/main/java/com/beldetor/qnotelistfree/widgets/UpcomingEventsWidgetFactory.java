/*
 * Selects list type UPCOMING_EVENTS for the shared notes-list factory, which loads this widget's
 * settings under that key.
 */
package com.beldetor.qnotelistfree.widgets;

import android.content.Context;
import android.content.Intent;

class UpcomingEventsWidgetFactory extends NotesListWidgetFactory {

	public UpcomingEventsWidgetFactory(Context ctxt, Intent intent) {
		super(ctxt, intent);
	}

	@Override
	protected String getListType() {
		return "UPCOMING_EVENTS";
	}
	
	
}
