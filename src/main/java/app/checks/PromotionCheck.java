/*
 * Decides whether the promotion message should show. Pro users and an already confirmed message
 * get false at once. Otherwise a status cached in preferences is reused if its date equals today's
 * start. On any other day a background PromotionCheckTask is started and false is reported in the
 * meantime. When that task finishes, listener2 reports a second result, so one start call can give
 * the listener false and then true.
 */
package app.checks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import app.notes2.ProState;
import app.notes2.PromotionCheckTask;

import com.beldetor.library.DateUtils;
import com.beldetor.qnotelistfree.messages.BaseMessageView;
import com.beldetor.qnotelistfree.messages.PromotionMessage;

public class PromotionCheck extends FeatureCheck{

	/**
	 * Non-null while a task is running. start checks it so only one task runs at a time, and
	 * listener2 clears it when the task ends.
	 */
	private PromotionCheckTask task = null;
	
	@Override
	public void start(Context context, ResultListener listener) {
		super.start(context, listener);
				
		if (ProState.getInstance(context).isPro() || readSavedValue(context) == BaseMessageView.STATE_CONFIRMED){
			notifyResult(false);
			return;
		}		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long lastDateChecked = prefs.getLong("in_app_promotion_last_checked_date", 0);
		boolean activePromotion = prefs.getBoolean("in_app_promotion_status", false);
		// The cached status is only reused on the day it was checked
		if (DateUtils.getTodayStartMillis() == lastDateChecked)
        {
			notifyResult(activePromotion);
        }
        else
        {        	
        	if (isNetworkAvailable(context) && task == null)
    		{
    			task = new PromotionCheckTask(context, true, false);
    			task.setListener(listener2);
    			task.execute("");
    		}
        	
        	// Reported even when a task was just started; the real answer arrives later through
        	// listener2.
        	notifyResult(false);
        }
	}

	@Override
	public BaseMessageView createMessage(Context context) {
		return new PromotionMessage(context);
	}

	@Override
	public Class getMessageClass() {
		return PromotionMessage.class;
	}
	
	@Override
	protected String getPreferenceKey() {
		return PromotionMessage.statusKey;
	}
	
	private PromotionCheckTask.PromotionResultListener listener2 = new PromotionCheckTask.PromotionResultListener() {
		
		@Override
		public void onResult(int idResult) {
			task = null;
			
			boolean activated = false;
			
			// Only a result of 1 activates; any other value reports false.
			if (idResult == 1){
				activated = true;
			}
			
			notifyResult(activated);
		}
	};
	
	private boolean isNetworkAvailable(Context c) {
		ConnectivityManager connectivityManager 
		  = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetworkInfo != null)
				return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
			else
				return false;
		}
		else
			return false;
	}
}
