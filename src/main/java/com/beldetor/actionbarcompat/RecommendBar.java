/*
 * Inflates its own layout into this LinearLayout, hides the secondary button and wires the store
 * button, which opens the URL given through setURL and then fades the bar out. The store button is
 * wired only when SortParams reports the store available, a result also kept in
 * playStoreAvailable; otherwise that button is hidden. The bar starts as GONE, so showing it is
 * left to callers.
 */
package com.beldetor.actionbarcompat;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import support.AnimIds;
import support.ColorIds;
import support.LayoutIds;
import support.SortParams;
import support.ViewIds;

public class RecommendBar extends LinearLayout {

	private boolean playStoreAvailable = false;
	private String playStoreURL = null;
	private Handler handler = null;
	
	public RecommendBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Called after a store click and by hideRunnable; the fade is started before the visibility
	 * change.
	 */
	private void hideWithAnimation() {
		Animation fadeOut = AnimationUtils.loadAnimation(getContext(), AnimIds.fadeOut);
		startAnimation(fadeOut);
		this.setVisibility(View.GONE);
	}
	
	protected void init() {
		this.setBackgroundColor(getContext().getResources().getColor(ColorIds.recommendBarBackground));
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(LayoutIds.recommendBar, null));

		// In a layout editor preview only the background and inflated layout are applied; the
		// button lookups below are skipped.
		if (isInEditMode()) return;
		
		Button button = (Button) findViewById(ViewIds.secondaryButton);
		button.setVisibility(View.GONE);
		
		button = (Button) findViewById(ViewIds.playStoreButton);
		// The store check runs once, at construction, and its result stays fixed in
		// playStoreAvailable.
		if (SortParams.isPlayStoreAvailable(getContext())) {
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The URL is read at click time; if setURL was never called an
					// ExceptionInInitializerError is thrown and the bar stays visible.
					if (getPlayStoreURL() != null)
						SortParams.openPlayStore(getContext(), getPlayStoreURL());
					else
						throw new ExceptionInInitializerError("Resource playstore app url is empty");
					hideWithAnimation();
				}
			});
			playStoreAvailable = true;
		} else {
			button.setVisibility(View.GONE);
		}
		
		this.setVisibility(View.GONE);
	}

	public boolean isPlayStoreAvailable() {
		return playStoreAvailable;
	}

	public String getPlayStoreURL() {
		return playStoreURL;
	}

	/**
	 * May be set or changed any time after construction, since the click listener reads it on each
	 * click.
	 */
	public void setURL(String playStoreURL) {
		this.playStoreURL = playStoreURL;
	}

	/**
	 * Wraps hideWithAnimation in a Runnable so the hide can be posted to run later.
	 */
	private final Runnable hideRunnable = new Runnable() {
		
		@Override
		public void run() {
			hideWithAnimation();
		}
	};
	
}
