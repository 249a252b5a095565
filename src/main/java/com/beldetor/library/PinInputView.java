/*
 * Collects a four-digit PIN from the numbered buttons of its ControlBar layout and shows one dot
 * per entered digit. onButtonClicked maps buttons 0 to 9 to digits and 10 to delete, then passes
 * the click to the superclass. appendDigit ignores input once four digits are held and calls the
 * listener on the fourth. showMessage puts text in the layout's message view; if marked cancelable
 * it fades out when the next digit is typed. clear and resetWithMessage empty the PIN.
 */
package com.beldetor.library;

import com.beldetor.qnotelistfree.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class PinInputView extends ControlBar {
	
	public interface OnPinCodeEnteredListener {
		void onPinCodeEntered(PinInputView source, String pinCode);
	}
	
	/**
	 * Digits entered so far, 0 to 4 characters; its length drives the dot views.
	 */
	private String pin = "";	
	private OnPinCodeEnteredListener pinListener = null;
	private TextView messageView;
	private boolean messageCancelable = false;
	/**
	 * Non-null while the message fade runs, which keeps a second fade from starting.
	 */
	Animation fadeAnimation = null;
	
	public PinInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void appendDigit(char digit) {
		// Presses beyond four digits are dropped until clear or delete shortens the PIN.
		if (pin.length() == 4) return;
		
		pin += digit;
		
		if (messageView != null && messageView.getVisibility() == View.VISIBLE && messageCancelable) {
			fadeOutMessage();
		}
		
		updateDots();
		
		// The listener fires when the fourth digit arrives; the PIN is not reset here, so further
		// digits are ignored until it is shortened.
		if (pin.length() == 4) {
			notifyPinEntered(pin);
		}
	}
	
	private void deleteDigit() {
		if (pin.length() > 0) {
			pin = pin.substring(0, pin.length() - 1);
			updateDots();
		}
	}
	
	private void fadeOutMessage() {
		if (messageView == null) return;
		if (fadeAnimation != null) return;
		
		Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Only visibility changes; the text stays until the next showMessage replaces it.
				messageView.setVisibility(View.INVISIBLE);
				
				fadeAnimation = null;
			}
		});

		fadeAnimation = fadeOut;
		messageView.startAnimation(fadeOut);
	}
	
	@Override
	protected int getLayoutId(boolean landscapeMode) {
		// Both layouts must define pinMessage and the four pinDot ids, since updateDots calls
		// methods on each lookup result.
		return landscapeMode ? R.layout.pin_input_landscape : R.layout.pin_input;
	}

	@Override
	protected void inflateLayout(boolean landscapeMode) {
		super.inflateLayout(landscapeMode);
		
		// In the layout editor the message view is not looked up.
		if (isInEditMode()) return;
		
		messageView = (TextView)findViewById(R.id.pinMessage);		
	}

	private void notifyPinEntered(String text) {
		if (pinListener != null) {
			pinListener.onPinCodeEntered(this, text);
		}
	}

	@Override
	protected void onButtonClicked(int buttonNumber) {
		switch (buttonNumber) {
		case 0:
			appendDigit('0');
			break;
		case 1:
			appendDigit('1');
			break;
		case 2:
			appendDigit('2');
			break;
		case 3:
			appendDigit('3');
			break;
		case 4:
			appendDigit('4');
			break;
		case 5:
			appendDigit('5');
			break;
		case 6:
			appendDigit('6');
			break;
		case 7:
			appendDigit('7');
			break;
		case 8:
			appendDigit('8');
			break;
		case 9:
			appendDigit('9');
			break;
		case 10:
			deleteDigit();
			break;
		default:
			break;
		}
		// The superclass receives every click, including numbers outside 0 to 10.
		super.onButtonClicked(buttonNumber);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Brings the dots in line with the held PIN each time the view is attached.
		updateDots();
	}

	private void updateDots() {
		// Example: a PIN of length 2 shows dots 1 and 2 and hides 3 and 4.
		if (pin.length() >= 1) {
			findViewById(R.id.pinDot1).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.pinDot1).setVisibility(View.INVISIBLE);
		}
		
		if (pin.length() >= 2) {
			findViewById(R.id.pinDot2).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.pinDot2).setVisibility(View.INVISIBLE);
		}
		
		if (pin.length() >= 3) {
			findViewById(R.id.pinDot3).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.pinDot3).setVisibility(View.INVISIBLE);
		}
		
		if (pin.length() >= 4) {
			findViewById(R.id.pinDot4).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.pinDot4).setVisibility(View.INVISIBLE);
		}
	}

	public void clear() {
		pin = "";
		updateDots();
	}

	public void resetWithMessage(String message, boolean cancelable) {
		clear();
		showMessage(message, cancelable);
	}

	public void setOnPinCodeEnteredListener(OnPinCodeEnteredListener listener) {
		pinListener = listener;
	}

	public void showMessage(String text, boolean cancelable) {
		if (messageView == null) return;
		
		messageView.setText(text);
		// Read by appendDigit, which fades the message on the next digit only when this is true.
		messageCancelable = cancelable;
		
		messageView.setVisibility(View.VISIBLE);		
	}
	
}
