/*
 * Shows an upgrade banner whose button is tinted with the theme accent color and plays a
 * fade-and-zoom animation the first time the window gains focus. Button clicks go to an optional
 * OnActionListener. Links in the info text are followed through a movement method that turns any
 * failure into a toast instead of an exception.
 */
package app.notes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseFragment;
import app.base.OnWindowFocusChangedListener;
import app.base.TintHelper;
import app.helper.EmptyStateHelper;
import app.theme.ThemeColors;
import com.beldetor.library.ColorResolver;
import com.beldetor.qnotelistfree.R;

public class UpgradeBannerFragment extends BaseFragment implements OnWindowFocusChangedListener {

    /**
     * Focused or pressed states get the darker accent, all others the plain accent. ColorStateList
     * takes the first row whose states match, so the empty row must stay last as the catch-all.
     * Example: a focused enabled button matches row one and gets the darker color, while a
     * disabled one skips rows one and two and matches row three.
     */
    public static Drawable createTintedBackground(Context context, int accentColor) {
        int[][] states = {{android.R.attr.state_focused}, {android.R.attr.state_pressed}, {-android.R.attr.state_enabled},
                new int[0]};
        int[] colors = {ColorResolver.getDarkerColor(accentColor), ColorResolver.getDarkerColor(accentColor), accentColor, accentColor};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        Drawable drawable = TintHelper.getTintedDrawable(context, R.drawable.ripple_drawable_background_with_color, colorStateList, null);
        return drawable;
    }

    /**
     * Null until setActionListener is called, and clicks are dropped while it stays null.
     */
    private OnActionListener actionListener = null;

    private EmptyStateHelper animationHolder = null;

    /**
     * Cleared after the first animation, so later focus gains never replay it for this fragment
     * instance.
     */
    private boolean animateOnFocus = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upgrade_banner, container, false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus && this.animateOnFocus) {
            if (getView() != null) {
                Button button = (Button) getView().findViewById(R.id.upgrade_banner_button);

                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_fade_and_zoom_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animator) {

                        // The view can be gone by the time the animation ends, so it is looked up
                        // again instead of reusing the captured button; setting VISIBLE leaves the
                        // button shown after the animation finishes.
                        if (getView() != null)
                            getView().findViewById(R.id.upgrade_banner_button).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animator) {
                    }
                });

                button.startAnimation(animation);

                this.animateOnFocus = false;
            } else {
                // Gaining focus before the view exists while the animation is still pending is
                // treated as a broken precondition rather than skipped.
                throw new AssertionError("getView() is null");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        TextView textView = ((TextView) view.findViewById(R.id.upgrade_banner_info));
        textView.setMovementMethod(new SafeLinkMovementMethod());

        // tint the button background with the accent color, keeping its padding
        final View btn = (Button) view.findViewById(R.id.upgrade_banner_button);
        if (btn != null) {
            // setBackground can replace the view's padding with the new drawable's padding, so the
            // four values are saved first and restored right after.
            int paddingLeft = btn.getPaddingLeft();
            int paddingTop = btn.getPaddingTop();
            int paddingRight = btn.getPaddingRight();
            int paddingBottom = btn.getPaddingBottom();

            btn.setBackground(createTintedBackground(getActivity(), ThemeColors.getAccentColor(getActivity())));

            btn.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null)
                        actionListener.onAction();
                }
            });
        }
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Notified when the banner button is clicked.
     */
    public interface OnActionListener {
        void onAction();
    }

    /**
     * Catches any exception thrown while handling a touch on a link, shows a long toast, and
     * returns true so the event counts as consumed.
     */
    private class SafeLinkMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            try {
                return super.onTouchEvent(widget, buffer, event);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Could not open link, please goto the app page on Google Play for information on the terms of use and privacy policy", Toast.LENGTH_LONG).show();
                return true;
            }
        }
    }
}
