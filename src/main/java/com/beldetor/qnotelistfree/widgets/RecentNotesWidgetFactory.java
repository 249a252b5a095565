/*
 * Selects list type RECENT for the shared notes-list factory, which loads this widget's settings
 * under it.
 */
package com.beldetor.qnotelistfree.widgets;

import android.content.Context;
import android.content.Intent;

class RecentNotesWidgetFactory extends NotesListWidgetFactory {

	public RecentNotesWidgetFactory(Context ctxt, Intent intent) {
		super(ctxt, intent);
	}

	@Override
	protected String getListType() {
		return "RECENT";
	}
	
	
}
