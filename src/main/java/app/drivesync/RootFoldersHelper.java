/*
 * Finds or creates, on Drive, a root folder and its two subfolders titled folders and notes, and
 * caches their ids for the lifetime of one instance. Each getter resolves lazily. The subfolder
 * lookups resolve the root id first, and the create methods then use it as the parent. Queries
 * skip trashed items and take the first match when several exist; an empty string from a find
 * means not found.
 */
package app.drivesync;

import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.Arrays;

public class RootFoldersHelper {
	private static String logTag = "NotelistDriveSyncRootFoldersHelper";
	
	/**
	 * Null until first resolved; after that this instance never queries it again.
	 */
	private String foldersFolderId = null;
	private String notesFolderId = null;
	private String rootFolderId = null;
	
	private String createFoldersFolder(Drive drive) throws IOException {
		File folder = new File();
		folder.setTitle("folders");
		folder.setMimeType("application/vnd.google-apps.folder");
		// Relies on rootFolderId having been set by the find call that precedes every create.
		folder.setParents(Arrays.asList(new ParentReference().setId(this.rootFolderId)));
		
		folder = drive.files().insert(folder).execute();
		
		return folder.getId();
	}

	private String createNotesFolder(Drive drive) throws IOException {
		File folder = new File();
		folder.setTitle("notes");
		folder.setMimeType("application/vnd.google-apps.folder");
		folder.setParents(Arrays.asList(new ParentReference().setId(this.rootFolderId)));
		
		folder = drive.files().insert(folder).execute();
		
		return folder.getId();
	}
	
	private String findFoldersFolder(Drive drive) throws IOException {
		Drive.Files.List requestList = drive.files().list();
		requestList.setQ("mimeType = 'application/vnd.google-apps.folder' and title = 'folders' and '" + this.getRootFolderId(drive) + "' in parents AND trashed = false");
		requestList.setFields("items/id");
		FileList list = requestList.execute();
		// Drive allows several folders with one title, so only the first one listed is used.
		if (list.getItems().size() > 0) {
			File theFolder = list.getItems().get(0);
			return theFolder.getId();
		} else {
			return "";
		}
	}

	private String findNotesFolder(Drive drive) throws IOException {
		Drive.Files.List requestList = drive.files().list();
		requestList.setQ("mimeType = 'application/vnd.google-apps.folder' and title = 'notes' and '" + this.getRootFolderId(drive) + "' in parents AND trashed = false");
		requestList.setFields("items/id");
		FileList list = requestList.execute();
		if (list.getItems().size() > 0) {
			File theFolder = list.getItems().get(0);
			return theFolder.getId();
		} else {
			return "";
		}
	}
	
	private String getFoldersFolder2(Drive drive) throws IOException {
		Log.i(logTag, "getFoldersFolder()");
		
		String result = this.findFoldersFolder(drive);
		// An empty string from the find means no folder exists yet, so one is created under the
		// root.
		if (result.equals("")) {
			result = this.createFoldersFolder(drive);
		}
		
		return result;
	}

	private String getNotesFolder2(Drive drive) throws IOException {
		Log.i(logTag, "getNotesFolder()");
		
		String result = this.findNotesFolder(drive);
		if (result.equals("")) {
			result = this.createNotesFolder(drive);
		}
		
		return result;
	}
	
	public String getFoldersFolderId(Drive drive) throws IOException {
		if (this.foldersFolderId == null) {
			this.foldersFolderId = this.getFoldersFolder2(drive);
		}
		return this.foldersFolderId;
	}
	
	public String getNotesFolderId(Drive drive) throws IOException {
		if (this.notesFolderId == null) {
			this.notesFolderId = this.getNotesFolder2(drive);
		}
		return this.notesFolderId;
	}
	
	public String getRootFolderId(Drive drive) throws IOException {
		if (this.rootFolderId == null) {
			this.rootFolderId = DriveSyncUtils.findRootFolderId(drive);
			// An empty id from the lookup means no root folder exists yet, so one is created.
			if (this.rootFolderId.equals("")) {
				this.rootFolderId = DriveSyncUtils.createRootFolder2(drive);
			}
		}
		return this.rootFolderId;
	}
}
