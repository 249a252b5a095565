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
		 * Plain text is set again as spannable first, so the spans have a text to go on.
		 */
		public void setSpansFromString(String spansString) {
			if (!(getText() instanceof Spannable)) {
				setText(getText(), BufferType.SPANNABLE);
			}
			Spannable spannable = (Spannable) getText();
			SpanSerializer.deserialize(spannable, spansString);
		}

}
