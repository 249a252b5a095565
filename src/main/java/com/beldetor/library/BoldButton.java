/*
 * A Button subclass whose only member forwards context and XML attributes to Button.
 */
package com.beldetor.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class BoldButton extends Button {

	public BoldButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
