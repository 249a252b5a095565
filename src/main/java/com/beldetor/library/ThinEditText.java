/*
 * Plain EditText subclass that forwards its inflation arguments and adds no behavior of its own.
 */
package com.beldetor.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ThinEditText extends EditText {

	public ThinEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
