/*
 * Configures ListWidgetUpdater for the recent-notes list widget by naming its configuration
 * activity and taking the widget title from a string resource.
 */
package widget;

import android.content.Context;

import com.beldetor.qnotelistfree.ConfigureRecentNoteListWidgetActivity;
import com.beldetor.qnotelistfree.R;

public class RecentNoteListWidgetUpdater extends ListWidgetUpdater {

	public RecentNoteListWidgetUpdater(Context context) {
		super(context);
	}

	@Override
	protected Class getConfigureActivity() {
		return ConfigureRecentNoteListWidgetActivity.class;
	}
	
	@Override
	protected CharSequence getTitle(Context context) {
		return context.getString(R.string.li_recent_notes);
	}
}
