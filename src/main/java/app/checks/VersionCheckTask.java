/*
 * Web check task that fetches a version number and hands it to a VersionListener before the base
 * class handles it. The URL uses https from API 28 (VERSION_CODES.P) on and http on older systems.
 * APP_VERSION is the preference key prefix given to the base class.
 */
package app.checks;

import android.content.Context;
import android.os.Build;

import app.notes2.WebPageCheckTask;

public class VersionCheckTask extends WebPageCheckTask {

	private VersionListener listener = null;
	
	public VersionCheckTask(Context context, boolean verboseMode) {
		super(context,verboseMode);
	}
	
	@Override
	protected String getPrefKeyPrefix() {
		return "APP_VERSION";
	}

	@Override
	protected String getUrl() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			return "https://www.updates.example/appstate/notelistupdateversion.info";
		else
			return "http://www.updates.example/appstate/notelistupdateversion.info";
	}

	@Override
	protected void handleResult(Integer idResult) {
		// A cancelled task skips the listener but still reaches the base handling below.
		if (!isCancelled())
		{
			if (listener != null)
				listener.onVersionChecked(idResult);
		}
		
		super.handleResult(idResult);
	}
	
	interface VersionListener{
		public void onVersionChecked(int idResult);
	}
	
	public void setListener(VersionListener listener){
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((Integer)result);
	}
}
