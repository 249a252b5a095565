/*
 * Shows a message in a separate TextView given through setMessageLabel and, if the ErrorBackground
 * style attribute names a resource, swaps in that background while the message is shown.
 * showMessage sets the text and background; when its fade flag is set, the next text change fades
 * the label out, restores the saved background and clears the label once the animation ends.
 * Without a label, showMessage and fadeOutMessage do nothing.
 */
package com.beldetor.library;

import com.beldetor.qnotelistfree.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextWithMessages extends EditText {
	
	private boolean messageFadeEnabled = false;
	private TextView messageLabel = null;
	/**
	 * -1 means no error background was configured; it is also the default passed to getResourceId.
	 */
	private int errorBackgroundRes = -1;
	/**
	 * Non-null while a fade runs, so repeated text changes during the fade do not restart it.
	 */
	private Animation fadeAnimation = null;
	/**
	 * Copy of the normal background, taken on the first showMessage that swaps backgrounds and
	 * reused for every later restore.
	 */
	private Drawable originalBackground = null;

	public EditTextWithMessages(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.editTextWithMessages, 0, 0);

		errorBackgroundRes  = styles.getResourceId(R.styleable.editTextWithMessages_ErrorBackground, -1);
		
		styles.recycle();	
	}
	
	private void fadeOutMessage() {
		if (messageLabel == null) return;
		if (fadeAnimation != null) return;
		
		if (errorBackgroundRes != -1) {
			// restore the background saved before the error background was set
			setBackground(originalBackground);
		}
		
		Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The text is cleared only after the fade so the message stays readable while
				// fading.
				messageLabel.setText("");
				messageLabel.setVisibility(View.INVISIBLE);
				
				fadeAnimation = null;
			}
		});

		fadeAnimation = fadeOut;
		messageLabel.startAnimation(fadeOut);
	}
	
	public void showMessage(String text, boolean messageFadeEnabled, boolean clearInput) {
		if (messageLabel == null) return;
		
		if (clearInput) {
			// setText triggers onTextChanged, so fading is switched off first to keep clearing the
			// input from fading the new message.
			this.messageFadeEnabled = false;
			setText("");
		}
		
		messageLabel.setText(text);
		this.messageFadeEnabled = messageFadeEnabled;		
		
		messageLabel.setVisibility(View.VISIBLE);
		messageLabel.setTextColor(getResources().getColor(R.color.messageText));
		if (errorBackgroundRes != -1) {
			
			if (originalBackground == null) {
				// A new drawable from the constant state, so the saved copy is a separate object
				// from the view's own background.
				originalBackground = getBackground().getConstantState().newDrawable();
			}
			
			setBackgroundResource(errorBackgroundRes);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int count) {
		super.onTextChanged(text, start, before, count);
		
		if (messageLabel != null && messageLabel.getVisibility() == View.VISIBLE && messageFadeEnabled) {
			fadeOutMessage();
		}
	}

	public void setMessageLabel(TextView messageLabel) {
		this.messageLabel = messageLabel;
	}
	
	
	
}
