package com.beldetor.library;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose current text can receive spans described by a string.
 */
public class RichTextView extends TextView {

	public RichTextView(Context context) {
		super(context);

	}

	public RichTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public RichTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	/**
	 * Applies the spans described in the given string to the current text
	 *
	 * @param formattedText string representation of the spans
	 */
	public void setSpansFromString(String formattedText) {
		// Plain text is set again as spannable first, so the spans have a text to go on.
		if (!(getText() instanceof Spannable)) {
			setText(getText(), BufferType.SPANNABLE);
		}
		SpanSerializer.deserialize((Spannable) getText(), formattedText);
	}

}
