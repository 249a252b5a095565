/*
 * Plain TextView subclass that forwards its inflation arguments and adds no behavior of its own.
 */
package com.beldetor.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ThinTextView extends TextView {

	public ThinTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
