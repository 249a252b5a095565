/*
 * List adapter that styles up to three count labels per item and applies the font preference to
 * each row. Items with id 4 get priority badge backgrounds. Items with id 13 hide the first badge
 * and hand the third label to the base class.
 */
package app.adapter;

import com.beldetor.qnotelistfree.R;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.list.ListItem;
import app.list.MultiTypeListAdapter;

import com.beldetor.library.FontHelper;

import java.util.List;

public abstract class ColoredCountAdapter extends MultiTypeListAdapter {
    public ColoredCountAdapter(Context context, int i, List list) {
        super(context, i, list);
    }

    @Override // app.list.MultiTypeListAdapter
    protected void bindCounter(TextView textView, TextView textView2, TextView textView3, ListItem t) {
        int badgeCount = t.getBadgeCount(getContext());
        int trailingIcon = t.getTrailingIcon(getContext());
        if (textView != null) {
            // A count of zero or less hides the badge: a count of 0 shows nothing, while 3 shows
            // "3".
            if (badgeCount <= 0 || t.getId() == 13) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(String.valueOf(badgeCount));
                if (t.getId() == 4) {
                    textView.setBackgroundResource(R.drawable.count_badge_priority);
                } else {
                    textView.setBackgroundResource(R.drawable.count_badge);
                }
                textView.setVisibility(View.VISIBLE);
            }
        }
        if (textView3 != null) {
            // Items with id 13 keep the base class rendering
            if (t.getId() == 13) {
                super.bindCounter(textView, textView2, textView3, t);
            } else {
                textView3.setVisibility(View.GONE);
            }
        }
        // The end label is optional; without it, the method stops once the other two labels are
        // handled.
        if (textView2 == null) {
            return;
        }
        // The trailing value is shown as a number, and only id 4 changes this label's background.
        if (trailingIcon > 0) {
            textView2.setText(String.valueOf(trailingIcon));
            if (t.getId() == 4) {
                textView2.setBackgroundResource(R.drawable.count_badge_priority_end);
            }
            textView2.setVisibility(View.VISIBLE);
            return;
        }
        textView2.setVisibility(View.GONE);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View view2 = super.getView(i, view, viewGroup);
        // The preference is read on every call, so a change takes effect on the next row built.
        FontHelper.applyTypeface(getContext(), view2, PreferenceManager.getDefaultSharedPreferences(getContext()).getString("preference_default_font", "light").equals("light"));
        return view2;
    }
}
