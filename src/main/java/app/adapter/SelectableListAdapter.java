/*
 * Folder list and spinner adapter with four view types: selected (1), header (2), pinned (3) and
 * the plain base type. getItemViewType classifies each folder item, and getView and
 * getDropDownView both use that type to pick a layout and decide how much to bind. Plain rows get
 * a title and count, selected and pinned rows only a title, and headers nothing. Selected and
 * header rows are disabled for clicks.
 */
package app.adapter;

import com.beldetor.qnotelistfree.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.notes2.FolderQuery.FolderItem;

import java.util.List;

public abstract class SelectableListAdapter extends ArrayAdapter {
    private int layoutResId;
    private int dropDownResId;
    /**
     * Position of the selected item, or -1 for none.
     */
    protected int selectedPosition = -1;

    public static class NoSelectionException extends Exception {
    }

    protected abstract LayoutInflater createInflater();

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public SelectableListAdapter(Context context, int i, int i2, List list) {
        super(context, i, list);
        this.layoutResId = i;
        this.dropDownResId = i2;
    }

    /**
     * Scans the items in order and returns the first with the id, or null.
     */
    public FolderItem findItemById(long id) {
        for (int i = 0; i < getCount(); i++) {
            FolderItem folderItem = (FolderItem) getItem(i);
            if (folderItem != null && folderItem.getId() == id) {
                return folderItem;
            }
        }
        return null;
    }

    /**
     * Returns -1 when nothing is selected, and otherwise the id of the item at the stored
     * position.
     */
    public long getSelectedItemId() {
        int i = this.selectedPosition;
        return i > -1 ? getItemId(i) : -1L;
    }

    public void setSelectedPosition(int i) {
        this.selectedPosition = i;
        notifyDataSetChanged();
    }

    @Override // android.widget.ArrayAdapter
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        View view2;
        int itemViewType = getItemViewType(i);
        // A recycled view is reused only for non-header rows and only if it contains text1;
        // otherwise a new one is inflated.
        if (itemViewType == 2 || view == null || view.findViewById(android.R.id.text1) == null) {
            view2 = null;
        } else {
            view2 = view;
        }
        if (view2 == null) {
            LayoutInflater createInflater = createInflater();
            // Headers get their own layout; every other type, the selected one too, the plain drop-down.
            view2 = itemViewType != 2 ? createInflater.inflate(this.dropDownResId, null) : createInflater.inflate(R.layout.folder_spinner_dropdown_header, null);
        }
        if (itemViewType == 2) {
            return view2;
        }
        // A layout may use either a txtTitle view or the platform text1 view; txtTitle wins when
        // both exist.
        TextView textView = (TextView) view2.findViewById(R.id.txtTitle);
        if (textView == null) {
            textView = (TextView) view2.findViewById(android.R.id.text1);
        }
        textView.setText(((FolderItem) getItem(i)).getTitle());
        // Not every layout has a count label.
        TextView textView2 = (TextView) view2.findViewById(R.id.txtCount);
        if (textView2 != null) {
            textView2.setText(String.valueOf(((FolderItem) getItem(i)).getItemCount()));
        }
        return view2;
    }

    @Override
    public long getItemId(int i) {
        return ((FolderItem) getItem(i)).getId();
    }

    /**
     * The checks run in order, so a selected item counts as type 1 even if it is also a header or
     * pinned.
     */
    @Override
    public int getItemViewType(int i) {
        if (((FolderItem) getItem(i)).isSelected()) {
            return 1;
        }
        if (((FolderItem) getItem(i)).isHeader()) {
            return 2;
        }
        if (((FolderItem) getItem(i)).isPinned()) {
            return 3;
        }
        return super.getItemViewType(i);
    }

    /**
     * Must cover every value getItemViewType returns: the base type plus 1, 2 and 3.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View view2;
        int itemViewType = getItemViewType(i);
        if (view == null) {
            LayoutInflater createInflater = createInflater();
            if (itemViewType != 1) {
                view2 = itemViewType != 2 ? itemViewType != 3 ? createInflater.inflate(this.layoutResId, viewGroup, false) : createInflater.inflate(R.layout.folder_item_pinned, viewGroup, false) : createInflater.inflate(R.layout.folder_item_header, viewGroup, false);
            } else {
                view2 = createInflater.inflate(R.layout.folder_item_selected, viewGroup, false);
            }
        } else {
            view2 = view;
        }
        // Header rows get no title or count.
        if (itemViewType == 2) {
            return view2;
        }
        TextView textView = (TextView) view2.findViewById(R.id.txtTitle);
        if (textView == null) {
            textView = (TextView) view2.findViewById(android.R.id.text1);
        }
        textView.setText(((FolderItem) getItem(i)).getTitle());
        // Selected and pinned rows stop after the title and show no count.
        if (itemViewType == 1 || itemViewType == 3) {
            return view2;
        }
        TextView textView2 = (TextView) view2.findViewById(R.id.txtCount);
        if (textView2 != null) {
            textView2.setText(String.valueOf(((FolderItem) getItem(i)).getItemCount()));
        }
        return view2;
    }

    /**
     * Selected and header rows cannot be picked; pinned and plain rows can.
     */
    @Override
    public boolean isEnabled(int i) {
        return (((FolderItem) getItem(i)).isSelected() || ((FolderItem) getItem(i)).isHeader()) ? false : true;
    }
}
