/*
 * Activates the rate-app message only when its saved state is STATE_DISCARDED, and answers at
 * once. A state that was never saved reads as STATE_NEW and so reports false, as does any state
 * other than discarded.
 */
package app.checks;

import android.content.Context;

import com.beldetor.qnotelistfree.messages.BaseMessageView;
import com.beldetor.qnotelistfree.messages.RateAppMessage;

public class SettingCheck extends FeatureCheck{

	@Override
	public void start(Context context, ResultListener listener) {
		super.start(context, listener);
		
		boolean activated = false;
		
		if (readSavedValue(context) == BaseMessageView.STATE_DISCARDED)
		{
			activated = true;
		}
		
		notifyResult(activated);
	}

	@Override
	public BaseMessageView createMessage(Context context) {
		return new RateAppMessage(context);
	}

	@Override
	public Class getMessageClass() {
		return RateAppMessage.class;
	}
	
	@Override
	protected String getPreferenceKey() {
		return RateAppMessage.statusKey;
	}

}
