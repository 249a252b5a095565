/*
 * When the parent offers an AT_MOST width, shrinks the spinner to the width of its selected item
 * plus the background's left and right padding, instead of the width the superclass measured.
 * measureContentWidth asks the adapter for a view of the selected position and measures it, and
 * onMeasure caps that value at the available size. With no adapter or no selection the content
 * width is 0. Height always keeps the value from super.onMeasure.
 */
package com.beldetor.actionbarcompat;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

public class WrappedWidthSpinner extends AppCompatSpinner {
	
	private int minWidth = 1;

	public WrappedWidthSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Reused on each measure pass to receive the background's padding without allocating.
	 */
	final Rect padding = new Rect();

	int measureContentWidth(SpinnerAdapter adapter, Drawable background) {
		if (adapter == null || getSelectedItemPosition() == INVALID_POSITION) {
			return 0;
		}

		int width = 0;

		// UNSPECIFIED lets the item report its natural size rather than being limited by the
		// spinner's current measure.
		final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);

		// Measure the currently selected item
		final int pos = getSelectedItemPosition();
		int itemType = adapter.getItemViewType(pos);
		
		final View itemView = adapter.getView(pos, null, this);
		// Views without layout params get WRAP_CONTENT so measure has params to read.
		if (itemView.getLayoutParams() == null) {
			itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		itemView.measure(widthMeasureSpec, heightMeasureSpec);
		width = Math.max(width, itemView.getMeasuredWidth());

		// If a background is set, ensure we're also as wide as its padding
		if (background != null) {
			background.getPadding(padding);
			width += padding.left + padding.right;
		}

		return width;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthSpecMode == MeasureSpec.AT_MOST) {
			// Example: a 120px item with 8px padding on each side gives 136; an AT_MOST size of
			// 100 yields 100, a size of 300 keeps 136.
			int spinnerWidth = Math.max(0, measureContentWidth(getAdapter(), getBackground()));
			final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int measuredWidth = Math.min(spinnerWidth, widthSize);

			setMeasuredDimension(measuredWidth, getMeasuredHeight());
		}
	}
	
}
