/*
 * Builds the navigation menu as a flat list of MenuItem2 rows off the UI thread and hands it to a
 * MenuListener. startMenuLoadTask runs a MenuLoadTask on the shared thread pool. Its background
 * step creates a MenuBuilder, which reads note counts and the folder list through FolderQuery and
 * places fixed entries around one row per folder. The numeric id given to each MenuItem2 selects
 * its icon in getImageRes and, for id 13 folder rows, how its badge is read.
 */
package app.notes2;

import app.list.ListItem;
import app.notes.FolderListFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.beldetor.qnotelistfree.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle building the menu items
 */
public class MenuBuilder {

    /**
     * Row order sets the displayed menu: view entries, a blank header, one id-13 row per folder,
     * the archived entry, a second blank header, then app entries created with nonItem true. A
     * null context returns null, and the listener then receives null.
     */
    private synchronized List buildMenuItems(Context context, ProState sortParams) {
    	if (context == null) {
    		return null;
    	}
		FolderQuery folderQuery = new FolderQuery(context);
		int totalCount = folderQuery.getTotalCount(context);
		int count1 = folderQuery.getPriorityCount(context, 1);
		int count2 = folderQuery.getPriorityCount(context, 2);
		
		List menuItems = new ArrayList();
		menuItems.add(new MenuItem2(context.getString(R.string.today), 1, false));
		menuItems.add(new MenuItem2(context.getString(R.string.habitual), 3, false));
		ListItem priorityItem = new MenuItem2(context.getString(R.string.label_priority), 4, false);
		// The priority row carries two counts: priority 5 or 6 as the badge, and priority 7 or 8
		// through setTrailingIcon.
		priorityItem.setBadgeCount(count1);
		priorityItem.setTrailingIcon(count2);
		menuItems.add(priorityItem);
		menuItems.add(new MenuItem2(context.getString(R.string.tagged), 6, false));
		ListItem allItem = new MenuItem2(context.getString(R.string.all_notes), 7, false);
		allItem.setBadgeCount(totalCount);
		menuItems.add(allItem);
		menuItems.add(new MenuItem2(true));  // Blank header
		

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Folders are sorted by the same stored sorting mode as the folder list screen, which
		// defaults to mode 1.
		int folderListSortingMode = prefs.getInt("Sorting_folder_list", 1);
		String sort = FolderListFragment.getSortOrder(folderListSortingMode);
		// With no all-notes, search or header entries and no hiding, this returns every folder
		// with isarchive 0 and then every folder with isarchive 1 as plain rows.
		List folderList = folderQuery.getFolders(context, false, false, false, sort, false, "");
		for (int i = 0; i < folderList.size(); i++) {
			FolderQuery.FolderItem folderItem = (FolderQuery.FolderItem) folderList.get(i);
			// Each folder row keeps the folder's database id as id2 and its note count, and its
			// icon code is converted to a small drawable here.
			MenuItem2 item = new MenuItem2(folderItem.getTitle(), 13, false, folderItem.getId(), folderItem.getItemCount(),
					FolderQuery.getFolderIcon(folderItem.getIcon()));
			menuItems.add(item);
		}

		menuItems.add(new MenuItem2(context.getString(R.string.archived_notes), 5, false));
		menuItems.add(new MenuItem2(true));  // Blank header
		
		menuItems.add(new MenuItem2(context.getString(R.string.menu_settings), 8, true));
		menuItems.add(new MenuItem2(context.getString(R.string.more_apps), 9, true));
		menuItems.add(new MenuItem2(context.getString(R.string.upgrade_title_all_pro), 10, true));
		menuItems.add(new MenuItem2(context.getString(R.string.support_rate), 12, true));
		menuItems.add(new MenuItem2(context.getString(R.string.about), 11, true));

		
		return menuItems;
    	
    }

	public static MenuLoadTask startMenuLoadTask(Context context, ProState sortParams,
			MenuListener listener) {
		MenuLoadTask task = new MenuLoadTask(context, sortParams, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		return task;
	}

    /**
     * Listener notified when the menu items have been loaded
     */
    public interface MenuListener {
        public void onMenuLoaded(List menuItems);
    }

    // Note: we do not retain a fragment reference with this class
    public static class MenuLoadTask extends AsyncTask {
        private final MenuListener listener;
	    /**
	     * A weak reference lets the context be collected while the task waits. If that happens
	     * before doInBackground runs, buildMenuItems gets null and the listener receives a null
	     * list.
	     */
	    private WeakReference contextRef;
	    private ProState sortParams;

        public MenuLoadTask(Context context, ProState sortParams, MenuListener listener) {
        	contextRef = new WeakReference(context);
		    this.listener = listener;
		    this.sortParams = sortParams;
	    }

        @Override
        protected void onPreExecute() {
        }

        protected List buildMenu(String... ignore) {
    		MenuBuilder menuBuilder = new MenuBuilder();
    		List menuItems = menuBuilder.buildMenuItems((Context) contextRef.get(), sortParams);
    		return menuItems;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return buildMenu((String[]) params);
        }

        protected void deliverMenu(List result) {
            // Runs on the UI thread, and results of cancelled tasks are dropped.
            if (!isCancelled() && listener != null) {
                listener.onMenuLoaded(result);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
        	deliverMenu((List) o);
        }
    }

    public static class MenuItem2 extends ListItem {

		public MenuItem2(String text, int id, boolean nonItem) {
			super(text, id, nonItem);
		}

	    public MenuItem2(boolean nonItem) {
	        super(nonItem);
	    }

		public MenuItem2(String text, int id, boolean nonItem, long id2,
				int itemCount, int iconRes) {
			super(text, id, nonItem, id2, itemCount, iconRes);
		}

		@Override
	    public int getBadgeCount(Context context) {
	    	// Folder rows (id 13) return getDepth() from ListItem instead of the base badge count.
	    	if (getId() == 13) {
	    		return getDepth();
	    	} else {
	    		return super.getBadgeCount(context);
	    	}
	    }

	    @Override
	    public int getImageRes() {
	    	// An image passed to the constructor, meaning any value other than -1, takes priority.
	    	// Otherwise the id picks a drawable, and ids with no branch here, such as 9, 10 and
	    	// 13, fall back to the base value.
	    	if (super.getImageRes() != -1) {
	    		// Use any specified image first
	    		return super.getImageRes();
	    	} else if (getId() == 1) {
                return R.drawable.menu_today;
            } else if (getId() == 3) {
                return R.drawable.menu_habitual;
            } else if (getId() == 4) {
                return R.drawable.menu_priority;
            } else if (getId() == 6) {
                return R.drawable.menu_tag;
            } else if (getId() == 7) {
                return R.drawable.ic_cust_all;
            } else if (getId() == 5) {
                return R.drawable.menu_arhive;
            } else if (getId() == 8) {
                return R.drawable.menu_settings;
            } else if (getId() == 11) {
                return R.drawable.menu_upgrade;
            } else if (getId() == 12) {
                return R.drawable.menu_help;
            } else {
    	    	return super.getImageRes();
	    	}
	    }
	    
    }
}
