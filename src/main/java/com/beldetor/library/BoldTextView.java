/*
 * A TextView subclass whose only member forwards context and XML attributes to TextView.
 */
package com.beldetor.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BoldTextView extends TextView {

	public BoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
