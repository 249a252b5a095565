/*
 * Turns fling gestures on a view into left, right, up and down callbacks. Each touch event goes to
 * a gesture detector, whose inner listener checks distance and speed and calls the matching swipe
 * method. Left and right forward to optional listeners set through chainable setters. Up and down
 * do nothing unless overridden.
 */
package com.beldetor.library;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	private GestureDetector gestureDetector = null;
	private SwipeGestureListener gestureListener = null;

	public SwipeTouchListener(Context context) {
		super();
		gestureListener = new SwipeGestureListener();
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	private SwipeListener leftListener;
	private SwipeListener rightListener;

	public interface SwipeListener {
		public void onSwipe();
	}

	public void onSwipeLeft() {
        if(leftListener != null) {
            leftListener.onSwipe();
        }
	}

	public void onSwipeRight() {
		if(rightListener != null) {
			rightListener.onSwipe();
		}
	}

	public void onSwipeUp() {
	}

	public void onSwipeDown() {
	}

	public SwipeTouchListener setLeftListener(SwipeListener leftListener) {
		this.leftListener = leftListener;
		return this;
	}

	public SwipeTouchListener setRightListener(SwipeListener rightListener) {
		this.rightListener = rightListener;
		return this;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Always returns false so the view still gets the event. When the detector consumed it,
		// the action is rewritten to cancel, so the view treats the gesture as aborted.
		boolean retval = gestureDetector.onTouchEvent(event);
		Log.d("OnSwipeTouchListener.onTouch", event.getAction()+" handled "+retval);
		if(retval) {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return false;
	}

	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d("GestureListener.onFling", ""+e2.getAction());
			boolean result = false;
			try {
				// A null start event throws here and is caught below, so nothing is reported.
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The larger axis wins, and ties go to vertical. For example, dx 150, dy 40 and x
				// speed 500 is a right swipe, while dx 80 misses the distance threshold of 100.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
						result = true;
					}
				} else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffY > 0) {
						onSwipeDown();
					} else {
						onSwipeUp();
					}
					result = true;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return result;
		}

	}

}
