/*
 * Wraps a list view supplied by a subclass. The child with the platform list id has its item
 * clicks routed to one overridable onListItemClick hook, whether it is a ListView or a
 * LinearListView, and it is registered for context menus with the fragment as listener.
 * setListAdapter later attaches an adapter to whichever list type is present.
 */
package app.notes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.linearlistview.LinearListView;

import app.base.BaseFragment;

public class BaseListFragment extends BaseFragment {

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default onCreateListView returns null, which would make this lookup fail, so
        // subclasses must override it.
        View v = onCreateListView(inflater, container, savedInstanceState);
        View list = v.findViewById(android.R.id.list);
        if (list != null) {
            if (list instanceof ListView) {
                ((ListView) list).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                        onListItemClick(adapterView, view, i, l);
                    }
                });
            }
            if (list instanceof LinearListView) {
                ((LinearListView) list).setOnItemClickListener(new LinearListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View child, int index, long id) {
                        onListItemClick(parent, child, index, id);
                    }
                });
            }
            list.setOnCreateContextMenuListener(this);
        }
        return v;
    }

    protected View onCreateListView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onListItemClick (View view, View child, int index, long id) {

    }

    protected void setListAdapter (ListAdapter adapter) {
        // Callable only once the view exists; if the list id is missing or names another view
        // type, no adapter is set.
        View v = getView().findViewById(android.R.id.list);
        if (v instanceof ListView) {
            ((ListView) v).setAdapter(adapter);
        }
        if (v instanceof LinearListView) {
            ((LinearListView) v).setAdapter(adapter);
        }
    }
}
