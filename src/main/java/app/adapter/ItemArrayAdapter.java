/*
 * Adapter for the note priority choices; each row shows the item's toString() in
 * android.R.id.text1. getPriorityItems builds the list the adapter is meant to hold, and
 * getPriorityAt maps a selected position back to its number.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.beldetor.qnotelistfree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter whose rows show each item's toString() in android:id/text1; also holds the note
 * priority choices.
 */
public abstract class ItemArrayAdapter extends ArrayAdapter {

    public ItemArrayAdapter(Context context, int resource, List objects) {
        // Passing android.R.id.text1 makes ArrayAdapter fill that view with toString(), which
        // PriorityItem answers with its label.
        super(context, resource, android.R.id.text1, objects);
    }

    protected abstract LayoutInflater getInflater();

    /** The priority choices, highest first. */
    public static List getPriorityItems(Context context) {
        // Priorities step down by two from 8 to 0, so a list sorted by priority descending keeps
        // this order.
        List<PriorityItem> items = new ArrayList<PriorityItem>();
        items.add(new PriorityItem(8, context.getString(R.string.priority_very_high)));
        items.add(new PriorityItem(6, context.getString(R.string.priority_high)));
        items.add(new PriorityItem(4, context.getString(R.string.priority_medium)));
        items.add(new PriorityItem(2, context.getString(R.string.priority_normal)));
        items.add(new PriorityItem(0, context.getString(R.string.priority_low)));
        return items;
    }

    public int getPriorityAt(int position) {
        // Assumes the adapter holds PriorityItem objects, any other item throws
        // ClassCastException; with the list from getPriorityItems, position 2 gives 4 (medium).
        return ((PriorityItem) getItem(position)).getPriority();
    }

    public static class PriorityItem {
        private final int priority;
        private final String label;

        public PriorityItem(int priority, String label) {
            this.priority = priority;
            this.label = label;
        }

        public int getPriority() {
            return priority;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
