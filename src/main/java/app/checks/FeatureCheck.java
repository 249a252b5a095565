/*
 * Base for the startup checks. start stores the listener, then each subclass decides whether its
 * message applies and reports it through notifyResult. createMessage, getMessageClass and
 * getPreferenceKey bind a check to one message view.
 */
package app.checks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldetor.qnotelistfree.messages.BaseMessageView;

public abstract class FeatureCheck {
	
	private ResultListener listener = null; 
	
	public void start(Context context, ResultListener listener)
	{
		this.listener = listener;
	}
	public abstract BaseMessageView createMessage(Context context);
	public abstract Class getMessageClass();
	
	protected abstract String getPreferenceKey();
	
	protected int readSavedValue(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A key that was never saved reads as STATE_NEW.
		return prefs.getInt(getPreferenceKey(), BaseMessageView.STATE_NEW);
	}
	
	protected void notifyResult(boolean result)
	{
		// Before start has run there is no listener, so the result is dropped.
		if (listener != null)
			listener.onResult(this, result);
	}
	
	public interface ResultListener{
		public void onResult(FeatureCheck check, boolean activated);
	}
}
