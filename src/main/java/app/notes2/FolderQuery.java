/*
 * Reads folders and note counts from content providers and turns them into FolderItem lists for
 * list screens; it also maps icon codes and deletes folders. getFolders runs up to four queries in
 * sequence, and each one feeds rows through appendFolders into a single list, so list order
 * follows query order. getRecentFolders first collects recently edited folder ids from notes, then
 * loads those folders. FolderListTask and RecentFolderTask run these loads on the shared thread
 * pool and hand the list to a listener on the UI thread. Query methods lock on the instance, but
 * each task builds its own FolderQuery, so concurrent tasks do not wait on one another.
 */
package app.notes2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import contract.FolderUris;
import contract.NoteCount;
import contract.NoteUris;

import com.beldetor.qnotelistfree.R;

import com.beldetor.library.CursorCache;

import java.util.ArrayList;
import java.util.List;

public class FolderQuery {

	/**
	 * Used for string resources, and in deleteFolder for the dialog and the cast to Activity; the
	 * query methods use their own context argument instead.
	 */
	Context context;

	public FolderQuery(Context context) {
		this.context = context;
	}

	/**
	 * deleteFolder reads column 1 of this projection as the folder's note count.
	 */
	private static final String[] COUNT_PROJECTION = new String[] {
		"_id", "item_count"
	};

	private static String[] COUNT_ONLY_PROJECTION = new String[] {
		"item_count"
	};

	private static final String[] FOLDER_PROJECTION = new String[] {
		"_id", "title", "item_count", "icon"
	};

	/**
	 * Selects each folder id only once across notes, so queryRecentNotes yields one row per
	 * folder.
	 */
	private static String[] DISTINCT_FOLDER_PROJECTION = new String[] {
		"DISTINCT(notes.folder) AS folder"
	};

	/**
	 * Class to store folder info
	 */
	public static class FolderItem {
		/**
		 * These defaults describe a blank entry. Header rows added by appendFolders and getFolders
		 * keep the empty title and id -1 and set only the header flag.
		 */
		private String title = "";
		private int icon = 0;
		private boolean selected = false;
		private boolean header = false;
		private boolean action = false;
		private boolean pinned = false;
		private long id = -1;
		private int itemCount = 0;

		public int getIcon() {
			return icon;
		}

		public long getId() {
			return id;
		}

		public int getItemCount() {
			return itemCount;
		}

		public String getTitle() {
			return title;
		}

		public boolean isSelected() {
			return selected;
		}

		public boolean isPinned() {
			return pinned;
		}

		public boolean isHeader() {
			return header;
		}

		public boolean isAction() {
			return action;
		}

		public void setIcon(int icon) {
			this.icon = icon;
		}

		public void setId(long id) {
			this.id = id;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public void setPinned(boolean pinned) {
			this.pinned = pinned;
		}

		public void setHeader(boolean header) {
			this.header = header;
		}

		public void setAction(boolean action) {
			this.action = action;
		}

		public void setItemCount(int itemCount) {
			this.itemCount = itemCount;
		}

		public void setTitle2(String title) {
			this.title = title;
		}
	}

	/**
	 * Appends one FolderItem per cursor row, in cursor order, and returns whether it inserted a
	 * header. With hideEmpty set, rows whose item_count is 0 or less are skipped. With addHeader
	 * set, a single header goes in just before the first kept row, so a cursor whose rows are all
	 * skipped adds neither rows nor a header. A null cursor adds nothing and returns false.
	 */
	private boolean appendFolders(List folderList, Cursor cursor, boolean hideEmpty,
			boolean addHeader) {
		synchronized (this) {
			boolean headerAdded = false;
			if (cursor == null) {
				return false;
			}
			int titleIdx = cursor.getColumnIndex("title");
			int idIdx = cursor.getColumnIndex("_id");
			int iconIdx = cursor.getColumnIndex("icon");
			int itemCountIdx = cursor.getColumnIndex("item_count");

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				if ((!hideEmpty) || (hideEmpty && cursor.getInt(itemCountIdx) > 0)) {

					if (addHeader && !headerAdded) {
						FolderItem folderHeader = new FolderItem();
						folderHeader.setHeader(true);
						folderList.add(folderHeader);
						headerAdded = true;
					}

					FolderItem item = new FolderItem();
					item.setTitle2(cursor.getString(titleIdx));
					item.setId(cursor.getLong(idIdx));
					item.setIcon(cursor.getInt(iconIdx));
					item.setItemCount(cursor.getInt(itemCountIdx));
					folderList.add(item);
				}

			}

			return headerAdded;
		}
	}

	/**
	 * Maps a stored icon code to a small drawable. Codes -4 to -1 give the pin, search, folder and
	 * all drawables, and 0 to 14 give the other ic_cust drawables; any other code returns 0.
	 * getFolders gives its all-notes entry code -1 and its search entry code -3.
	 */
	public static int getFolderIcon(int iconID) {
		switch (iconID) {
			case -4:
				return R.drawable.ic_cust_pin;

			case -3:
				return R.drawable.ic_cust_search;

			case -2:
				return R.drawable.ic_cust_folder;

			case -1:
				return R.drawable.ic_cust_all;

			case 0:
				return R.drawable.ic_cust_notes;

			case 1:
				return R.drawable.ic_cust_books;

			case 2:
				return R.drawable.ic_cust_camera;

			case 3:
				return R.drawable.ic_cust_case;

			case 4:
				return R.drawable.ic_cust_coffee;

			case 5:
				return R.drawable.ic_cust_heart;

			case 6:
				return R.drawable.ic_cust_car;

			case 7:
				return R.drawable.ic_cust_music;

			case 8:
				return R.drawable.ic_cust_settings;

			case 9:
				return R.drawable.ic_cust_wallet;

			case 10:
				return R.drawable.ic_cust_coins;

			case 11:
				return R.drawable.ic_cust_mail;

			case 12:
				return R.drawable.ic_cust_calendar;

			case 13:
				return R.drawable.ic_cust_attach;

			case 14:
				return R.drawable.ic_cust_person;
		}
		return 0;
	}

	/**
	 * Uses the same code table as getFolderIcon but returns the _big variant of each drawable, so
	 * both switches must change together when a code is added.
	 */
	public static int getFolderIconLarge(int iconID) {
		switch (iconID) {
			case -4:
				return R.drawable.ic_cust_pin_big;

			case -3:
				return R.drawable.ic_cust_search_big;

			case -2:
				return R.drawable.ic_cust_folder_big;

			case -1:
				return R.drawable.ic_cust_all_big;

			case 0:
				return R.drawable.ic_cust_notes_big;

			case 1:
				return R.drawable.ic_cust_books_big;

			case 2:
				return R.drawable.ic_cust_camera_big;

			case 3:
				return R.drawable.ic_cust_case_big;

			case 4:
				return R.drawable.ic_cust_coffee_big;

			case 5:
				return R.drawable.ic_cust_heart_big;

			case 6:
				return R.drawable.ic_cust_car_big;

			case 7:
				return R.drawable.ic_cust_music_big;

			case 8:
				return R.drawable.ic_cust_settings_big;

			case 9:
				return R.drawable.ic_cust_wallet_big;

			case 10:
				return R.drawable.ic_cust_coins_big;

			case 11:
				return R.drawable.ic_cust_mail_big;

			case 12:
				return R.drawable.ic_cust_calendar_big;

			case 13:
				return R.drawable.ic_cust_attach_big;

			case 14:
				return R.drawable.ic_cust_person_big;
		}
		return 0;
	}
	
	
	/**
	 * Starts the load at once on the shared thread pool, so several tasks can run in parallel. The
	 * empty String array becomes doInBackground's params. Cancelling the returned task suppresses
	 * delivery.
	 */
	public static FolderListTask startFolderListTask(Context context, boolean includeAllNotes,
			boolean hideEmpty, boolean includeHeaders, String sortOrder, boolean includeSearch,
			String searchText, FolderListListener listener) {

	    FolderListTask task = new FolderListTask(context, includeAllNotes, hideEmpty,
	        includeHeaders, sortOrder, includeSearch, searchText, listener);
	    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	    return task;
	}

	public static RecentFolderTask startRecentFolderTask(Context context,
			FolderListListener listener) {
	    RecentFolderTask task = new RecentFolderTask(context, listener);
	    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	    return task;
	}
	
    /**
     * Listener notified when a folder list has been loaded
     */
    public interface FolderListListener {
        public void onFoldersLoaded(List newFolders);
    }

    // Note: we do not retain a fragment reference with this class
    public static class FolderListTask extends AsyncTask {
        private final String tag = "GetAffiliatesAppsAsyncTask";

        private final FolderListListener listener;
	    /**
	     * Held strongly for the whole load, so the context stays reachable until the task
	     * finishes.
	     */
	    Context context;
	    boolean includeAllNotes;
	    boolean hideEmpty;
	    boolean includeHeaders;
	    String sortOrder;
	    boolean includeSearch;
	    String searchText;

        
		public FolderListTask(Context context, boolean includeAllNotes, boolean hideEmpty,
				boolean includeHeaders, String sortOrder, boolean includeSearch, String searchText,
				FolderListListener listener) {
		    this.context = context;
		    this.listener = listener;
		    
		    this.includeAllNotes = includeAllNotes;
		    this.hideEmpty = hideEmpty;
		    this.includeHeaders = includeHeaders;
		    this.sortOrder = sortOrder;
		    this.includeSearch = includeSearch;
		    this.searchText = searchText;
		    
	    }

        @Override
        protected void onPreExecute() {
        }

        protected List loadFolders(String... ignore) {
    		FolderQuery folderQuery = new FolderQuery(context);
    		List newFolders = folderQuery.getFolders(context, includeAllNotes, hideEmpty, includeHeaders, sortOrder, includeSearch, searchText);
    		
    		return newFolders;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread. The cast works because the start methods pass a String
            // array.
            return loadFolders((String[]) params);
        }

        protected void deliverFolders(List result) {
            // onPostExecute runs on the UI thread, and a cancelled task or a null listener drops
            // the result silently.
            if (!isCancelled() && listener != null) {
                listener.onFoldersLoaded(result);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
        	deliverFolders((List) o);
        }
    }

	/**
	 * Builds the list in a fixed order. First come folders with isarchive 0, never hidden and
	 * never under a header. Next come folders with isarchive 1, filtered by hideEmpty and placed
	 * under a header when includeHeaders is set. The all-notes and search entries are added last
	 * if requested. Both folder queries leave out rows flagged as permanently sync-deleted and use
	 * the caller's sortOrder.
	 */
	public List getFolders(Context context, boolean includeAllNotes, boolean hideEmpty,
			boolean includeHeaders, String sortOrder, boolean includeSearch, String searchText) {
		synchronized (this) {
			ContentResolver cr = context.getContentResolver();
			// Create a List of currently available folders
			List folderList = new ArrayList();

			Cursor cursor = null;

			try {
				cursor = cr.query(FolderUris.CONTENT_URI, FOLDER_PROJECTION,
						"isarchive = 0 AND ((sync_deleted_permanently is null) OR (sync_deleted_permanently = 0))",
						null, sortOrder);
				appendFolders(folderList, cursor, false, false);

			} finally {
				if (cursor != null) {
					cursor.close();
				}

			}

			// Records whether a header is already in the list, so the later entries insert one
			// only when none exists yet.
			boolean highlightedItems = false;

			try {
				cursor = cr.query(FolderUris.CONTENT_URI, FOLDER_PROJECTION,
						"isarchive = 1 AND ((sync_deleted_permanently is null) OR (sync_deleted_permanently = 0))",
						null, sortOrder);
				highlightedItems = appendFolders(folderList, cursor, hideEmpty, includeHeaders);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Example with includeHeaders set: if every isarchive 1 folder was empty and hidden,
			// no header went in there, so the all-notes entry inserts the header before its own
			// row.
			if (includeAllNotes) {

				// Add the entry for all notes
				cursor = cr.query(
						ContentUris.withAppendedId(NoteCount.CONTENT_URI, 1),
						COUNT_ONLY_PROJECTION, null, null, null);
				// The count is the first column of the NoteCount row with id 1. A null or empty
				// cursor leaves it at 0, and hideEmpty then drops the entry; without hideEmpty a
				// zero count still gets an entry only if the cursor had a row.
				int itemCount = 0;
				try {
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						itemCount = cursor.getInt(0);
						if (!(hideEmpty && itemCount == 0)) {
							if (includeHeaders && !highlightedItems) {
								FolderItem folderHeader = new FolderItem();
								folderHeader.setHeader(true);
								folderList.add(folderHeader);
								highlightedItems = true;
							}

							FolderItem item = new FolderItem();
							item.setTitle2(this.context.getString(R.string.all_notes));
							item.setAction(true);
							// Negative ids mark entries that are not folder rows: -2 for all notes
							// and -4 for search. Icon codes -1 and -3 select their drawables in
							// getFolderIcon.
							item.setId(-2);
							item.setIcon(-1);
							item.setItemCount(itemCount);
							folderList.add(item);
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				// Only reached when includeAllNotes is true. The search entry is added even when
				// zero notes match, since hideEmpty is not checked here, but a null or empty
				// cursor adds none.
				if (includeSearch) {
					if (includeHeaders && !highlightedItems) {
						FolderItem folderHeader = new FolderItem();
						folderHeader.setHeader(true);
						folderList.add(folderHeader);
					}

					// searchText is bound to both placeholders wrapped in %, so it matches a title
					// or text containing it anywhere; any % or _ inside it also acts as a LIKE
					// wildcard.
					cursor = cr.query(
							NoteCount.CONTENT_URI,
							COUNT_ONLY_PROJECTION,
							"(notes.title LIKE ? OR notes.textcontent LIKE ?) AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))",
							new String[] {
									"%" + searchText + "%", "%" + searchText + "%"
							}, null);

					try {
						if (cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							itemCount = cursor.getInt(0);
							FolderItem item = new FolderItem();
							item.setTitle2(this.context.getString(R.string.search));
							item.setAction(true);
							item.setId(-4);
							item.setIcon(-3);
							item.setItemCount(itemCount);
							folderList.add(item);
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
			return folderList;
		}
	}

	/**
	 * Runs the same all-notes count query as getFolders and returns 0 when the cursor is null or
	 * empty.
	 */
	public int getTotalCount(Context context) {
		synchronized (this) {
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(
					ContentUris.withAppendedId(NoteCount.CONTENT_URI, 1),
					COUNT_ONLY_PROJECTION, null, null, null);
			int itemCount = 0;
			try {
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					itemCount = cursor.getInt(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return itemCount;
		}
	}

    /**
     * Counts notes by priority band: mode 1 counts priority 5 or 6, mode 2 counts priority 7 or 8,
     * and any other mode counts everything above 4. Every band is also limited to notes with
     * progress 0 that are not deleted, not auto-saved, not permanently sync-deleted and sit in
     * folders with isarchive 0. Example: with mode 2, notes of priority 5, 7 and 8 give a count of
     * 2.
     */
    public int getPriorityCount(Context context, int mode) {
    	synchronized (this) {
			ContentResolver cr = context.getContentResolver();
			String priority = "";
			if (mode == 1) {
				priority = "((notes.priority = 5) OR (notes.priority = 6))";
			} else if (mode == 2) {
				priority = "((notes.priority = 7) OR (notes.priority = 8))";
			} else {
				priority = "notes.priority > 4";
			}
			Cursor cursor = cr.query(NoteCount.CONTENT_URI, COUNT_ONLY_PROJECTION,
					priority
							+ " AND notes.progress = 0 AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0)) AND folders.isarchive = 0"
					, null, null);
			int itemCount = 0;
			try {
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						itemCount = cursor.getInt(0);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return itemCount;
    	}
    }

	/**
	 * Follows the same lifecycle as FolderListTask but loads getRecentFolders, and it also holds a
	 * strong context reference.
	 */
	public static class RecentFolderTask extends AsyncTask {
        private final FolderListListener listener;
	    Context context;

	    public RecentFolderTask(Context context, FolderListListener listener) {
		    this.context = context;
		    this.listener = listener;
	    }

        @Override
        protected void onPreExecute() {
        }

        protected List loadRecentFolders(String... ignore) {
    		FolderQuery folderQuery = new FolderQuery(context);
    		List newFolders = folderQuery.getRecentFolders(context);

    		return newFolders;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadRecentFolders((String[]) params);
        }

        protected void deliverFolders(List result) {
            if (!isCancelled() && listener != null) {
                listener.onFoldersLoaded(result);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
        	deliverFolders((List) o);
        }

	}
	
	/**
	 * Lists up to four folders that hold the most recently edited notes, ordered by each folder's
	 * last_note_edited_date. It adds a pinned placeholder when five distinct folders came back.
	 * Example: ids 7, 3, 9, 2, 5 give the clause "_id = 7 OR _id = 3 OR _id = 9 OR _id = 2" and
	 * then the placeholder, while three ids give three folders and no placeholder.
	 */
	public List getRecentFolders(Context context) {
    	synchronized (this) {
			ContentResolver cr = context.getContentResolver();
			
			List folderList = new ArrayList();
			List<Integer> results = new ArrayList<Integer>();
			
			Cursor c = queryRecentNotes(context, 5);
			
			try {
				if (c != null && c.moveToFirst()) {
					while (!c.isAfterLast()) {
						// Column 0 holds the folder id from the DISTINCT projection.
						results.add(c.getInt(0));
						c.moveToNext();
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		
	
			
			if (results.size() > 0) {
				// Select at most four of the recently used folders
				StringBuilder whereClause = new StringBuilder();
				// Stops after four ids even though up to five are fetched; the fifth is used only
				// to decide on the placeholder below.
				for (int i = 0; i < 4; i++) {
					if (i < results.size()) {
						if (i > 0) {
							whereClause.append(" OR ");
						}

						whereClause.append("_id = "
								+ results.get(i));
					} else {
						break;
					}
				}

				Cursor cursor = cr.query(FolderUris.CONTENT_URI, FOLDER_PROJECTION,
						whereClause.toString(), null,
						"last_note_edited_date DESC");

				if (cursor != null) {
					try {
	
						if (cursor.moveToFirst()) {
	
							appendFolders(folderList, cursor, false, false);
	
						}
					} finally {
						cursor.close();
					}
	
				}
	
				// Add an extra entry when the recent folder limit was reached
				if (results.size() >= 5) {
					// The placeholder keeps id -1 and is flagged as pinned rather than as a
					// header, with only its title set.
					FolderItem maxRecent = new FolderItem();
					maxRecent.setPinned(true);
					maxRecent.setTitle2(context.getString(R.string.max_recent_note_title));
					folderList.add(maxRecent);
				}
			}

			return folderList;
    	}
    }
	
	/**
	 * Returns an open cursor that the caller must close. The limit is appended to the sort string,
	 * giving "notes.note_edited_dated DESC LIMIT 5" for a limit of 5, so it depends on the
	 * provider putting the sort order at the end of its SQL. A limit of 0 or less appends nothing.
	 */
	private Cursor queryRecentNotes(Context context, int limit) {
		synchronized (this) {
			ContentResolver cr = context.getContentResolver();

			String limitString = "";
			if (limit > 0) {
				limitString = " LIMIT " + limit;

			}
			
			String sort = "notes.note_edited_dated"
					+ " DESC" + limitString;  // Sort by last item modified

			Cursor cursor = cr.query(
					NoteUris.CONTENT_URI,
					DISTINCT_FOLDER_PROJECTION, // "DISTINCT" filter to eliminate double entries
					"notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))",
					null, sort);

			return cursor;
		}
	}

	/**
	 * Deletes a folder and asks first if it holds notes. The count query must return exactly one
	 * row, or nothing happens. A non-zero item_count shows a yes/no dialog and deletion waits for
	 * yes; a zero count deletes at once. With finishActivity set, the stored context must be an
	 * Activity, because it is cast in order to finish it.
	 */
	public void deleteFolder(Uri selectedFolder, CursorCache cursorCache, boolean finishActivity) {
		Cursor cursor = cursorCache.getManagedQuery("CheckFolderCount", selectedFolder, COUNT_PROJECTION,
				null, null, null);
		try {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				final Uri uri = selectedFolder;
				if (cursor.getInt(1) != 0) {
					new AlertDialog.Builder(context)
							.setTitle(R.string.delete_folder)
							.setMessage(
									R.string.dialog_folder_contains_notes_msg)
							.setPositiveButton(R.string.label_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Runs later on the UI thread, after deleteFolder has
											// returned and closed its cursor, so it uses only the
											// captured uri.
											context.getContentResolver()
													.delete(uri,
															null, null);
											dialog.dismiss();
											if (finishActivity) {
												((Activity) context).finish();
											}
										}
									})
							.setNegativeButton(R.string.label_no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create().show();
				} else {
					context.getContentResolver().delete(selectedFolder,
							null, null);
					if (finishActivity) {
						((Activity) context).finish();
					}
				}
			}
		} finally {
			cursor.close();
		}
	}
}
