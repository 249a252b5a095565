/*
 * Keeps rich-text state on top of an edit field (bold, italic, underline and two colours) and
 * turns it into markup spans on the text. A setter with a non-empty selection changes the selected
 * spans at once, through the apply helpers or SpanStyler. With a bare caret it only sets
 * pendingStyle, and the next insertion in onTextChanged strips all five styles from the new
 * characters and applies the current set. Each selection change recomputes the state in
 * updateStyleState from the spans under the selection and clears pendingStyle. Listeners are told
 * about focus, selection and style changes after the state has been updated.
 */
package com.beldetor.library;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Spannable;
import android.util.AttributeSet;

import com.beldetor.library.markupspans.MarkupBackgroundColorSpan;
import com.beldetor.library.markupspans.MarkupForegroundColorSpan;
import com.beldetor.library.markupspans.MarkupStyleSpan;
import com.beldetor.library.markupspans.MarkupUnderlineSpan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class StyledEditText extends SpanSafeEditText {

	public interface SelectionListener {
		public void onSelectionChanged2(int start, int end);
	}

	public interface FocusListener {
		public void onFocusChanged2();
	}

	public interface StyleChangeListener {
		public void onStyleChanged();
	}

	/**
	 * Style at the caret or selection, either read from the spans by updateStyleState or set
	 * directly by the setters.
	 */
	private boolean bold = false;
	private boolean italic = false;
	private boolean underlined = false;

	/**
	 * True after a style was changed with an empty selection and before the next insertion.
	 * onTextChanged consumes it, and selection changes clear it.
	 */
	private boolean pendingStyle = false;

	/**
	 * Set when the selection holds more than one colour span of that kind, even if both carry the
	 * same colour.
	 */
	private boolean multipleFontColors = false;
	private boolean multipleFontBackgroundColors = false;
	private int fontColor = 0;
	/**
	 * A colour equal to its default counts as no colour: applyStyles and the colour setters then
	 * add no span, so the text shows the view's own colour.
	 */
	private int defaultFontColor = 0;
	private int fontBackgroundColor = 0;
	private int defaultFontBackgroundColor = 0;

	/**
	 * Range of the most recent insertion, from start to start plus the inserted length.
	 */
	private int changeStart, changeEnd;

	private final List selectionListeners = new ArrayList();
	private final List focusListeners = new ArrayList();
	private final List styleChangeListeners = new ArrayList();

	public StyledEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds a new span even where bold is already present. setSpan throws IndexOutOfBoundsException
	 * for a range outside the text, and the span is then simply not added.
	 */
	private void applyBold(Spannable text, int start, int end) {
		MarkupStyleSpan boldStyle = new MarkupStyleSpan(Typeface.BOLD);
		try {
			text.setSpan(boldStyle, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		} catch (IndexOutOfBoundsException ex) {
		}
	}

	private void applyBackgroundColor(Spannable text, int start, int end) {
		MarkupBackgroundColorSpan backgroundColorStyle = new MarkupBackgroundColorSpan(fontBackgroundColor);
		try {
			text.setSpan(backgroundColorStyle, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		} catch (IndexOutOfBoundsException ex) {
		}
	}

	private void applyFontColor(Spannable text, int start, int end) {
		MarkupForegroundColorSpan fontColorStyle = new MarkupForegroundColorSpan(fontColor);
		try {
			text.setSpan(fontColorStyle, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		} catch (IndexOutOfBoundsException ex) {
		}
	}

	private void applyItalic(Spannable text, int start, int end) {
		MarkupStyleSpan italicStyle = new MarkupStyleSpan(Typeface.ITALIC);
		try {
			text.setSpan(italicStyle, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		} catch (IndexOutOfBoundsException ex) {
		}
	}

	/**
	 * Colour spans are only added for non-default colours, so text typed in the default colour
	 * carries no colour span.
	 */
	private void applyStyles(Spannable text, int start, int end) {
		if (bold)
			applyBold(text, start, end);
		if (italic)
			applyItalic(text, start, end);
		if (underlined)
			applyUnderline(text, start, end);
		if (!getDefaultFontColorSelected())
			applyFontColor(text, start, end);
		if (!getDefaultFontBackgroundColorSelected())
			applyBackgroundColor(text, start, end);
	}

	private void applyUnderline(Spannable text, int start, int end) {
		MarkupUnderlineSpan underlinedStyle = new MarkupUnderlineSpan();
		try {
			text.setSpan(underlinedStyle, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		} catch (IndexOutOfBoundsException ex) {
		}
	}

	private void notifyFocusListeners() {
		if (focusListeners == null)
			return;
		Iterator it = focusListeners.iterator();
		while (it.hasNext()) {
			((FocusListener) it.next()).onFocusChanged2();
		}
	}

	private void notifySelectionListeners(int start, int end) {
		if (selectionListeners == null)
			return;
		Iterator it = selectionListeners.iterator();
		while (it.hasNext()) {
			((SelectionListener) it.next()).onSelectionChanged2(start, end);
		}
	}

	private void notifyStyleChangeListeners() {
		if (styleChangeListeners == null)
			return;
		Iterator it = styleChangeListeners.iterator();
		while (it.hasNext()) {
			((StyleChangeListener) it.next()).onStyleChanged();
		}
	}

	/**
	 * Uses the position-ordered selection, so a backwards drag reads the same spans as a forward
	 * one. Every flag is reset first and then set by the spans found; for colours, the last span
	 * seen wins. Example: with the caret at 5, a bold span 0..5 reads as bold, but a bold span
	 * 5..9 does not, because it starts at the selection end.
	 */
	private void updateStyleState() {
		Spannable text = (Spannable) getText();

		Object[] spans = text.getSpans(getSelectionStartByPosition(), getSelectionEndByPosition(), Object.class);

		bold = false;
		italic = false;
		underlined = false;
		fontColor = defaultFontColor;
		fontBackgroundColor = defaultFontBackgroundColor;
		multipleFontColors = false;
		multipleFontBackgroundColors = false;

		boolean fontColorFound = false;
		boolean fontBackgroundColorFound = false;

		for (int i = 0; i < spans.length; i++) {
			if (!isSpanNotAtSelectionEnd(text, spans[i])) {
				// This span starts at the selection end, so it does not style the text before it
				continue;
			}

			if (spans[i] instanceof MarkupStyleSpan) {
				if (((MarkupStyleSpan) spans[i]).getStyle() == Typeface.BOLD)
					bold = true;
				if (((MarkupStyleSpan) spans[i]).getStyle() == Typeface.ITALIC)
					italic = true;
			}
			if (spans[i] instanceof MarkupUnderlineSpan) {
				underlined = true;
			}
			if (spans[i] instanceof MarkupForegroundColorSpan) {
				if (fontColorFound)
					multipleFontColors = true; // Found more than one font color span
				fontColorFound = true;
				fontColor = ((MarkupForegroundColorSpan) spans[i]).getForegroundColor();
			}
			if (spans[i] instanceof MarkupBackgroundColorSpan) {
				if (fontBackgroundColorFound)
					multipleFontBackgroundColors = true; // Found more than one span of this kind
				fontBackgroundColorFound = true;
				fontBackgroundColor = ((MarkupBackgroundColorSpan) spans[i]).getBackgroundColor();
			}
		}

		// Reading the state ends any pending toggle, whether the caret has moved or the styles
		// have just been applied.
		pendingStyle = false;
	}

	/**
	 * Compares against the position-ordered selection end, so a reversed selection checks the same
	 * side as a forward one.
	 */
	private boolean isSpanNotAtSelectionEnd(Spannable s, Object span) {
		if (s.getSpanStart(span) == getSelectionEndByPosition()) {
			return false;
		}
		return true;
	}

	public boolean getBoldState() {
		return bold;
	}

	public int getDefaultFontBackgroundColor() {
		return defaultFontBackgroundColor;
	}

	/**
	 * True whenever the current colour equals the default, including when a span explicitly holds
	 * that colour.
	 */
	public boolean getDefaultFontBackgroundColorSelected() {
		if (fontBackgroundColor == defaultFontBackgroundColor)
			return true;
		else
			return false;
	}

	public int getDefaultFontColor() {
		return defaultFontColor;
	}

	public boolean getDefaultFontColorSelected() {
		if (fontColor == defaultFontColor)
			return true;
		else
			return false;
	}

	public int getFontBackgroundColor() {
		return fontBackgroundColor;
	}

	public int getFontColor() {
		return fontColor;
	}

	public boolean getItalicState() {
		return italic;
	}

	public boolean getMultipleFontBackgroundColorsSelectedState() {
		return multipleFontBackgroundColors;
	}

	public boolean getMultipleFontColorsSelectedState() {
		return multipleFontColors;
	}

	/**
	 * Selection bounds in text order; getSelectionStart can be greater than getSelectionEnd when
	 * the selection was made backwards.
	 */
	protected int getSelectionEndByPosition() {
		return Math.max(getSelectionStart(), getSelectionEnd());
	}

	protected int getSelectionStartByPosition() {
		return Math.min(getSelectionStart(), getSelectionEnd());
	}

	public String getSpansAsString() {
		return SpanSerializer.serialize(getText());
	}

	public boolean getUnderlinedState() {
		return underlined;
	}

	public void addFocusListener(FocusListener listener) {
		focusListeners.add(listener);
	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void addStyleChangeListener(StyleChangeListener listener) {
		styleChangeListeners.add(listener);
	}

	@Override
	protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
		notifyFocusListeners();
	}

	/**
	 * pendingStyle is cleared again after the listeners run, so a style a listener sets with an
	 * empty selection does not carry over.
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		updateStyleState();
		notifySelectionListeners(selStart, selEnd);
		pendingStyle = false;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		SpanStyler spanStyler = new SpanStyler();

		Spannable spannable = getText();
		// Pure deletions have lengthAfter 0 and change no spans.
		if (lengthAfter != 0) {
			this.changeStart = start;
			this.changeEnd = start + lengthAfter;

			// Existing spans that SPAN_EXCLUSIVE_INCLUSIVE stretched over the new text are cut out
			// first. So typing after bold text with bold switched off gives plain text.
			if (pendingStyle) {
				spanStyler.removeStyleFromRange(spannable, start, start + lengthAfter, SpanStyler.StyleType.BOLD);
				spanStyler.removeStyleFromRange(spannable, changeStart, changeEnd, SpanStyler.StyleType.ITALIC);
				spanStyler.removeStyleFromRange(spannable, changeStart, changeEnd, SpanStyler.StyleType.UNDERLINED);
				spanStyler.removeStyleFromRange(spannable, changeStart, changeEnd, SpanStyler.StyleType.FONT_COLOR);
				spanStyler.removeStyleFromRange(spannable, changeStart, changeEnd, SpanStyler.StyleType.FONT_BACKGROUND_COLOR);
				pendingStyle = false;
				applyStyles(spannable, changeStart, changeEnd);
				// Re-reads the state from the spans now on the text at the selection.
				updateStyleState();
			}
		}

	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// Paste is turned into plain-text paste, so formatting from the clipboard does not come
		// into the text.
		if (id == android.R.id.paste)
			return super.onTextContextMenuItem(android.R.id.pasteAsPlainText);
		else
			return super.onTextContextMenuItem(id);
	}

	public void removeFocusListener(FocusListener listener) {
		focusListeners.remove(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

	/**
	 * With a selection, bold is applied or removed at once, and removal splits spans that reach
	 * past the selection. With only a caret, the text is unchanged until the next insertion.
	 * Listeners are notified in both cases.
	 */
	public void setBoldState(boolean state) {
		bold = state;

		int selectionStart = getSelectionStartByPosition();
		int selectionEnd = getSelectionEndByPosition();
		Spannable text = getText();
		if (selectionStart != selectionEnd) {
			if (bold) {
				applyBold(text, selectionStart, selectionEnd);
			} else {
				SpanStyler spanStyler = new SpanStyler();
				spanStyler.removeStyleFromRange(text, selectionStart, selectionEnd, SpanStyler.StyleType.BOLD);
			}
		} else {
			pendingStyle = true;
		}

		notifyStyleChangeListeners();
	}

	public void setDefaultFontBackgroundColor(int color) {
		defaultFontBackgroundColor = color;
		fontBackgroundColor = defaultFontBackgroundColor;
	}

	/**
	 * Also sets the view's text colour, which is the colour shown by text that has no colour span.
	 * The background default has no such view setting.
	 */
	public void setDefaultFontColor(int color) {
		defaultFontColor = color;
		fontColor = defaultFontColor;
		setTextColor(color);
	}

	public void setFontBackgroundColor(int color) {
		// Setting the same colour again returns early and notifies no listener.
		if (fontBackgroundColor == color) {
			return;
		}
		fontBackgroundColor = color;

		int selectionStart = getSelectionStartByPosition();
		int selectionEnd = getSelectionEndByPosition();
		Spannable text = getText();
		if (selectionStart != selectionEnd) {
			SpanStyler spanStyler = new SpanStyler();
			spanStyler.removeStyleFromRange(text, selectionStart, selectionEnd, SpanStyler.StyleType.FONT_BACKGROUND_COLOR);
			if (!getDefaultFontBackgroundColorSelected()) {
				applyBackgroundColor(text, selectionStart, selectionEnd);
			}
		} else {
			pendingStyle = true;
		}

		notifyStyleChangeListeners();
	}

	public void setFontColor(int color) {
		if (fontColor == color) {
			return;
		}
		fontColor = color;

		int selectionStart = getSelectionStartByPosition();
		int selectionEnd = getSelectionEndByPosition();
		Spannable text = getText();
		if (selectionStart != selectionEnd) {
			SpanStyler spanStyler = new SpanStyler();
			// Existing colour spans in the selection are removed first. A colour span 0..10
			// recoloured over 2..8 becomes 0..2 and 8..10 in the old colour plus a new span 2..8,
			// or no span there if the new colour is the default.
			spanStyler.removeStyleFromRange(text, selectionStart, selectionEnd, SpanStyler.StyleType.FONT_COLOR);
			if (!getDefaultFontColorSelected()) {
				applyFontColor(text, selectionStart, selectionEnd);
			}
		} else {
			pendingStyle = true;
		}

		notifyStyleChangeListeners();
	}

	public void setItalicState(boolean state) {
		italic = state;

		int selectionStart = getSelectionStartByPosition();
		int selectionEnd = getSelectionEndByPosition();
		Spannable text = getText();
		if (selectionStart != selectionEnd) {
			if (italic) {
				applyItalic(text, selectionStart, selectionEnd);
			} else {
				SpanStyler spanStyler = new SpanStyler();
				spanStyler.removeStyleFromRange(text, selectionStart, selectionEnd, SpanStyler.StyleType.ITALIC);
			}
		} else {
			pendingStyle = true;
		}

		notifyStyleChangeListeners();
	}

	/**
	 * Entries are added to the current text as they are; offsets beyond the text make setSpan
	 * throw.
	 */
	public void setSpansFromString(String spansString) {
		Spannable text = getText();
		SpanSerializer.deserialize(text, spansString);
	}

	/**
	 * Same immediate-or-pending flow as setBoldState, applied to underline spans.
	 */
	public void setUnderlinedState(boolean state) {
		underlined = state;

		int selectionStart = getSelectionStartByPosition();
		int selectionEnd = getSelectionEndByPosition();
		Spannable text = getText();
		if (selectionStart != selectionEnd) {
			if (underlined) {
				applyUnderline(text, selectionStart, selectionEnd);
			} else {
				SpanStyler spanStyler = new SpanStyler();
				spanStyler.removeStyleFromRange(text, selectionStart, selectionEnd, SpanStyler.StyleType.UNDERLINED);
			}
		} else {
			pendingStyle = true;
		}

		notifyStyleChangeListeners();
	}

}
