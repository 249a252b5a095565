/*
 * Asks a VersionCheckTask for the latest version number and activates the upgrade message when
 * that number differs from the one stored in preferences and is above 163. The result comes only
 * through versionListener; start itself never reports. The number is kept in latestVersion so
 * createMessage can hand it to the message, and it stays 0 until a result arrives.
 */
package app.checks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldetor.qnotelistfree.messages.BaseMessageView;
import com.beldetor.qnotelistfree.messages.UpgradeMessage;

public class VersionCheck extends FeatureCheck{

	private VersionCheckTask versionTask = null;
	private int storedVersion = 0;
	private int latestVersion = 0;
	
	@Override
	public void start(Context context, ResultListener listener) {
		super.start(context, listener);
		
		// A start while a task is pending only replaces the listener; no second task runs.
		if (versionTask == null)
		{						
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			storedVersion = prefs.getInt(UpgradeMessage.storedVersionKey, 0);
			
			versionTask = new VersionCheckTask(context,true);
			versionTask.setListener(versionListener);
			versionTask.execute("");
		}
	}

	@Override
	public BaseMessageView createMessage(Context context) {
		UpgradeMessage message = new UpgradeMessage(context);
		message.latestVersion = latestVersion;
		return message;
	}

	@Override
	public Class getMessageClass() {
		return UpgradeMessage.class;
	}
	
	@Override
	protected String getPreferenceKey() {
		return UpgradeMessage.prefKey;
	}
	
	private VersionCheckTask.VersionListener versionListener = new VersionCheckTask.VersionListener() {
		@Override
		public void onVersionChecked(int idResult) {
			versionTask = null;
			
			latestVersion = idResult;

			boolean activated = false;
			
			// Example: a stored 0 and a result of 170 activate. A result of 163 does not, and
			// neither does a result equal to the stored value.
			if (idResult != storedVersion){
				if (idResult > 163)
					activated = true;
			}
			
			notifyResult(activated);
		}
	};
}
