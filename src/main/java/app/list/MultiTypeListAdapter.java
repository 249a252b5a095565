/*
 * ArrayAdapter of ListItem rows that picks a layout per row. Headers (type 1) and selectable rows
 * (type 2) get their own layouts, type 3 uses a divider layout, and the base type falls back to
 * the constructor's layout. getView inflates through the subclass's createInflater only when no
 * view is recycled, then binds the title, end counter and icon for content rows.
 */
package app.list;

import com.beldetor.qnotelistfree.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;


public abstract class MultiTypeListAdapter extends ArrayAdapter<ListItem> {
    private int selectedIndex = -1;
    private int layoutRes;

    public MultiTypeListAdapter(final Context context, final int layoutRes,
                                final List<ListItem> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
    }

    @Override
    public ListItem getItem(final int index) {
        return super.getItem(index);
    }

    protected abstract LayoutInflater createInflater();

    /**
     * Writes the item's badge count into the end counter only. Counters missing from the layout
     * arrive as null and are skipped, and a count of -1 shows as "-1".
     */
    protected void bindCounter(final TextView counter1, final TextView counter2,
                               final TextView counter3, final ListItem item) {
        int count = item.getBadgeCount(getContext());

        if (counter3 != null) {
            counter3.setText(String.valueOf(count));
            counter3.setVisibility(TextView.VISIBLE);
        }
    }

    @Override
    public int getItemViewType(final int index) {
        if (getItem(index).isHeader())
            return 1;

        if (getItem(index).isSelectable())
            return 2;

        // Rows that are neither header nor selectable get the base adapter's type, 0 in
        // ArrayAdapter, so they use layoutRes.
        return super.getItemViewType(index - 1);
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;
        LayoutInflater inflater = null;

        // A recycled convertView is reused as is; the framework passes back only views of the same
        // type, which the type count makes possible.
        if (view == null) {
            inflater = createInflater();

            if (type == 1) {
                view = inflater.inflate(R.layout.list_item_header, null);
            } else if (type == 2) {
                view = inflater.inflate(R.layout.list_item_selectable, null);
            } else if (type == 3) {
                view = inflater.inflate(R.layout.list_item_divider, null);
            } else {
                view = inflater.inflate(layoutRes, null);
            }
        }

        // Header and divider rows are returned without binding any content
        if (type == 1 || type == 3) {
            return view;
        }

        TextView titleView = (TextView) view.findViewById(R.id.title);

        // Layouts without R.id.title fall back to the platform's text1 id.
        if (titleView == null) {
            titleView = (TextView) view.findViewById(android.R.id.text1);
        }

        ListItem item = getItem(position);
        titleView.setText(item.getTitle());
        bindCounter((TextView) view.findViewById(R.id.counter_start),
                (TextView) view.findViewById(R.id.counter_middle),
                (TextView) view.findViewById(R.id.counter_end), item);

        final ImageView icon = (ImageView) view.findViewById(R.id.icon);

        if (icon != null) {
            final int imageRes = item.getImageRes();

            if (imageRes == -1) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setImageResource(imageRes);
                icon.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Types run from 0 to 3, so four distinct view types are reported for recycling.
        return 3 + 1;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Header rows can't be clicked or selected; every other row, selectable or not, reports
        // enabled.
        return !getItem(position).isHeader();
    }
}
