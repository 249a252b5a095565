/*
 * Decides whether the disabled-notifications message should show. It reports true only when at
 * least one note reminder is set and the app's notifications are turned off, and it answers at
 * once through notifyResult. The other overrides tie the check to that message's view, class and
 * saved status key.
 */
package app.checks;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import app.notes2.NoteHelper;

import com.beldetor.qnotelistfree.messages.BaseMessageView;
import com.beldetor.qnotelistfree.messages.DisabledNotificationsMessage;

public class AdsCheck extends FeatureCheck{

	@Override
	public void start(Context context, ResultListener listener) {
		super.start(context, listener);
		
		boolean activated = false;
		
		if (NoteHelper.hasOneReminderSet(context))
		{		
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			if (!notificationManager.areNotificationsEnabled())
			{
				activated = true;
			}
		}
		
		notifyResult(activated);
	}

	@Override
	public BaseMessageView createMessage(Context context) {
		return new DisabledNotificationsMessage(context);
	}

	@Override
	public Class getMessageClass() {
		return DisabledNotificationsMessage.class;
	}

	@Override
	protected String getPreferenceKey() {
		return DisabledNotificationsMessage.statusKey;
	}

}
