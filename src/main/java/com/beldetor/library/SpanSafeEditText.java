/*
 * Guards an editable text field's measurement against index errors thrown while laying out spanned
 * text. When the normal measure throws, the text is copied into a builder and spaces are padded
 * around spans one span at a time until a measure succeeds. Each added space is then removed
 * again, unless its removal brings the error back. If padding never helps, the plain string is
 * measured instead and all spans are dropped. Every retry calls setText, so the field's content
 * becomes whatever text was measured last.
 */
package com.beldetor.library;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SpanSafeEditText extends EditText {

    public SpanSafeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The lists name the spans that received a leading or trailing space. A failure carries null
     * lists, so the lists are read only on success.
     */
    private static class SpanFixResult {
        public final boolean success;

        public final List leadingSpans;

        public final List trailingSpans;

        private SpanFixResult(boolean success, List leadingSpans, List trailingSpans) {
            this.success = success;
            this.leadingSpans = leadingSpans;
            this.trailingSpans = trailingSpans;
        }

        public static SpanFixResult ofSuccess(List leadingSpans, List trailingSpans) {
            return new SpanFixResult(true, leadingSpans, trailingSpans);
        }

        public static SpanFixResult ofFailure() {
            return new SpanFixResult(false, null, null);
        }

    }

    /**
     * Spaces inserted for earlier spans stay in the builder, so each later attempt measures the
     * text with all padding so far. The span end is read after the leading insert, so it is the
     * span's current end.
     */
    private SpanFixResult trySpanSpacing(final SpannableStringBuilder ssb, final int widthMeasureSpec, final int heightMeasureSpec) {
        Object[] spans = ssb.getSpans(0, ssb.length(), Object.class);
        List leadingSpans = new ArrayList(spans.length);
        List trailingSpans = new ArrayList(spans.length);
        for (Object span : spans) {
            int start = ssb.getSpanStart(span);
            // Look backwards to see if we need to add leading space.
            if (needsSpaceAt(ssb, start - 1)) {
                // A span starting at offset 0 always gets a leading space, because offset -1
                // counts as needing one.
                ssb.insert(start, " ");
                leadingSpans.add(span);
            }
            int end = ssb.getSpanEnd(span);
            // In the same way, a span ending at the end of the text always gets a trailing space.
            if (needsSpaceAt(ssb, end)) {
                ssb.insert(end, " ");
                trailingSpans.add(span);
            }
            try {
                setTextAndMeasure(ssb, widthMeasureSpec, heightMeasureSpec);
                return SpanFixResult.ofSuccess(leadingSpans, trailingSpans);
            } catch (IndexOutOfBoundsException ioobe) {
                // Continue on to the next span.
            }
        }
        return SpanFixResult.ofFailure();
    }

    private void measurePlainText(int widthMeasureSpec, int heightMeasureSpec) {
        String plaintext = getText().toString();
        setTextAndMeasure(plaintext, widthMeasureSpec, heightMeasureSpec);
    }

    private void measureWithSpans(int widthMeasureSpec, int heightMeasureSpec) {
        Editable text = getText();
        // Only spanned text gets the padding attempt; any other text is measured as a plain
        // string.
        if (text instanceof Spanned) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            applySpanSpacing(ssb, widthMeasureSpec, heightMeasureSpec);
        } else {
            measurePlainText(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void applySpanSpacing(SpannableStringBuilder ssb, int widthMeasureSpec, int heightMeasureSpec) {
        long start = System.currentTimeMillis();
        SpanFixResult result = trySpanSpacing(ssb, widthMeasureSpec, heightMeasureSpec);
        if (result.success) {
            removeSpacesAndMeasure(widthMeasureSpec, heightMeasureSpec, ssb, result);
        } else {
            // Clumsy solution - resort to the simplest workaround: strip Spans.
            measurePlainText(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Only a plain space counts; tabs and newlines still get a space added. Offsets outside the
     * text also get a space added.
     */
    private boolean needsSpaceAt(CharSequence ss, int offset) {
        if (offset < 0 || offset >= ss.length()) return true;
        char c = ss.charAt(offset);
        return c != ' ';
    }

    private void removeSpacesAndMeasure(int widthMeasureSpec, int heightMeasureSpec, SpannableStringBuilder ssb, SpanFixResult result) {
        // Trailing spaces are removed first, with a remeasure after each. A failing removal is
        // undone without a remeasure.
        for (Object span : result.trailingSpans) {
            int endPos = ssb.getSpanEnd(span);
            ssb.delete(endPos, endPos + 1);
            try {
                setTextAndMeasure(ssb, widthMeasureSpec, heightMeasureSpec);
            } catch (IndexOutOfBoundsException e) {
                // Put the space back!  It didn't work.
                ssb.insert(endPos, " ");
            }
        }
        // Ends true only if there were no leading spans or the last leading removal failed.
        // Otherwise a successful removal has already left a good measure in place.
        boolean needToMeasure = true;
        for (Object span : result.leadingSpans) {
            int startPos = ssb.getSpanStart(span);
            ssb.delete(startPos - 1, startPos);
            needToMeasure = false;
            try {
                setTextAndMeasure(ssb, widthMeasureSpec, heightMeasureSpec);
            } catch (IndexOutOfBoundsException e) {
                // Put the space back!  It didn't work.
                ssb.insert(startPos - 1, " ");
                needToMeasure = true;
            }
        }
        if (needToMeasure) {
            setText(ssb);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    private void setTextAndMeasure(CharSequence cs, int widthMeasureSpec, int heightMeasureSpec) {
        setText(cs);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // The fallback runs only for index errors; any other exception still propagates.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException ioobe) {
            measureWithSpans(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        return super.onTextContextMenuItem(id);
    }
}
