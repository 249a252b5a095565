package com.beldetor.library;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.TextView;

public abstract class SpannableTextView extends TextView {

	public SpannableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

		/**
		 * Expects the text to be Spannable; the cast fails for plain text.
		 */
		public void setSpansFromString(String spansString) {
			Spannable spannable = (Spannable) getText();
			SpanSerializer.deserialize(spannable, spansString);
		}

}
