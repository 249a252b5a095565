/*
 * Shows a list of items loaded asynchronously through ItemLoader. onResume starts a load only
 * while no items are held. onItemsLoaded accepts the result only if that load is still pending and
 * the view exists, then binds a new adapter, or none for a null list. Tapping a row opens the item
 * unless it is disabled. The inner adapter handles view types 2 and 3 itself and passes the others
 * to ItemArrayAdapter.
 */
package app.notes;

import com.beldetor.qnotelistfree.R;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import app.base.BaseFragment;
import app.adapter.ItemArrayAdapter;
import app.list.ItemLoader;
import app.list.ListItem;

public class ItemListFragment extends BaseFragment implements ItemLoader.LoadCallback
{
    private List items = null;
    private ItemArrayAdapter adapter = null;
    private ItemLoader.Task loader = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView lv = getView().findViewById(android.R.id.list);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int posn, long id) {
                // Taps that arrive before the first load completes are ignored.
                if (adapter == null) { return; }

                ListItem item = (ListItem) adapter.getItem(posn);
                if (!item.isDisabled()) {
                    item.open(getActivity());
                }
            }
          });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_item_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Items are kept across resumes, so after a non-null list arrives no further load starts;
        // a null result leaves items null and the next resume tries again.
        if (items == null) {
            loader = ItemLoader.load(getActivity(), this);
        }
    }

    @Override
    public void onItemsLoaded(List list)
    {
        // Clearing loader first means only the first callback for a started load is used, and any
        // callback with no pending load is dropped.
        if (loader == null) return;
        loader = null;
        // If the view is gone, the list is discarded and items stays null, so the next onResume
        // loads again.
        if (getView() == null) return;

        this.items = list;

        if (this.items != null)
        {
            adapter = new ItemListAdapter(getActivity(), R.layout.omcl_item_server_folder, items);
        } else {
            adapter = null;
        }
        ((ListView)getView().findViewById(android.R.id.list)).setAdapter(adapter);
    }


    private class ItemListAdapter extends ItemArrayAdapter {

        public ItemListAdapter(Context ctx, int resourceId, List items)
        {
            super(ctx, resourceId, items);
        }

        protected Boolean matchesTag(View view, int type) {
            // Views inflated here are tagged with their type as a string, such as "2", so a
            // recycled view is reused only for the same type.
            return ((String)view.getTag()).equals(String.valueOf(type));
        }

        @Override
        protected LayoutInflater getInflater() {
            return ItemListFragment.this.getActivity().getLayoutInflater();
        }

        @Override
        public int getItemViewType(int position) {
            getItem(position);
            getItem(position);
            return super.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType can return, because ListView sizes its
            // recycler from this count.
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int listType = getItemViewType(position);

            if ((listType == 2) || (listType == 3)) {

                // A recycled view is reused only when its tag matches; otherwise type 2 gets a
                // freshly inflated note row.
                if (convertView == null || !matchesTag(convertView, listType)) {

                    if (listType == 2) {
                        LayoutInflater inflater = getInflater();
                        convertView = inflater.inflate(R.layout.omcl_item_note, parent, false);
                        convertView.setTag("2");
                    }
                }
                return convertView;
            } else {
                View view = super.getView(position, convertView, parent);
                return view;
            }
        }

    }

}
