/*
 * Creates and migrates the app's SQLite database of folders, notes, pictures and reminders, along
 * with views that count notes per folder, deleted notes and live notes. A fresh install goes
 * through onCreate, which builds the version 20 schema at once and seeds folders from two XML
 * resources. An existing database goes through onUpgrade, which runs every step whose threshold is
 * above the stored version, in ascending order, inside one transaction. The private helpers are
 * reached only from these two entry points, directly or through each other: they rebuild tables,
 * give rows random UUID strings, seed folders and fill note previews. Several helpers read columns
 * added by an earlier step, so their calls must keep their place in that sequence.
 */
package com.beldetor.qnotelistfree.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.beldetor.qnotelistfree.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NoteDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "qnotelistfree.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
	 * the old value when this is higher. Raising it needs both a new "oldVersion < N" block in
	 * onUpgrade and a matching change to onCreate, so fresh and upgraded databases end with the
	 * same schema.
	 */
	private static final int DATABASE_VERSION = 20;
	/**
	 * Maps the column names a query asks for to the SQL expressions selected for them. The queries
	 * below pass a null projection, so SQLiteQueryBuilder selects every value in the map. The maps
	 * are filled once in the static blocks and are shared by all instances.
	 */
	private static HashMap<String, String> folderProjection = new HashMap<>();
	/**
	 * Every value is qualified with "notes.", and every listed column must already exist when a
	 * query uses this map, or the SELECT fails.
	 */
	private static HashMap<String, String> noteProjection = new HashMap<>();
	/**
	 * Narrowed to the id and text so the preview pass reads only what it needs, including on
	 * databases that lack later columns.
	 */
	private static HashMap<String, String> notePreviewProjection = new HashMap<>();
	/**
	 * Used to read the seed XML resources and the default shared preferences.
	 */
	private final Context context;

	/**
	 * Package-private, so only code in this package can open the database through this helper.
	 */
	NoteDatabaseHelper(Context context) {
        
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;

	}
    
	static {
		folderProjection.put("_id", "_id");
		folderProjection.put("title", "title");
		folderProjection.put("icon", "icon");
		folderProjection.put("created_date", "folders.created_date");
		folderProjection.put("modified_date", "folders.modified_date");
	}
	
	static {
		noteProjection.put("_id", "notes._id");
		noteProjection.put("title", "notes.title");
		noteProjection.put("textcontent", "notes.textcontent");
		noteProjection.put("folder", "notes.folder");
		noteProjection.put("priority", "notes.priority");
		noteProjection.put("progress", "notes.progress");
		noteProjection.put("deleted", "notes.deleted");
		noteProjection.put("restore_folder_icon", "notes.restore_folder_icon");
		noteProjection.put("restore_folder_title", "notes.restore_folder_title");
		noteProjection.put("completed_date", "notes.completed_date");
		noteProjection.put("created_date", "notes.created_date");
		noteProjection.put("modified_date", "notes.modified_date");
		noteProjection.put("guid", "notes.guid");
	}
    
    static {
        notePreviewProjection.put("_id", "notes._id");
        notePreviewProjection.put("textcontent", "notes.textcontent");
    }
    
    /**
     * Runs only when upgrading from version 1. It replaces the categories table with folders and
     * the notes column category with folder, keeping every id. Notes with a null category are
     * deleted first, so every copied note points at a folder.
     */
    private void migrateCategoriesToFolders(SQLiteDatabase db) {

		// delete notes without a category
    	db.execSQL("DELETE FROM notes WHERE category is null");
    	
        // The old view refers to categories and notes, so it is dropped before either table is
        // changed or removed.
        db.execSQL("DROP VIEW view_categories_with_notes_count;");

        // copy categories table to folders table
        db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY,title TEXT,icon INTEGER,created_date INTEGER,modified_date INTEGER);");
        // Ids are copied as they are, so a category with _id 3 becomes folder 3, and notes that
        // had category 3 end up with folder 3 without any remapping.
        db.execSQL("INSERT INTO folders SELECT _id,title,icon,created_date,modified_date FROM categories;");

        // rename category column in notes table to folder
        db.execSQL("CREATE TEMP TABLE notestemp (_id INTEGER PRIMARY KEY,title TEXT NOT NULL,textcontent TEXT,folder INTEGER,priority INTEGER NOT NULL,progress INTEGER NOT NULL,completed_date INTEGER,created_date INTEGER,modified_date INTEGER);");

        // The category value lands in the temp table's folder column because the INSERT matches
        // columns by position, not by name.
        db.execSQL("INSERT INTO notestemp SELECT _id,title,textcontent,category,priority,progress,completed_date,created_date,modified_date FROM notes;");

        db.execSQL("DROP TABLE notes;");

        // Recreated from scratch so that notes gains the foreign key to folders, which the
        // temp-table copy cannot add to an existing table.
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY,title TEXT NOT NULL,textcontent TEXT,folder INTEGER,priority INTEGER NOT NULL,progress INTEGER NOT NULL,completed_date INTEGER,created_date INTEGER,modified_date INTEGER, FOREIGN KEY(folder) REFERENCES folders(_id));");

        db.execSQL("INSERT INTO notes SELECT _id,title,textcontent,folder,priority,progress,completed_date,created_date,modified_date FROM notestemp;");

        db.execSQL("DROP TABLE notestemp;");

        // Counts all notes per folder. Later steps drop and redefine this view whenever its
        // columns or filters change.
        db.execSQL("CREATE VIEW view_folders_with_notes_count AS SELECT folders._id as _id, folders.title as title, folders.icon as icon, folders.created_date as created_date, folders.modified_date as modified_date, (SELECT COUNT(notes._id) FROM notes WHERE notes.folder = folders._id ) AS item_count FROM folders");

        // Dropped last, after folders has been filled from it.
        db.execSQL("DROP TABLE categories;");
        
    }
	
	/**
	 * Version 4 step. It adds soft-delete, restore and guid columns, gives every existing row a
	 * UUID string, then rebuilds the folder count view and adds two count views that split notes
	 * on the deleted flag.
	 */
	private void addDeletedNoteSupport(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE notes ADD deleted INTEGER DEFAULT 0 NOT NULL");
		// New rows get 0 through the default. The assign calls below replace it with a real UUID
		// string on every row that exists at this point.
		db.execSQL("ALTER TABLE notes ADD guid TEXT DEFAULT 0 NOT NULL");
		db.execSQL("ALTER TABLE notes ADD restore_folder_title TEXT");
		db.execSQL("ALTER TABLE notes ADD restore_folder_icon INTEGER");
		db.execSQL("ALTER TABLE folders ADD guid DEFAULT 0 NOT NULL");
		
		// assign note and folder guids and update views
		assignFolderGuids(db);
		assignNoteGuids(db);
		
		// Views in SQLite cannot be altered, so each change drops the view and creates it again
		// with the new SELECT.
		db.execSQL("DROP VIEW view_folders_with_notes_count");
		
		// item_count now ignores soft-deleted notes, so a folder with 5 notes of which 2 have
		// deleted = 1 reports 3.
		db.execSQL("CREATE VIEW view_folders_with_notes_count AS SELECT folders._id as _id, folders.title as title, folders.icon as icon, folders.created_date as created_date, folders.modified_date as modified_date, folders.guid as guid, (SELECT COUNT(notes._id) FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 ) AS item_count FROM folders");
		
		db.execSQL("CREATE VIEW view_deleted_notes_count AS SELECT COUNT(notes._id) AS item_count FROM notes WHERE notes.deleted = 1");
		
		db.execSQL("CREATE VIEW view_total_notes_count AS SELECT COUNT(notes._id) AS item_count FROM notes WHERE notes.deleted = 0");
		
	}
	
	/**
	 * Walks every folder and sets guid to a fresh random UUID string, one UPDATE per row keyed by
	 * its _id. The sort order only decides the order of the updates; the result does not depend on
	 * it.
	 */
	private void assignFolderGuids(SQLiteDatabase db) {
		// assign guids to folders
    	// retrieve all folders
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("folders");
        qb.setProjectionMap(folderProjection);
        
        Cursor c = qb.query(
        		db,
        		null,
                null,
                null,
                null,
                null,
                "title ASC");
    	
        try {
	        // An empty table skips the loop, so nothing is updated. The cursor is closed in the
	        // finally block either way.
	        if(c.getCount() > 0) {
	        	ContentValues values = new ContentValues();
	        	int _idIndex = c.getColumnIndex("_id");
	        	c.moveToFirst();
	        	while(!c.isAfterLast()) {
	        		UUID guid = UUID.randomUUID(); // assign new guid
		        			
		        	values.clear();
					values.put("guid", guid.toString()); 
		        	// The ContentValues is cleared and refilled for each row, so only guid is
		        	// written and each row gets its own value.
		        	db.update("folders", values, "_id=" + c.getString(_idIndex), null);
		        		
					c.moveToNext();
	        	}
	        }
        } finally {
        	c.close();
        }
	}
	
	/**
	 * Same pass as for folders, applied to notes. It relies on every column in noteProjection
	 * existing, which holds only when it is called after the version 4 ALTERs.
	 */
	private void assignNoteGuids(SQLiteDatabase db) {
    	// assign guids to notes
    	// retrieve all notes
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("notes");
        qb.setProjectionMap(noteProjection);
        
        Cursor c = qb.query(
        		db,
        		null,
                null,
                null,
                null,
                null,
                "notes.created_date DESC");
    	
        try {
	        if(c.getCount() > 0) {
	        	ContentValues values = new ContentValues();
	        	int _idIndex = c.getColumnIndex("_id");
	        	c.moveToFirst();
	        	while(!c.isAfterLast()) {
	        		UUID guid = UUID.randomUUID(); // assign new guid
		        			
		        	values.clear();
					values.put("guid", guid.toString()); 
		        	db.update("notes", values, "_id=" + c.getString(_idIndex), null);
		        		
					c.moveToNext();
	        		
	        	}
	        }
        } finally {
        	c.close();
        }
	}
	
	/**
	 * Reads an XML resource and inserts one folders row per "record" start tag, taking title, icon
	 * and isarchive from its attributes. A missing icon or isarchive becomes 0 and a missing title
	 * becomes null. Each row gets a new UUID string. A parse or read error is logged and ends the
	 * walk, keeping the rows already inserted. The parser is always closed.
	 */
	private void insertDefaultFolders(int resourceId, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
	        int eventType;
	        eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	                if(eventType == XmlPullParser.START_TAG ) {
	                        String tagName = parser.getName();
	                        if (tagName.equals("record")) {
	                            UUID guid = UUID.randomUUID();
	                            String title = parser.getAttributeValue(null, "title");
	                            Integer icon = parser.getAttributeIntValue(null, "icon", 0);
	                            Integer isarchive = parser.getAttributeIntValue(null, "isarchive", 0);
	                            // One ContentValues is reused, but all four keys are overwritten
	                            // for every record, so nothing carries over from the previous one.
	                            values.put("title", title);
	                            values.put("icon", icon);
	                            values.put("guid", guid.toString());
	                            values.put("isarchive", isarchive);
                                db.insert("folders", null, values);
	                        }
	                }
	                eventType = parser.next();
	        }
        } catch (XmlPullParserException xe) {
        	Log.e("NotelistDatabaseHelper", xe.getMessage(), xe);
        } catch (IOException ioe) {
        	Log.e("NotelistDatabaseHelper", ioe.getMessage(), ioe);
        } finally {
        	parser.close();
        }
	}
    
    /**
     * Returns the position of the 8th newline, or 0 if there are fewer.
     * The search starts at lineEndPos + 1, and a hit at index 0 is
     * not counted. Example: "a\nb\nc" finds 1 and then 3, and returns 0.
     */
    private int findPreviewLineEnd(String previewTextContent) {
    	// position of the 8th line break, or 0 if there are fewer
        int lineCount = 0;
        int lineEndPos = 0;
        // Each search starts one past the last newline found, so back-to-back newlines each count.
        // For "a\n\nb" it finds index 1 and then index 2.
        while (lineCount < 8) {
            int pos = previewTextContent.indexOf("\n", lineEndPos + 1);
            if (pos > 0) {
                lineEndPos = pos;
                lineCount++;
            } else {
                break;
            }
        }
    	
    	// The caller cuts at this index, which drops the newline itself. A return of 0
    	// keeps the text whole.
    	return lineCount < 8 ? 0 : lineEndPos;
    }
    
    /**
     * Version 11 step. It stores in preview_textcontent a shortened copy of each note's text: the
     * trimmed text capped at 700 characters, then cut just before the 8th line break if there is
     * one. It reads through notePreviewProjection and updates each row by its _id.
     */
    private void fillPreviewTextcontent(SQLiteDatabase db){
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("notes");
        qb.setProjectionMap(notePreviewProjection);
        
        Cursor c = qb.query(
        		db,
        		null,
                null,
                null,
                null,
                null,
                "notes.created_date DESC");
    	
        try {
	        if(c.getCount() > 0) {
	        	ContentValues values = new ContentValues();
	        	int _idIndex = c.getColumnIndex("_id");
	        	int textContentIndex = c.getColumnIndex("textcontent");
	        	c.moveToFirst();
	        	while(!c.isAfterLast()) {
	        		// retrieve note
	        		String note;
	        		// Trimming comes before the cap, so leading whitespace and blank lines neither
	        		// use up the 700 characters nor count toward the 8 line breaks.
	        		note = c.getString(textContentIndex).trim();
	        		// calculate a preview up to 8 lines long and max 700 chars
	        		note = note.substring(0, Math.min(note.length(), 700));
                    // Example: for a 1000-character note whose 8th newline falls at index 150, the
                    // text is first cut to 700 characters, then to the 150 characters before that
                    // newline. With only 3 newlines the 700-character cut is stored.
                    int lineEndPos = findPreviewLineEnd(note);
                    // A return of 0 means fewer than 8 line breaks were found, and the capped
                    // text is kept whole.
                    if (lineEndPos > 0) {
                        note = note.substring(0, lineEndPos);
                    }
	        		// store it in preview_textcontent column
		        	values.clear();
					values.put("preview_textcontent", note); 
		        	// Requires the preview_textcontent column, which onUpgrade adds just before
		        	// calling this method.
		        	db.update("notes", values, "_id=" + c.getString(_idIndex), null);
		        		
					c.moveToNext();
	        		
	        	}
	        }
        } finally {
        	c.close();
        }
    }

    /**
     * Builds the full version 20 schema directly, without running any upgrade step. The table and
     * view definitions here must stay equal to what onUpgrade leaves behind. In every count, notes
     * are left out when auto_save_note is set or when sync_deleted_permanently is set to a
     * non-zero value.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // create folders table
        db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY,title TEXT,icon INTEGER,isarchive INTEGER DEFAULT 0 NOT NULL,created_date INTEGER,modified_date INTEGER,guid TEXT DEFAULT 0 NOT NULL,sync_id TEXT,sync_needed INTEGER,sync_checksum TEXT,sync_failed_checksum TEXT,sync_deleted_permanently INTEGER);");

        // create notes table
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY,title TEXT NOT NULL,textcontent TEXT,textcontent_markup TEXT,folder INTEGER,priority INTEGER NOT NULL,progress INTEGER NOT NULL,planned_date INTEGER,completed_date INTEGER,created_date INTEGER,modified_date INTEGER,deleted INTEGER DEFAULT 0 NOT NULL,guid TEXT DEFAULT 0 NOT NULL,background_color TEXT,restore_folder_title TEXT, restore_folder_icon INTEGER, restore_folder_isarchive INTEGER DEFAULT 0, sync_id TEXT,sync_needed INTEGER,sync_checksum TEXT,sync_failed_checksum TEXT,sync_deleted_permanently INTEGER,auto_save_note INTEGER,preview_textcontent TEXT,note_edited_dated INTEGER NOT NULL,FOREIGN KEY(folder) REFERENCES folders(_id));");

        // create pictures table
        db.execSQL("CREATE TABLE pictures (_id INTEGER PRIMARY KEY,_data TEXT NOT NULL,picture_type INTEGER NOT NULL,original_picture INTEGER,note INTEGER,created_date INTEGER, FOREIGN KEY(note) REFERENCES notes(_id), FOREIGN KEY(original_picture) REFERENCES pictures(_id));");

        // create reminders table
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY,guid TEXT DEFAULT 0 NOT NULL,note INTEGER NOT NULL,notification_sound TEXT,notification_vibrate INTEGER,snooze INTEGER,reminder_offset INTEGER NOT NULL,reminder_offset_unit INTEGER NOT NULL,reminder_offset_type INTEGER NOT NULL,reminder_date INTEGER NOT NULL,shown INTEGER DEFAULT 0 NOT NULL,dismissed_date INTEGER,created_date INTEGER,modified_date INTEGER, FOREIGN KEY(note) REFERENCES notes(_id));");
		
		// create view_folders_with_notes_count view
		db.execSQL("CREATE VIEW view_folders_with_notes_count AS SELECT folders._id as _id, folders.title as title, folders.icon as icon, folders.isarchive as isarchive, folders.created_date as created_date, folders.modified_date as modified_date, folders.guid as guid, folders.sync_id as sync_id, folders.sync_needed as sync_needed, folders.sync_checksum as sync_checksum, folders.sync_failed_checksum as sync_failed_checksum, folders.sync_deleted_permanently as sync_deleted_permanently, (SELECT COUNT(notes._id) FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))) AS item_count, (SELECT notes.note_edited_dated FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0)) ORDER BY notes.note_edited_dated DESC LIMIT 1) AS last_note_edited_date FROM folders");
        
        // create view_deleted_notes_count view
        db.execSQL("CREATE VIEW view_deleted_notes_count AS SELECT COUNT(notes._id) AS item_count FROM notes WHERE notes.deleted = 1 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))");
        
        // create view_total_notes_count view
        db.execSQL("CREATE VIEW view_total_notes_count AS SELECT COUNT(notes._id) AS item_count FROM notes WHERE notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))");
        
		// Seeding happens after the folders table exists. The regular folders are inserted before
		// the archive ones, so they get the lower _id values.
		insertDefaultFolders(R.xml.default_folders, db);
		insertDefaultFolders(R.xml.default_archive, db);
        
    }

    /**
     * Each block is guarded by "oldVersion < N" rather than by an exact match, so all later blocks
     * run in order too. For example, from version 9 the blocks for 10, 11, 12, 14, 15, 16, 18, 19
     * and 20 run one after another. Only the version 1 migration uses ==.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // do the following in one transaction
        db.beginTransaction();

        try {

            // Must run before every other step, because they all expect folders and the
            // notes.folder column.
            if (oldVersion == 1) {
            	migrateCategoriesToFolders(db);
            }
            // Creates pictures without the original_picture foreign key. The version 15 step
            // recreates it in its current form.
            if (oldVersion < 3) {
            	db.execSQL("CREATE TABLE pictures (_id INTEGER PRIMARY KEY,_data TEXT NOT NULL,picture_type INTEGER NOT NULL,original_picture INTEGER,note INTEGER,created_date INTEGER, FOREIGN KEY(note) REFERENCES notes(_id));");
            }
            if (oldVersion < 4) {
            	addDeletedNoteSupport(db);
            }
            if (oldVersion < 5) {
            	// set restore_folder_title to null for notes that aren't marked deleted
            	db.execSQL("UPDATE notes SET restore_folder_title = null WHERE deleted = 0");
            }
            if (oldVersion < 6) {
            	// The view is dropped before its tables change and recreated once isarchive
            	// exists, since the new SELECT reads that column.
            	db.execSQL("DROP VIEW view_folders_with_notes_count");
            	// add archive support
            	db.execSQL("ALTER TABLE folders ADD isarchive INTEGER DEFAULT 0 NOT NULL");
            	db.execSQL("CREATE VIEW view_folders_with_notes_count AS SELECT folders._id as _id, folders.title as title, folders.icon as icon, folders.isarchive as isarchive, folders.created_date as created_date, folders.modified_date as modified_date, folders.guid as guid, (SELECT COUNT(notes._id) FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 ) AS item_count FROM folders");
            	db.execSQL("ALTER TABLE notes ADD restore_folder_isarchive INTEGER DEFAULT 0");
            	
                // Needs the isarchive column added just above, because every seeded row writes it.
                insertDefaultFolders(R.xml.default_archive, db);
            }
            if (oldVersion < 7) {
            	db.execSQL("ALTER TABLE notes ADD textcontent_markup TEXT");
            }
            if (oldVersion < 8) {
            	db.execSQL("DROP VIEW view_folders_with_notes_count");
            	db.execSQL("ALTER TABLE notes ADD sync_id TEXT");
            	db.execSQL("ALTER TABLE notes ADD sync_needed INTEGER");
            	db.execSQL("ALTER TABLE notes ADD sync_checksum TEXT");
            	db.execSQL("ALTER TABLE notes ADD sync_deleted_permanently INTEGER");
            	db.execSQL("ALTER TABLE folders ADD sync_id TEXT");
            	db.execSQL("ALTER TABLE folders ADD sync_needed INTEGER");
            	db.execSQL("ALTER TABLE folders ADD sync_checksum TEXT");
            	db.execSQL("ALTER TABLE folders ADD sync_deleted_permanently INTEGER");
            	db.execSQL("CREATE VIEW view_folders_with_notes_count AS SELECT folders._id as _id, folders.title as title, folders.icon as icon, folders.isarchive as isarchive, folders.created_date as created_date, folders.modified_date as modified_date, folders.guid as guid, folders.sync_id as sync_id, folders.sync_needed as sync_needed, folders.sync_checksum as sync_checksum, folders.sync_deleted_permanently as sync_deleted_permanently, (SELECT COUNT(notes._id) FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 ) AS item_count FROM folders");
            }
            if (oldVersion < 9) {
            	db.execSQL("DROP VIEW view_folders_with_notes_count");
            	db.execSQL("DROP VIEW view_deleted_notes_count");
            	db.execSQL("DROP VIEW view_total_notes_count");
            	db.execSQL("CREATE VIEW view_folders_with_notes_count AS SELECT folders._id as _id, folders.title as title, folders.icon as icon, folders.isarchive as isarchive, folders.created_date as created_date, folders.modified_date as modified_date, folders.guid as guid, folders.sync_id as sync_id, folders.sync_needed as sync_needed, folders.sync_checksum as sync_checksum, folders.sync_deleted_permanently as sync_deleted_permanently, (SELECT COUNT(notes._id) FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))) AS item_count FROM folders");
            	
            	db.execSQL("CREATE VIEW view_deleted_notes_count AS SELECT COUNT(notes._id) AS item_count FROM notes WHERE notes.deleted = 1 AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))");
		
            	db.execSQL("CREATE VIEW view_total_notes_count AS SELECT COUNT(notes._id) AS item_count FROM notes WHERE notes.deleted = 0 AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))");
            }
            if (oldVersion < 10) {
            	db.execSQL("ALTER TABLE notes ADD planned_date INTEGER");
            	db.execSQL("ALTER TABLE notes ADD auto_save_note INTEGER");
            	
            	// Existing notes get their creation time as their planned date, so the new column
            	// is never left empty for them.
            	db.execSQL("UPDATE notes SET planned_date = created_date");
            	
            	db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY,guid TEXT DEFAULT 0 NOT NULL,note INTEGER NOT NULL,notification_sound TEXT,notification_vibrate INTEGER,snooze INTEGER,reminder_offset INTEGER NOT NULL,reminder_offset_unit INTEGER NOT NULL,reminder_offset_type INTEGER NOT NULL,reminder_date INTEGER NOT NULL,shown INTEGER DEFAULT 0 NOT NULL,created_date INTEGER,modified_date INTEGER, FOREIGN KEY(note) REFERENCES notes(_id));");

        		db.execSQL("DROP VIEW view_folders_with_notes_count");
            	db.execSQL("DROP VIEW view_deleted_notes_count");
            	db.execSQL("DROP VIEW view_total_notes_count");
            	db.execSQL("CREATE VIEW view_folders_with_notes_count AS SELECT folders._id as _id, folders.title as title, folders.icon as icon, folders.isarchive as isarchive, folders.created_date as created_date, folders.modified_date as modified_date, folders.guid as guid, folders.sync_id as sync_id, folders.sync_needed as sync_needed, folders.sync_checksum as sync_checksum, folders.sync_deleted_permanently as sync_deleted_permanently, (SELECT COUNT(notes._id) FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))) AS item_count FROM folders");
            	
            	db.execSQL("CREATE VIEW view_deleted_notes_count AS SELECT COUNT(notes._id) AS item_count FROM notes WHERE notes.deleted = 1 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))");
		
            	db.execSQL("CREATE VIEW view_total_notes_count AS SELECT COUNT(notes._id) AS item_count FROM notes WHERE notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))");
            }
            if (oldVersion < 11) {
            	db.execSQL("ALTER TABLE notes ADD preview_textcontent TEXT");
            	
            	// Must follow the ALTER above, since the fill writes preview_textcontent.
            	fillPreviewTextcontent(db);
            }
            if (oldVersion < 12) {
        		db.execSQL("DROP VIEW view_folders_with_notes_count");
        		db.execSQL("CREATE VIEW view_folders_with_notes_count AS SELECT folders._id as _id, folders.title as title, folders.icon as icon, folders.isarchive as isarchive, folders.created_date as created_date, folders.modified_date as modified_date, folders.guid as guid, folders.sync_id as sync_id, folders.sync_needed as sync_needed, folders.sync_checksum as sync_checksum, folders.sync_deleted_permanently as sync_deleted_permanently, (SELECT COUNT(notes._id) FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))) AS item_count, (SELECT notes.modified_date FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0)) ORDER BY notes.modified_date DESC LIMIT 1) AS last_modification_date FROM folders");
            }
            // No step is keyed to 13 or 17, so those version changes need no schema work here.
            if (oldVersion < 14) {
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putInt("show_startup_screen_update_dialog", 1);
    			// This write goes to shared preferences, not to db, so it lies outside the
    			// transaction.
    			editor.commit();
            }
            if (oldVersion < 15) {
            	// Dropping the table discards every existing picture row before it is recreated
            	// with the self-referencing original_picture key.
            	db.execSQL("DROP TABLE pictures");
            	db.execSQL("CREATE TABLE pictures (_id INTEGER PRIMARY KEY,_data TEXT NOT NULL,picture_type INTEGER NOT NULL,original_picture INTEGER,note INTEGER,created_date INTEGER, FOREIGN KEY(note) REFERENCES notes(_id), FOREIGN KEY(original_picture) REFERENCES pictures(_id));");
            }
            if (oldVersion < 16) {
            	db.execSQL("ALTER TABLE notes ADD background_color TEXT");
            }
            if (oldVersion < 18) {
            	// The default of 0 satisfies NOT NULL for existing rows. The next statement then
            	// copies modified_date into the column.
            	db.execSQL("ALTER TABLE notes ADD note_edited_dated INTEGER DEFAULT 0 NOT NULL");
            	db.execSQL("UPDATE notes SET note_edited_dated = modified_date");
            	db.execSQL("DROP VIEW view_folders_with_notes_count");
            	// The per-folder date column now comes from note_edited_dated and is named
            	// last_note_edited_date, replacing last_modification_date from the version 12
            	// view.
            	db.execSQL("CREATE VIEW view_folders_with_notes_count AS SELECT folders._id as _id, folders.title as title, folders.icon as icon, folders.isarchive as isarchive, folders.created_date as created_date, folders.modified_date as modified_date, folders.guid as guid, folders.sync_id as sync_id, folders.sync_needed as sync_needed, folders.sync_checksum as sync_checksum, folders.sync_deleted_permanently as sync_deleted_permanently, (SELECT COUNT(notes._id) FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))) AS item_count, (SELECT notes.note_edited_dated FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0)) ORDER BY notes.note_edited_dated DESC LIMIT 1) AS last_note_edited_date FROM folders");
            }
            if (oldVersion < 19) {
            	db.execSQL("ALTER TABLE reminders ADD dismissed_date INTEGER");
            }
            if (oldVersion < 20) {
            	db.execSQL("ALTER TABLE folders ADD sync_failed_checksum TEXT");
            	db.execSQL("ALTER TABLE notes ADD sync_failed_checksum TEXT");
            	db.execSQL("DROP VIEW view_folders_with_notes_count");
            	// Redefined so that the view also exposes the sync_failed_checksum column added to
            	// folders just above.
            	db.execSQL("CREATE VIEW view_folders_with_notes_count AS SELECT folders._id as _id, folders.title as title, folders.icon as icon, folders.isarchive as isarchive, folders.created_date as created_date, folders.modified_date as modified_date, folders.guid as guid, folders.sync_id as sync_id, folders.sync_needed as sync_needed, folders.sync_checksum as sync_checksum, folders.sync_failed_checksum as sync_failed_checksum, folders.sync_deleted_permanently as sync_deleted_permanently, (SELECT COUNT(notes._id) FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))) AS item_count, (SELECT notes.note_edited_dated FROM notes WHERE notes.folder = folders._id AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0)) ORDER BY notes.note_edited_dated DESC LIMIT 1) AS last_note_edited_date FROM folders");
            }
            // Reached only if every step above finished without throwing.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
