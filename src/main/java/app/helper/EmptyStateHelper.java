/*
 * Floating action button of a screen. The Builder finds an existing button in the activity by id,
 * can give it a round colour background and an icon, sets its click listener and attaches scroll
 * listeners to a ListView and a ChattyScrollView. Scrolling down slides the button off, scrolling
 * up slides it back. destroy detaches both listeners and drops the button.
 */
package app.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.beldetor.library.ChattyScrollView;

/**
 * Floating action button of a screen: wires an existing button of the layout, gives it a round
 * background and hides it while the list or scroll view below it scrolls down.
 */
public class EmptyStateHelper {

    /**
     * Round button background in the given colour
     */
    public static Drawable createBackground(Context context, int color) {
        // The context is not used; the oval is filled with the colour as given.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    public static Drawable createButtonBackground(Context context, int color) {
        return createBackground(context, color);
    }

    public static Builder create(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private ListView listView;
        private ChattyScrollView scrollView;
        private int colorRes;
        private int iconRes;
        private int buttonId;
        private View.OnClickListener listener;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setListView(ListView listView) {
            this.listView = listView;
            return this;
        }

        public Builder setTarget(ChattyScrollView scrollView) {
            this.scrollView = scrollView;
            return this;
        }

        public Builder setColor(int colorRes) {
            this.colorRes = colorRes;
            return this;
        }

        public Builder setIcon(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setButtonId(int buttonId) {
            this.buttonId = buttonId;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public EmptyStateHelper build() {
            // buttonId must name a view in the activity's current content; if the lookup finds
            // nothing, the calls below throw.
            View button = activity.findViewById(buttonId);
            // colorRes 0 keeps the layout's background.
            if (colorRes != 0) {
                button.setBackground(createBackground(activity, activity.getResources().getColor(colorRes)));
            }
            // The icon is only set when iconRes is non-zero and the view is an ImageButton.
            if (iconRes != 0 && button instanceof ImageButton) {
                ((ImageButton) button).setImageResource(iconRes);
            }
            button.setOnClickListener(listener);
            EmptyStateHelper helper = new EmptyStateHelper(button);
            // Called even with no list set; null simply leaves no list attached.
            helper.attachToList(listView);
            if (scrollView != null) {
                helper.updateTarget(scrollView);
            }
            return helper;
        }
    }

    private View button;
    private ListView listView;
    private ChattyScrollView scrollView;
    /**
     * First visible row seen in the last scroll callback, so the next callback can tell the
     * direction.
     */
    private int lastFirstItem = 0;

    private final AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem != lastFirstItem) {
                // A smaller first row means the list moved up: from 3 to 5 hides the button, from
                // 5 to 4 shows it again.
                showButton(firstVisibleItem < lastFirstItem);
                lastFirstItem = firstVisibleItem;
            }
        }
    };

    private final ChattyScrollView.OnScrollListener scrollViewListener = new ChattyScrollView.OnScrollListener() {
        @Override
        public void onScrolled(ChattyScrollView view, int l, int t, int oldl, int oldt) {
            // t is the new vertical offset; a smaller t than oldt means scrolling up, which shows
            // the button.
            if (t != oldt) {
                showButton(t < oldt);
            }
        }
    };

    private EmptyStateHelper(View button) {
        this.button = button;
    }

    private void showButton(boolean show) {
        if (button != null) {
            // Hiding moves the button down by twice its height rather than changing its
            // visibility, so it can slide back.
            button.animate().translationY(show ? 0 : button.getHeight() * 2);
        }
    }

    /**
     * Hides the button while the list scrolls down; null detaches it from the list
     */
    public void attachToList(ListView list) {
        if (listView != null) {
            // AbsListView holds one scroll listener, so attaching replaces any listener set on the
            // list, and detaching clears it.
            listView.setOnScrollListener(null);
        }
        listView = list;
        // Reset so the first callback of the new list compares against row 0.
        lastFirstItem = 0;
        if (listView != null) {
            listView.setOnScrollListener(listScrollListener);
        }
    }

    /**
     * Hides the button while the scroll view scrolls down
     */
    public void updateTarget(ChattyScrollView target) {
        if (scrollView != null) {
            // The old view loses the listener before the new one gets it, so a view is never left
            // holding it.
            scrollView.removeOnScrollListener(scrollViewListener);
        }
        scrollView = target;
        if (scrollView != null) {
            scrollView.addOnScrollListener(scrollViewListener);
        }
    }

    public void setVisibility(int visibility) {
        if (button != null) {
            button.setVisibility(visibility);
            // Resets the slide, so a button hidden by scrolling shows in place when made visible.
            button.setTranslationY(0);
        }
    }

    public void destroy() {
        attachToList(null);
        updateTarget(null);
        if (button != null) {
            button.setOnClickListener(null);
            // Once dropped, showButton and setVisibility do nothing.
            button = null;
        }
    }
}
