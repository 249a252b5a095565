/*
 * Holds two fixed integer attribute identifiers as public compile-time constants.
 */
package com.beldetor.library;

public abstract class AttrIds {

	public static final int ATTR_FIRST=2130771994;
	public static final int ATTR_SECOND=2130771999;

}
