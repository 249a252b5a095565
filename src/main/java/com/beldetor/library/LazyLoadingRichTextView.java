/*
 * Shows long styled text in 1500-character chunks inside a ChattyScrollView, appending more as the
 * reader nears the bottom. setLazyLoadingText sets the first chunk with its spans and caps fling
 * speed; loadNextChunk, posted to the view's queue, appends the next chunk with its spans and
 * repeats while the remaining scroll range is below prefetchDistance. The listener registered by
 * setChattyScrollView loads a chunk when less than loadThreshold of range remains.
 * setChattyScrollView must come before setLazyLoadingText, which uses the scroll view directly.
 * Text of 1500 characters or fewer is set whole.
 */
package com.beldetor.library;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class LazyLoadingRichTextView extends SpannableTextView {

	private ChattyScrollView scrollView = null;
	private Spannable fullText = null;
	private int loadedLength = 0;
	private boolean allLoaded = false;
	private int prefetchDistance = 0;
	private int loadThreshold = 0;
	/**
	 * Fling cap in pixels per second while chunks remain; replaced by 0, meaning no cap, once all
	 * text is loaded.
	 */
	private final int initialFlingLimit = 1700;
	// set once chunked loading failed; the text is then set at once
	private static boolean fallbackDisabled = false;

	public LazyLoadingRichTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private final ChattyScrollView.OnScrollListener scrollListener = new ChattyScrollView.OnScrollListener() {
		
		@Override
		public void onScrolled(
				ChattyScrollView view,
				int l,
				int t,
				int oldl,
				int oldt) {
			
			// Example: max scroll 5000 and top 4700 leave 300px, below a loadThreshold of 450dp in
			// pixels, so the next chunk loads.
			if ((view.getMaxVerticalScroll() - t) < loadThreshold && !allLoaded && fullText != null) {
				loadNextChunk();
			}
		}
	};
	
	/**
	 * The target text repeats the source from index 0, so span starts keep their source offsets;
	 * ends past end are clipped to end.
	 */
	private void copySpans(Spanned source, int start, int end, Class type, Spannable target) {
		Object[] spans = source.getSpans(start, end, type == null ? Object.class : type);
		int s = 0;
		int e = 0;
		for (int i = 0; i < spans.length; i++) {
			s = source.getSpanStart(spans[i]);
			e = source.getSpanEnd(spans[i]);
			if (e > end) {
				e = end;
			}

			target.setSpan(spans[i], s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}
	}
	
	// number of characters appended per step
	private final int chunkSize = 1500;
	
	private void setFlingLimit(int flingLimit) {
		if (scrollView != null) {
			scrollView.setFlingLimit(flingLimit);
		}
	}
	
	public Spannable getLazyLoadingText() {
		if (fullText != null) {
			return fullText;
		} else {
			Spannable result;
			if (getText() instanceof Spannable) {
				return (Spannable)getText();
			} else {
				result = new SpannableString(getText());
			}
			return result;
		}
	}
	
	public void loadNextChunk() {
		// Posted to the view's queue, so each recursive call runs as a separate later step rather
		// than nesting.
		post(new Runnable() {
			
			@Override
			public void run() {
				if (fullText == null) {
					return;
				}
				int textLength = fullText.length();
				// Example: 4000 characters with 3000 loaded gives 4500 > 4000, so the last 1000
				// are appended and loading ends.
				if ((loadedLength + chunkSize) > textLength) {
					append(fullText.subSequence(loadedLength, textLength));
					copySpans(fullText, loadedLength, textLength, Object.class, (Spannable)getText());
					loadedLength = textLength;
					allLoaded = true;
					setFlingLimit(0);
				} else {
					append(fullText, loadedLength, loadedLength + chunkSize);
					copySpans(fullText, loadedLength, loadedLength + chunkSize, Object.class, (Spannable)getText());
					loadedLength += chunkSize;
					// Keeps loading while less than prefetchDistance of scroll range lies below
					// the current position, filling ahead of the reader.
					if (scrollView.getMaxVerticalScroll() - scrollView.getScrollY() < prefetchDistance) {
						loadNextChunk();
					}
				}
			}
		});
	}
	
	public void setChattyScrollView(ChattyScrollView scrollView) {
		// The old scroll view's listener is removed so only the current view drives loading.
		if (this.scrollView != null) {
			this.scrollView.removeOnScrollListener(scrollListener);
		}
		this.scrollView = scrollView;
		if (scrollView != null) {
			scrollView.setOnScrollListener(scrollListener);
		}
	}
	
	public void setLazyLoadingText(Spannable text) {
		prefetchDistance = DisplayUtils.dpToPx(getContext(), 500.0F);
		loadThreshold = DisplayUtils.dpToPx(getContext(), 450.0F);
		
		scrollView.setSmoothScrollingEnabled(false);
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// Example: a 1200-character text skips chunking and is set at once with no fling cap.
		if (fallbackDisabled || text.length() <= chunkSize) {
			//set the normal Text
			fullText = null;			
			allLoaded = true;
			setFlingLimit(0);
			setTextKeepState(text, TextView.BufferType.SPANNABLE);			
		} else {
			try {
				//only the first chunk is set, the rest is added lazily
				fullText = text;
				loadedLength = 0;
				allLoaded = false;
				
				setTextKeepState(text.subSequence(0, chunkSize), TextView.BufferType.SPANNABLE);
				copySpans(fullText, loadedLength, loadedLength + chunkSize, Object.class, (Spannable)getText());
				loadedLength += chunkSize;
				
				setFlingLimit(initialFlingLimit);
				
				// Starts the chain that fills the view up to prefetchDistance beyond the first
				// chunk.
				loadNextChunk();
				
			} catch (IndexOutOfBoundsException e) {
				// fall back to setting the whole text at once
				fallbackDisabled = true;
				// fallbackDisabled is static, so after one failure every instance sets text whole;
				// this recursive call takes the first branch.
				setLazyLoadingText(text);
			}
		}
	}
}
