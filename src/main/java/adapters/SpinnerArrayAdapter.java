/*
 * Shows a list of objects in a spinner, writing each item's text into the android.R.id.text1 view
 * of the closed-spinner layout or of the drop-down layout. Both getView and getDropDownView go
 * through bindView, which inflates a row through the subclass's createInflater only when no
 * recycled view is passed in.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter that shows each item's text in android.R.id.text1 of its own item and
 * drop-down layouts
 */
public abstract class SpinnerArrayAdapter extends ArrayAdapter {

    private final int itemLayout;
    private final int dropDownLayout;

    public SpinnerArrayAdapter(Context context, int itemLayout, int dropDownLayout, List objects) {
        // ArrayAdapter is given itemLayout as its resource, but the layouts actually inflated are
        // chosen in bindView from the two fields.
        super(context, itemLayout, objects);
        this.itemLayout = itemLayout;
        this.dropDownLayout = dropDownLayout;
    }

    protected abstract LayoutInflater createInflater();

    private View bindView(int layout, int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused as it stands; a new row is inflated with attachToRoot
        // false, so the list view adds it to the parent.
        View view = convertView != null ? convertView : createInflater().inflate(layout, parent, false);
        TextView text = view.findViewById(android.R.id.text1);
        // String.valueOf shows a null item as the text "null" instead of throwing.
        text.setText(String.valueOf(getItem(position)));
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(itemLayout, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(dropDownLayout, position, convertView, parent);
    }
}
