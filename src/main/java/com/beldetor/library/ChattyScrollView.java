/*
 * A ScrollView that passes scroll and touch events to many listeners instead of one.
 * onScrollChanged hands each scroll to scrollDispatcher, which calls every registered scroll
 * listener in order; the same object is the view's framework touch listener and calls each added
 * touch listener, reporting the touch consumed if any returned true. setOnScrollListener and
 * setOnTouchListener add to these lists rather than replacing. fling can be capped by a velocity
 * limit, where 0 means no cap.
 */
package com.beldetor.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class ChattyScrollView extends ScrollView {

	/**
	 * Joins both callback types so one object can be the framework touch listener and also receive
	 * scroll calls.
	 */
	private interface ScrollAndTouchListener extends OnScrollListener, View.OnTouchListener {}
	public interface OnScrollListener {

		/**
		 * Called when the observed view has scrolled.
		 * 
		 * @param l
		 *            The left scroll offset
		 * @param t
		 *            The top scroll offset
		 * @param oldl
		 *            The former left scroll offset
		 * @param oldt
		 *            The former top scroll offset
		 */
		void onScrolled(
				ChattyScrollView view,
				int l,
				int t,
				int oldl,
				int oldt);
	}

	private int flingLimit = 0;

	private final ScrollAndTouchListener scrollDispatcher = new ScrollAndTouchListener() {

		@Override
		public void onScrolled(
				ChattyScrollView view,
				int l,
				int t,
				int oldl,
				int oldt) {

			// The lists are created on the first add, so they stay null until a listener is
			// registered.
			if (scrollListeners == null) {
				return;
			}

			final int count = scrollListeners.size();
			for (int i = 0; i < count; i++) {
				OnScrollListener listener = (OnScrollListener) scrollListeners.get(i);
				listener.onScrolled(view, l, t, oldl, oldt);
			}

		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (touchListeners == null) {
				return false;
			}

			boolean result = false;
			final int count = touchListeners.size();
			// Each listener is called even after one returns true, since onTouch runs before the
			// OR; the result is true if any returned true.
			for (int i = 0; i < count; i++) {

				View.OnTouchListener listener = (View.OnTouchListener) touchListeners.get(i);
				boolean returnValue = listener.onTouch(v, event);
				result = result || returnValue;
			}

			return result;
		}
	};

	public ChattyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		installTouchDispatcher();
	}

	private void installTouchDispatcher() {
		// Goes through super because this class's setOnTouchListener only adds to the list;
		// calling it would register the dispatcher with itself.
		super.setOnTouchListener(scrollDispatcher);
	}

	/**
	 * Raw lists; entries are cast back to listener types when dispatched.
	 */
	private List scrollListeners;
	private List touchListeners;

	public void addOnScrollListener(OnScrollListener listener) {
		if (listener == null) {

			throw new NullPointerException("Invalid listener provided.");
		}

		if (scrollListeners == null) {

			scrollListeners = new ArrayList();
		}

		// A listener added twice is kept once, so it is called once per event.
		if (!scrollListeners.contains(listener)) {

			scrollListeners.add(listener);
		}
	}

	public void addOnTouchListener(View.OnTouchListener listener) {
		if (listener == null) {

			throw new NullPointerException("Invalid listener provided.");
		}

		if (touchListeners == null) {

			touchListeners = new ArrayList();
		}

		if (!touchListeners.contains(listener)) {

			touchListeners.add(listener);
		}
	}

	public void removeOnScrollListener(OnScrollListener listener) {
		if (scrollListeners == null) {

			return;
		}

		// Removing a listener that is not in the list leaves it unchanged.
		scrollListeners.remove(listener);
	}

	@Override
	public void fling(int velocityY) {
		// Example: with a limit of 2000 a fling of 3500 becomes 2000; upward flings are negative
		// and pass unchanged because min keeps the smaller value.
		if (flingLimit != 0) {
			velocityY = Math.min(velocityY, flingLimit);
		}
		super.fling(velocityY);
	}

	public int getMaxVerticalScroll() {

		// Child height minus viewport height, floored at 0: a 3000px child in an 800px view gives
		// 2200; a shorter child gives 0.
		if (getChildCount() > 0) { return Math.max(getChildAt(0).getHeight() - getHeight(), 0); }
		return 0;
	}

	@Override
	protected void onScrollChanged(
			int l,
			int t,
			int oldl,
			int oldt) {

		super.onScrollChanged(l, t, oldl, oldt);
		scrollDispatcher.onScrolled(this, l, t, oldl, oldt);
	}

	public void setFlingLimit(int limit) {
		this.flingLimit = limit;
	}

	public void setOnScrollListener(OnScrollListener listener) {

		addOnScrollListener(listener);
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener listener) {
		// Adds to the list instead of replacing, so the dispatcher installed at construction stays
		// in place.
		addOnTouchListener(listener);
	}
}
