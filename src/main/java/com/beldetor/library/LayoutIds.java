package com.beldetor.library;

public abstract class LayoutIds {

	/**
	 * Fixed layout resource id; it must match the generated R value.
	 */
	public static final int LAYOUT_ID = 2130968755;

}
