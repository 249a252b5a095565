/*
 * Shows the folder list, loads it off the UI thread through FolderQuery, keeps a row selection,
 * and reports selection, emptiness and refresh events to the host activity, which must implement
 * FolderListCallbacks. onResume creates the CursorCache and calls restartFolderQuery, which
 * cancels any running load and starts a new one. onFoldersLoaded then builds a fresh
 * FolderAdapter, reselects the remembered folder and registers a ContentObserver on the folder
 * URI, so any change under that URI triggers another reload. onPause undoes this: it cancels the
 * load, saves the selection into selectedFolderId, unregisters the observer and drops the cache.
 * The sort order is kept in default SharedPreferences under Sorting_folder_list and is changed
 * through a single-choice dialog.
 */
package app.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.adapter.SelectableListAdapter;
import app.notes2.ActivityLauncher;
import app.notes2.FolderQuery;
import contract.FolderUris;
import contract.NoteUris;
import com.beldetor.library.CursorCache;
import com.beldetor.library.FontHelper;
import com.beldetor.qnotelistfree.FolderDrawerActivity;
import com.beldetor.qnotelistfree.R;

import java.util.List;

public class FolderListFragment extends BaseListFragment implements FolderQuery.FolderListListener {

	
	/**
	 * Set in onAttach and cleared in onDetach; every notify helper checks it for null before
	 * calling.
	 */
	private FolderListCallbacks callbacks = null;
	/**
	 * Created in onResume and cleared and nulled in onPause; it is also handed to deleteFolder
	 * from the context menu.
	 */
	private CursorCache helper = null;
	
	/**
	 * Rows from the last load. A non-null value also means folderObserver is registered, which is
	 * why restartFolderQuery and onPause test it before unregistering.
	 */
	private List folders = null;
	private FolderAdapter adapter = null;
	
	/**
	 * 1 sorts by title and 2 by item count; any other value reaches the default branch of
	 * getSortOrder.
	 */
	private int sortOrder = 1;
	/**
	 * Holds the dialog choice until OK copies it into sortOrder; a cancelled choice is dropped.
	 */
	private int pendingSortOrder = 1;
	
	private boolean rememberSelection = false;
	private boolean dualPane = false;
	/**
	 * Folder to reselect after the next load, or -1 for none. It comes from saved state, the
	 * "folder" argument, or the adapter in onPause and the observer.
	 */
	private long selectedFolderId = -1;
	
	/**
	 * True when the arguments carry searchkeywords; both values go into every folder query.
	 */
	private boolean searchMode = false;
	private String searchKeywords = "";

	
	private boolean showAddMenu = true;

	/**
	 * The running load, nulled when it is cancelled or when its results arrive.
	 */
	private AsyncTask loadTask = null;
	
	/**
	 * Implemented by the host activity; onAttach rejects any activity that does not implement it.
	 */
	public interface FolderListCallbacks {
		void onFolderSelected2(long folderId);
		void onFolderListRefreshed();
		void setEmptyState(boolean isEmpty);
		void onFolderListLayoutInflated(View view);
		void onHeaderClicked();
	}

	private void notifyEmptyState(boolean isEmpty) {
		if(callbacks != null)
			callbacks.setEmptyState(isEmpty);
	}
	
	private void notifyFolderSelected(long folderId) {
		if(callbacks != null)
			callbacks.onFolderSelected2(folderId);
	}
	
	private void notifyFoldersChanged() {
		updateSortLabel();
		
		if(callbacks != null)
			callbacks.onFolderListRefreshed();
	}
	
	/**
	 * Unregistering first keeps the observer paired with its single registration in
	 * onFoldersLoaded. Cancelling any unfinished task means the newest task is the one left to
	 * deliver results.
	 */
	private void restartFolderQuery() {
		if(getActivity() == null)
			return;
			
		if(folders != null) 
			getActivity().getContentResolver().unregisterContentObserver(folderObserver);
		
		// helper is null between onPause and onResume, so no query starts while the fragment is stopped.
		if(helper == null)
			return;

		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = startQuery();	
	}

	/**
	 * Maps the stored order to an ORDER BY clause. For example, 2 gives "item_count DESC, title
	 * ASC", so folders with equal counts fall back to alphabetical order.
	 */
	public static String getSortOrder(int order) {
        switch(order) {
            case 1:
                return "title ASC";
            case 2:
                return "item_count DESC, title ASC";
            default:
                return "notes.planned_date DESC";
        }
	}
	
	/**
	 * In dual pane the label lives in the activity layout rather than this fragment's view. Values
	 * other than 1 and 2 leave the text unchanged.
	 */
	private void updateSortLabel() {
		TextView txtSortLabel = null;
		if(dualPane)
			txtSortLabel = (TextView)getActivity().findViewById(R.id.textSort);
		else
			txtSortLabel = (TextView)getView().findViewById(R.id.textSort);
		
		if(txtSortLabel == null)
			return;
		
		switch(sortOrder) {
		case 1: txtSortLabel.setText(getString(R.string.sort_name_asc)); break;
		case 2: txtSortLabel.setText(getString(R.string.sort_number_of_items)); break;				
		}		
	}
	
	private void showSortDialog() {
		final CharSequence[] options = {
				getString(R.string.sort_name_asc),
				getString(R.string.sort_number_of_items)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.sort_by));
		// Reset from the committed order each time, so a choice left from an earlier cancelled
		// dialog is not applied.
		pendingSortOrder = sortOrder;
		// The checked index is zero-based while sortOrder starts at 1, hence minus one here and
		// plus one in the listener; sortOrder 2 checks the second option.
		builder.setSingleChoiceItems(options, sortOrder-1, new DialogInterface.OnClickListener() {
			
			
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	pendingSortOrder = item+1;			
		    }
		});

		
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Requeries with the new order and persists it under the same key that onResume reads
				// back.
				sortOrder = pendingSortOrder;
				restartFolderQuery();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
				editor.putInt("Sorting_folder_list", sortOrder);
				editor.commit();
				dialog.dismiss();
				
				// Updates the label and tells the host at once; the reload itself completes later
				// in onFoldersLoaded.
				notifyFoldersChanged();
			}
		}) ;
		
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The layout id for the list items - override in subclasses if they need to use different layout
	 */
	protected int getItemLayoutId() {
		return R.layout.folder_list_item;
	}
	
	
	/**
	 * Subclasses may override this to change the query. The returned task is kept in loadTask so
	 * it can be cancelled, and results come back to onFoldersLoaded through this listener.
	 */
	protected AsyncTask startQuery() {
		return FolderQuery.startFolderListTask(getActivity(), false, true,true,
				FolderListFragment.getSortOrder(sortOrder), searchMode, searchKeywords, this);
	}

	/**
	 * Attached in onResume to textSort, either in the activity layout (dual pane) or in this
	 * fragment's view.
	 */
	final View.OnClickListener sortClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.textSort:
				showSortDialog();
				break;

			}
		}
	};
	
	
	/**
	 * Returns -1 before the first load has built an adapter.
	 */
	public long getSelectedFolderId() {
		if(adapter != null) 
			return adapter.getSelectedItemId();
		
		return -1;		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof FolderListCallbacks)) {
			throw new IllegalStateException("Activity must implement FolderListFragment callbacks.");
		}
		this.callbacks = (FolderListCallbacks) activity;
	}
	
	/**
	 * Starts an insert on the notes URI. The selected folder id is passed as the "folder" extra
	 * only when it is 0 or more, so -1 and other negative ids are left out; a selected id of 7
	 * gives extra 7.
	 */
	public void addFolder() {
		Intent intent = new Intent(Intent.ACTION_INSERT, NoteUris.CONTENT_URI);
		
		int activeFolder = -1;
		
		if(adapter != null) {
			long activeFolderId = Math.round(adapter.getSelectedItemId());
			activeFolder = (int)activeFolderId;
		}
		
		if(activeFolder > -1)
			intent.putExtra("folder", activeFolder);		
		startActivity(intent);
	}
	
	public void setShowAddMenu(boolean showAddMenu) {
		this.showAddMenu = showAddMenu;
	}

	/**
	 * Requires a finished load. Selects row 0 and returns its id, or returns -1 when the list is
	 * empty.
	 */
	public long selectFirstFolder() {
		if(adapter == null)
			throw new IllegalStateException("mAdapter null at call to selectFirstFolder");
		
		if(adapter.getCount() == 0)
			return -1;
		
		long folderId = ((FolderQuery.FolderItem)folders.get(0)).getId();
		adapter.setSelectedPosition(0);
		return folderId;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("FolderListFragment", "bad menuInfo", e);
			return false;
		}
		
		// Context menus raised on views other than this list go to super untouched.
		if(info.targetView.getParent() != getView().findViewById(android.R.id.list))
			return super.onContextItemSelected(item);
		
		// Rows with a negative id get no action here.
		if(info.id > -1) {
			
			FolderQuery.FolderItem f =
					adapter.findItemById(info.id);
			if(f == null)
				return false;
			
			
			Uri uri = ContentUris.withAppendedId(FolderUris.CONTENT_URI, 
						f.getId());

			switch (item.getItemId()) {
			case R.id.menu_delete:
				FolderQuery q1 = new FolderQuery(getActivity());
				q1.deleteFolder(uri, helper, false);
				return true;
			case R.id.menu_edit:
				ActivityLauncher.openEditFolder(getActivity(), f.getId());
				return true;
			}
		}
		else
			return false;
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Requires a finished load. Scans for the first row with the id: for ids [3, 8, 5] and
	 * folderId 8, it selects position 1 and returns 8. When no row matches, position -1 clears the
	 * selection and -1 is returned.
	 */
	public long selectFolder(long folderId) {
		if(folders == null)
			throw new IllegalStateException("fFolder null at call to selectFolder");
		
		if(adapter.getCount() == 0)
			return -1;
		
		int count = folders.size();
		long selectedFolderId = -1;
		int selectedFolderPosition = -1;
		int i = 0;
		
		while(selectedFolderPosition == -1 && i < count) {
			if(((FolderQuery.FolderItem)folders.get(i)).getId() == folderId) {
				selectedFolderId = folderId;
				selectedFolderPosition = i;			
			}
			i += 1;
		}
		adapter.setSelectedPosition(selectedFolderPosition);
		return selectedFolderId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Saved instance state takes priority over the "folder" argument, so a restored selection
		// wins over the initial one.
		if(savedInstanceState != null && savedInstanceState.containsKey("selectedfolder"))
			selectedFolderId = savedInstanceState.getLong("selectedfolder");
		else if(args != null && getArguments().containsKey("folder"))
			selectedFolderId = getArguments().getLong("folder");
		else
			selectedFolderId = -1;
		
		searchMode = (args != null && getArguments().containsKey("searchkeywords"));
		if(searchMode)
			searchKeywords = getArguments().getString("searchkeywords");
		setHasOptionsMenu(true);
	}
	
	public void setRememberSelection(boolean rememberSelection) {
		this.rememberSelection = rememberSelection;
	}
	
	public void setDualPane(boolean dualPane) {
		this.dualPane = dualPane; 
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuInflater inflater1 = inflater;
		inflater1.inflate(R.menu.folder_list_options, menu);
		// Hidden before any load and for an empty list; onFoldersLoaded invalidates the menu so
		// this runs again with the new list.
		if(folders == null || folders.size() == 0)
			menu.findItem(R.id.menu_add_conditional).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		// In dual pane the sort label belongs to the activity layout, so its click listener is
		// removed here.
		if(dualPane)
			getActivity().findViewById(R.id.textSort).setOnClickListener(null);
		super.onDetach();		
		callbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item == null)
			return super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		
		case R.id.menu_add_conditional: 
			addFolder();
			return true;
		case R.id.menu_add: 
			Intent intent = new Intent(Intent.ACTION_INSERT, FolderUris.CONTENT_URI);
			startActivity(intent);
			return true;
		
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Results that arrive after the fragment is removing or detached are dropped. A fresh adapter
	 * is built on every load. The folder id saved before the reload is reselected only when
	 * rememberSelection is set; otherwise -1 is reported. The observer is registered last, pairing
	 * with the unregister in restartFolderQuery and onPause.
	 */
	@Override
	public void onFoldersLoaded(List folders) {

		loadTask = null;

		if(!isDetached() && getActivity() != null) {
			this.folders = folders;
			adapter = new FolderAdapter(getActivity(), getItemLayoutId(), -1, this.folders); 
			
			setListAdapter(adapter);
			
			// Captured before selectFolder, which returns -1 if the folder no longer appears in
			// the new list.
			long folderId = this.selectedFolderId;
			
			if(folderId != -1 && rememberSelection)	
				folderId = selectFolder(folderId);
			else 
				folderId = -1;
			notifyFolderSelected(folderId);

			// Invalidating the menu lets onCreateOptionsMenu recheck the list size for the
			// conditional add item.
			notifyEmptyState(this.folders.size() == 0);
			getActivity().invalidateOptionsMenu();
			
			getActivity().getContentResolver().registerContentObserver(FolderUris.CONTENT_URI,
					true, folderObserver);
		}
	}

	
	/**
	 * Its Handler is created on the thread that builds the fragment, and onChange runs there. It
	 * is registered with descendants, so changes to single folder URIs also fire it. The current
	 * selection is saved before reloading so the reload can restore it.
	 */
	ContentObserver folderObserver =
			new ContentObserver(new Handler())
	{
		@Override
		public void onChange(boolean selfChange) {
			if(adapter != null && rememberSelection)
				selectedFolderId = adapter.getSelectedItemId();
				
			restartFolderQuery();
			super.onChange(selfChange);
		}
		
	};

	/**
	 * Adds icon choice, selection highlight and the font preference to each row drawn by
	 * SelectableListAdapter.
	 */
	private class FolderAdapter extends SelectableListAdapter
	{

        public FolderAdapter(Context context, int layoutResourceId, int textViewResourceId, List folders) {
            super(context, layoutResourceId, textViewResourceId, folders);
		}

		@Override
		protected LayoutInflater createInflater() {
            return getActivity().getLayoutInflater();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Rows of view types 1, 2 and 3 keep the base rendering; only other rows get icon and
			// highlight styling.
			if(getItemViewType(position) != 1 &&
					getItemViewType(position) != 2 &&
					getItemViewType(position) != 3) {
			
				ImageView img =
					(ImageView)view.findViewById(R.id.imgIcon);
				
				TextView txt = (TextView)view.findViewById(R.id.txtTitle);
				
				FolderQuery.FolderItem item = (FolderQuery.FolderItem)getItem(position);
				int icon = item.getIcon();
				
				
				//large icon when the slide-out layout is present, except for the selected row
				View slideout = getActivity().findViewById(R.id.SlideOutLayout);
				if(slideout != null && position != selectedPosition) {
					int iconR = FolderQuery.getFolderIconLarge(icon);
					img.setImageResource(iconR);
				}
				else {
					int iconR = FolderQuery.getFolderIcon(icon);			
					img.setImageResource(iconR);
				}
				
				// The selected row is highlighted. Other rows are reset only when
				// rememberSelection is set, which clears a highlight that a recycled view may
				// still carry.
				if(position == selectedPosition) {
					View imgBackground = view.findViewById(R.id.imgSelectedBackground);
					imgBackground.setBackgroundResource(R.color.selector);
					txt.setTextColor(getResources().getColor(R.color.txt_color_light));
				}
				else if(rememberSelection) {
					View imgBackground = view.findViewById(R.id.imgSelectedBackground);
					imgBackground.setBackgroundDrawable(null);
					txt.setTextColor(getResources().getColor(R.color.txt_color));
				}
			}

			// Read for every row; when the preference is unset, "light" is used.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			boolean isLightFont = prefs.getString("preference_default_font","light").equals("light");
			FontHelper.applyTypeface(getActivity(), view, isLightFont);
						
			return view;			
		}		
		
		
	}

	@Override
	protected View onCreateListView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host receives the inflated layout before the list is attached.
		View result = inflater.inflate(R.layout.folder_list, container, false);
		if(callbacks != null)
			callbacks.onFolderListLayoutInflated(result);
		return result;
	}
	
	/**
	 * Reloads the sort order from preferences on each resume. It also recreates the cache and
	 * starts the query that onPause cancelled.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = 
		PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults to 1 (title ascending) when no order has been saved.
		sortOrder = prefs.getInt("Sorting_folder_list", 1);
		updateSortLabel();
		// Registers this fragment so long-presses on list rows reach onCreateContextMenu.
		getView().findViewById(android.R.id.list).setOnCreateContextMenuListener(this);
		if(helper == null)
			helper = new CursorCache(getActivity());
		restartFolderQuery();
		
		// In dual pane, two panels in this view are hidden and the sort label in the activity
		// layout gets the listener.
		if(dualPane) {
            getActivity().findViewById(R.id.textSort).setOnClickListener(sortClickListener);
			getView()
			.findViewById(R.id.btnGetMoreFolders)
			.setVisibility(View.GONE);

			getView()
			.findViewById(R.id.reviewMainActionPanel)
			.setVisibility(View.GONE);
		}
		else {
			View text = getView().findViewById(R.id.textSort);
			if(text != null)
				text.setOnClickListener(sortClickListener);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a real selection is stored; otherwise onCreate falls back to the "folder" argument.
		if(rememberSelection && adapter != null && adapter.getSelectedItemId() != -1)
			outState.putLong("selectedfolder", adapter.getSelectedItemId());
	}

	/**
	 * Mirrors onResume: cancels loading, keeps the selection for the next load, unregisters the
	 * observer, and clears the cache. Setting folders to null marks the observer as unregistered.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if(adapter != null && rememberSelection) 
			selectedFolderId = adapter.getSelectedItemId();
		
		if(folders != null) {
			getActivity().getContentResolver().unregisterContentObserver(folderObserver);
			folders = null;
		}

		if(helper != null) {
			helper.clear();
			helper = null;
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		DrawerLayout drawer = null;
		if(getActivity() != null) 
			drawer = ((FolderDrawerActivity)getActivity()).getDrawerLayout();
		
		boolean drawerOpen = false;
		if(drawer != null)
			drawerOpen = drawer.isDrawerOpen(Gravity.START);
		
		// A selected id of -2 hides the unpinned group whatever the drawer state; otherwise the
		// group shows only while the drawer is closed.
		if(rememberSelection && getSelectedFolderId() == -2) {
			menu.setGroupVisible(R.id.group_unpinned, false);
		}
		else {
			menu.setGroupVisible(R.id.group_unpinned, !drawerOpen);
		}

		// setShowAddMenu(false) hides the conditional add item even when folders exist.
		if(!showAddMenu)
			menu.findItem(R.id.menu_add_conditional).setVisible(false);
		
		super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu,
				View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		if(menuInfo == null)
			return;
		AdapterView.AdapterContextMenuInfo info;
		try {
			 info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch(ClassCastException e) {
			Log.e("FolderListFragment", "bad menuInfo", e);
			return;
		}

		// Rows that are not found, or that are actions, get no menu; folder rows get the
		// delete/edit menu titled with the folder name.
		if(info.id > -1) {
			FolderQuery.FolderItem selected = adapter.findItemById(info.id);
			if(selected == null)
				return;
			if(selected.isAction())
				return;
			
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.folder_options_menu, menu);
			menu.setHeaderTitle(selected.getTitle());
		}
	}
	
	/**
	 * Callback method to be invoked when an item in this ListView has been clicked.
	 *
	 * @param l        The ListView where the click happened
	 * @param v        The view that was clicked within the ListView
	 * @param position The position of the view in the list
	 * @param id       The row id of the item that was clicked
	 */
	@Override
	public void onListItemClick(View l, View v, int position, long id) {
		// The selection changes only when rememberSelection is set. A pinned row then reports a
		// header click instead of a folder selection.
		if(rememberSelection)
		    adapter.setSelectedPosition(position);

		if(callbacks != null) {
			if (((FolderQuery.FolderItem)adapter.getItem(position)).isPinned())
				callbacks.onHeaderClicked();
			else
				callbacks.onFolderSelected2(id);
		}
	}
}
