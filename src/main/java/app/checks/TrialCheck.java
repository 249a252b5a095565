/*
 * Activates the sync-not-enabled message when no sync account is set and the message was either
 * discarded or confirmed more than 70 days ago. The answer is given at once.
 */
package app.checks;

import android.content.Context;

import app.drivesync.SyncStatus;

import com.beldetor.qnotelistfree.messages.BaseMessageView;
import com.beldetor.qnotelistfree.messages.SyncNotEnabledMessage;

public class TrialCheck extends FeatureCheck{

	@Override
	public void start(Context context, ResultListener listener) {
		super.start(context, listener);
		
		boolean activated = false;
		
		// A confirmed message is shown again once 70 days have passed
		boolean isExpired = false;
		if (readSavedValue(context) == BaseMessageView.STATE_CONFIRMED)
		{
			long timePassed = SyncNotEnabledMessage.getTimeSinceLastShown(context);
			// 70 * 24 * 60 * 60 is 6,048,000 as an int. Multiplying by 1000L makes the result a
			// long, 6,048,000,000 ms, a value that would not fit in an int.
			if (timePassed > 70 * 24 * 60 * 60 * 1000L)
				isExpired = true;
		}
		
		if ((readSavedValue(context) == BaseMessageView.STATE_DISCARDED || isExpired) && 
				!SyncStatus.isSyncAccountSet(context))
		{
			activated = true;
		}
		
		notifyResult(activated);
	}

	@Override
	public BaseMessageView createMessage(Context context) {
		return new SyncNotEnabledMessage(context);
	}

	@Override
	public Class getMessageClass() {
		return SyncNotEnabledMessage.class;
	}

	@Override
	protected String getPreferenceKey() {
		return SyncNotEnabledMessage.statusKey;
	}

}
