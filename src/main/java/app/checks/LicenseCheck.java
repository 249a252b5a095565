/*
 * Activates the sync-attention message when a sync account is set and its sync is stale, and
 * answers at once. The message view, class and saved status key come from that message.
 */
package app.checks;

import android.content.Context;

import app.drivesync.SyncStatus;

import com.beldetor.qnotelistfree.messages.BaseMessageView;
import com.beldetor.qnotelistfree.messages.SyncAttentionMessage;

public class LicenseCheck extends FeatureCheck{

	@Override
	public void start(Context context, ResultListener listener) {
		super.start(context, listener);
		
		boolean activated = false;

		// The && keeps isSyncStale from being asked when no account is set.
		if (SyncStatus.isSyncAccountSet(context) &&
				SyncStatus.isSyncStale(context))
		{
			activated = true;
		}
		
		notifyResult(activated);
	}

	@Override
	public BaseMessageView createMessage(Context context) {
		return new SyncAttentionMessage(context);
	}

	@Override
	public Class getMessageClass() {
		return SyncAttentionMessage.class;
	}
	
	@Override
	protected String getPreferenceKey() {
		return SyncAttentionMessage.statusKey;
	}

}
