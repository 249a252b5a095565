/*
 * Pushes local folders and notes to Google Drive, and removes them there. Each exported item
 * becomes an in-memory zip of plain "key:value" text entries. An MD5 digest is taken while the zip
 * is written, and the zip is then inserted as a new Drive file or replaces the content of the file
 * found by the item's GUID. The Drive file id and Drive's md5Checksum are stored back on the local
 * row. When the checksums differ, the row is marked for resync and the export retries a limited
 * number of times. The public batch methods walk caller-supplied cursors whose column 0 is the row
 * id, and check the stored sync session before each item.
 */
package app.drivesync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.beldetor.qnotelistfree.R;
import com.beldetor.library.ByteArrayBuffer;
import com.beldetor.library.FileUtils;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import contract.FolderUris;
import contract.NoteUris;
import contract.RemindersContract;

public class DrivePushSync
{
	private static final String TAG = "NotelistDriveSyncPush";

	private Context context;
	private Drive drive;
	private final ContentResolver resolver;
	/**
	 * Supplies the Drive ids of the root, notes and folders folders; every lookup passes the Drive
	 * client, so each call may query Drive.
	 */
	private final RootFoldersHelper folderIds;
	/**
	 * Checked before every item in the public batch loops; an invalid stored session aborts the
	 * batch with SyncSessionExpiredException, and items handled before that point stay done.
	 */
	private SyncSession syncGuard;

	public DrivePushSync(Context context, Drive drive,
		ContentResolver resolver,
		RootFoldersHelper folderIds,
		SyncSession syncGuard)
	{
		this.context = context;
		this.drive = drive;
		this.resolver = resolver;
		this.folderIds = folderIds;
		this.syncGuard = syncGuard;
	}

	// //////////////////////////////// DELETE ///////////////////////////////////

	private void deleteFolder(long folderId) throws IOException
	{
		// The remote zip is deleted before the local row, so a failing Drive call throws before
		// the row is touched, and the next sync can try again.
		Log.i(TAG, "Start deleteFolder()");

		/*
		 * Server - Delete folder from drive
		 */

		Uri uri = ContentUris.withAppendedId(
			FolderUris.CONTENT_URI,
			folderId);

		String sortOrder = "title ASC";

		Cursor cursor = this.resolver.query(uri,
			DriveSyncManager.itemsProjection,
			null,
			null,
			sortOrder);

		try
		{
			// Exactly one row is required; a null cursor or a folder row that no longer exists
			// aborts with IOException, which also stops the deleteFolders loop.
			if (cursor == null || cursor.getCount() != 1)
			{
				throw new IOException("Cursor returned no record for folder");
			}

			cursor.moveToFirst();

			// Column 5 of itemsProjection is the folder GUID, the title under which the folder zip
			// is stored on Drive.
			String folderGuid = cursor.getString(5);

			File folderFile = findFolderFile(folderGuid);
			// A folder with no zip on Drive is not an error; the local row is still cleared and
			// deleted.
			if (folderFile != null)
			{
				this.drive.files().delete(folderFile.getId()).execute();
			}
			else
			{
				Log.i(TAG, "Folder file not found on server, skipping server delete file");
			}

			// The sync columns are cleared first, and the update must report exactly one row;
			// otherwise the IOException skips the delete below.
			ContentValues values = new ContentValues();
			values.putNull("sync_id");
			values.putNull("sync_needed");
			values.putNull("sync_checksum");
			values.putNull("sync_deleted_permanently");

			int updated = this.resolver.update(uri,
				values,
				null,
				null);

			if (updated != 1)
			{
				throw new IOException("Invalid result count on update folder " + uri);
			}

			// The delete result is not checked; the earlier single-row update already proved the
			// row exists.
			this.resolver.delete(uri, null, null);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		Log.i(TAG, "Finished deleteFolder()");
	}

	/**
	 * Deletes a note in the same order as deleteFolder: it finds the note zip by GUID, deletes it
	 * on Drive if present, clears the sync columns, then removes the local row.
	 */
	private void deleteNote(long noteId) throws IOException
	{
		Log.i(TAG, "Start deleteNote()");

		Uri uri = ContentUris.withAppendedId(
			NoteUris.CONTENT_URI,
			noteId);

		String sortOrder = "notes.planned_date DESC";

		Cursor cursor = this.resolver.query(uri,
			DriveSyncManager.notesProjection,
			null,
			null,
			sortOrder);

		try
		{
			if (cursor == null || cursor.getCount() != 1)
			{
				throw new IOException("Cursor returned no record for note");
			}

			cursor.moveToFirst();

			// Column 12 of notesProjection is the note GUID used as the Drive file title.
			String noteGuid = cursor.getString(12);

			File noteFile = findNoteFile(noteGuid);
			if (noteFile != null)
			{
				this.drive.files().delete(noteFile.getId()).execute();
			}
			else
			{
				Log.i(TAG, "Note file not found on server, skipping server delete file");
			}

			ContentValues values = new ContentValues();
			values.putNull("sync_id");
			values.putNull("sync_needed");
			values.putNull("sync_checksum");
			values.putNull("sync_deleted_permanently");

			int updated = this.resolver.update(uri,
				values,
				null,
				null);
			if (updated != 1)
			{
				throw new IOException("Invalid result count on update note " + uri);
			}

			// Delete the local record
			this.resolver.delete(uri, null, null);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		Log.i(TAG, "Finished deleteNote()");
	}

	// //////////////////////////////// EXPORT ///////////////////////////////////

	private void exportFolder(long folderId, int maxRetries) throws IOException
	{
		// maxRetries counts the retries left after this attempt; exportFolders passes 3, so a
		// folder is uploaded at most four times before a RuntimeException ends the sync.
		Log.i(TAG, "Start exportFolder()");

		Uri uri = ContentUris.withAppendedId(
			FolderUris.CONTENT_URI,
			folderId);

		String sortOrder = "title ASC";

		Cursor cursor = this.resolver.query(uri,
			DriveSyncManager.itemsProjection,
			null,
			null,
			sortOrder);

		String folderFileChecksum = null;
		String resultChecksum = null;
		try
		{
			if (cursor == null || cursor.getCount() != 1)
			{
				throw new IOException("Cursor returned no record for folder");
			}

			cursor.moveToFirst();

			String folderGuid = cursor.getString(5);
			Log.i(TAG, "Folder GUID " + folderGuid);

			File folderMetadata;
			boolean existingFile = false;

			File folderFile = findFolderFile(folderGuid);

			// An existing file is updated using the metadata returned by findFolderFile, which
			// holds only id, title and md5Checksum, so its title and parent are kept; a new file
			// gets metadata from buildFolderFile.
			if (folderFile != null)
			{
				existingFile = true;
				folderMetadata = folderFile;
			}
			else
			{
				folderMetadata = buildFolderFile(cursor);
			}

			// The whole zip is held in memory so that the digest covers exactly the bytes that are
			// uploaded afterwards, which makes the local MD5 comparable with Drive's md5Checksum.
			ByteArrayBuffer buffer = new ByteArrayBuffer();
			try
			{
				DigestOutputStream digestOutput;
				MessageDigest digest;
				try
				{
					// MD5 is used because Drive reports an md5Checksum for uploaded file content.
					digest = MessageDigest.getInstance("MD5");
					digestOutput = new DigestOutputStream(buffer, digest);
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
					throw new IOException(e.getMessage());
				}

				try
				{
					ZipOutputStream zipStream = new ZipOutputStream(digestOutput);

					try
					{
						// Add meta entry to zip
						zipStream.putNextEntry(new ZipEntry("meta"));
						// Meta lines are "key:value" with a sync version of 10. The values come
						// from column 1 (title), 2 (icon), 3 (created), 4 (modified) and 6
						// (isarchive), and the last line has no trailing newline.
						zipStream.write((DriveSyncManager.syncVersionKey + ":"
							+ String.valueOf(10) + "\n").getBytes(DriveSyncManager.charsetName));
						zipStream.flush();

						zipStream.write(("title:"
							+ cursor.getString(1) + "\n").getBytes(DriveSyncManager.charsetName));
						zipStream.flush();
						zipStream.write(("icon:"
							+ String.valueOf(cursor.getInt(2)) + "\n").getBytes(DriveSyncManager.charsetName));
						zipStream.flush();
						zipStream.write(("created_date:"
							+ String.valueOf(cursor.getLong(3)) + "\n").getBytes(DriveSyncManager.charsetName));
						zipStream.flush();
						zipStream.write(("modified_date:"
							+ String.valueOf(cursor.getLong(4)) + "\n").getBytes(DriveSyncManager.charsetName));
						zipStream.flush();
						zipStream.write(("isarchive:"
							+ String.valueOf(cursor.getInt(6))).getBytes(DriveSyncManager.charsetName));
						zipStream.flush();
						zipStream.closeEntry();
					}
					finally
					{
						// Closing the zip stream writes the zip's trailing directory through
						// digestOutput, so the digest is read only after this close and covers the
						// complete file.
						zipStream.close();
					}

					// digest() returns the hash and resets the digest, so it is called once per
					// attempt.
					byte[] hash = digest.digest();
					folderFileChecksum = FileUtils.toHex(hash);

					Log.i(TAG, "Local MD5 checksum " + folderFileChecksum);
				}
				finally
				{
					digestOutput.close();
				}

				// Save to google drive
				ByteArrayInputStream contentAsStream = buffer.toInputStream();
				try
				{
					InputStreamContent contentStream = new InputStreamContent(
						"application/zip",
						contentAsStream);

					File file;
					if (existingFile)
					{
						// update replaces the content of the found file id; insert creates the
						// file under the folders folder named in the built metadata.
						file = this.drive.files().update(folderFile.getId(), folderMetadata, contentStream).execute();
					}
					else
					{
						file = this.drive.files().insert(folderMetadata, contentStream).execute();
					}

					// Drive computes this checksum from the stored content; it is compared with
					// the local checksum after the cursor is closed.
					resultChecksum = file.getMd5Checksum();

					// Update db
					ContentValues values = new ContentValues();
					values.put("sync_id", file.getId());
					values.put("sync_needed", 0);
					values.put("sync_checksum", resultChecksum);
					values.putNull("sync_failed_checksum");
					this.resolver.update(uri, values, null, null);

					Log.i(TAG, "Remote MD5 checksum " + resultChecksum);
				}
				finally
				{
					contentAsStream.close();
				}
			}
			finally
			{
				buffer.close();
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// For example, if Drive returns the same hex MD5 that was computed locally, the row keeps
		// sync_needed 0; any other value, including null, goes to the retry branch.
		if (folderFileChecksum.equals(resultChecksum))
		{
			Log.i(TAG, "Result checksum verification positive");
		}
		else
		{
			Log.i(TAG, "Checksum verification failed");

			// The failing remote checksum is kept in sync_failed_checksum, and the row is flagged
			// so a later sync exports it again.
			ContentValues values = new ContentValues();
			values.put("sync_needed", 1);
			values.put("sync_failed_checksum", resultChecksum);
			this.resolver.update(uri, values, null, null);

			// A RuntimeException, not an IOException, is thrown here, so it passes through callers
			// that catch only IOException.
			if (maxRetries == 0)
			{
				throw new RuntimeException("Checksum verification failed");
			}
			else
			{
				Log.i(TAG, "Retry exporting folder");
				// The retry re-reads the row and searches Drive again; a file inserted by the
				// previous attempt carries the GUID.zip title the search matches, so the retry can
				// reach the update path.
				exportFolder(folderId, maxRetries - 1);
			}
		}
	}

	/**
	 * Exports one note as a zip holding note.txt, optional markup and reminders entries, and meta.
	 * It then uploads the zip, ensures the note's folder exists on Drive, and verifies the
	 * checksum, retrying like exportFolder.
	 */
	private void exportNote(long noteId, int maxRetries) throws IOException
	{
		Log.i(TAG, "Start exportNote()");
		Uri uri = ContentUris.withAppendedId(
			NoteUris.CONTENT_URI,
			noteId);

		String sortOrder = "notes.planned_date DESC";

		Cursor cursor = this.resolver.query(uri,
			DriveSyncManager.notesProjection,
			null,
			null,
			sortOrder);

		String noteFileChecksum = null;
		String resultChecksum = null;
		try
		{
			if (cursor == null || cursor.getCount() != 1)
			{
				throw new IOException("Cursor returned no record for note");
			}

			cursor.moveToFirst();

			// Column 12 is the note GUID; findNoteFile matches it against the zip titles in the
			// notes folder.
			String noteGuid = cursor.getString(12);

			Log.i(TAG, "Note GUID " + noteGuid);

			File noteFileMetadata;
			boolean existingFile = false;

			File noteFile = findNoteFile(noteGuid);

			if (noteFile != null)
			{
				existingFile = true;
			}

			// A null text in column 2 is never uploaded, and every branch below throws. A non-null
			// column 22 marks an autosave record; otherwise an existing remote zip is first backed
			// up to local storage.
			if (cursor.isNull(2))
			{
				Log.i(TAG, "Note text content field is null in database!");

				// auto save record
				if (!cursor.isNull(22))
				{
					throw new RuntimeException("Note text content field is null in database, autosave record.");
				}

				if (existingFile)
				{
					// file exists on remote, try export to local storage
					try
					{
						// Any failure while locating or saving the backup is reported with its own
						// message, so it can be told apart from a completed backup.
						File autosaveBackupFile = DriveSyncUtils.findBackupZip(this.drive, noteGuid, this.folderIds);
						if (autosaveBackupFile != null)
						{
							DriveSyncUtils.backupFile(this.drive, autosaveBackupFile, this.context);
						}
					}
					catch (Exception e)
					{
						throw new RuntimeException("Note text content field is null in database, file found on server. " +
							"Error saving file to disk.");
					}

					// The exception is thrown even after a successful backup, so the note with
					// null text is never exported.
					throw new RuntimeException("Note text content field is null in database, file found on server. ");
				}
				else
				{
					throw new RuntimeException("Note text content field is null in database, no file found on server. ");
				}
			}

			if (existingFile)
			{
				noteFileMetadata = noteFile;
			}
			else
			{
				noteFileMetadata = buildNoteFile(cursor);
			}

			ByteArrayBuffer buffer = new ByteArrayBuffer();
			try
			{
				DigestOutputStream digestOutput;
				MessageDigest digest;
				try
				{
					digest = MessageDigest.getInstance("MD5");
					digestOutput = new DigestOutputStream(buffer, digest);
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
					throw new NullPointerException(e.getMessage());
				}

				try
				{
					ZipOutputStream zipStream = new ZipOutputStream(digestOutput);
					try
					{
						// Add note.txt to zip
						zipStream.putNextEntry(new ZipEntry("note.txt"));
						writeNoteText(cursor, zipStream);
						zipStream.closeEntry();

						// Add markup to zip
						String markupString = cursor.getString(15);

						// Both a null and an empty markup string leave out the markup entry.
						if (markupString != null && !markupString.equals(""))
						{
							zipStream.putNextEntry(new ZipEntry("markup"));
							writeMarkup(cursor, zipStream);
							zipStream.closeEntry();
						}

						// Add reminders as text to zip
						String reminders = loadReminders(noteId);

						// Reminders is saved to separate file, except it is empty
						if (reminders != null && !reminders.equals(""))
						{
							zipStream.putNextEntry(new ZipEntry("reminders"));
							zipStream.write(reminders.getBytes(DriveSyncManager.charsetName));
							zipStream.flush();
							zipStream.closeEntry();
						}

						// Add meta entry to zip
						zipStream.putNextEntry(new ZipEntry("meta"));
						writeNoteMeta(cursor, zipStream);
						zipStream.closeEntry();

						// finish() completes the zip before close, so the digest taken after close
						// covers every byte.
						zipStream.finish();
					}
					finally
					{
						zipStream.close();
					}

					byte[] hash = digest.digest();
					noteFileChecksum = FileUtils.toHex(hash);

					Log.i(TAG, "Local MD5 checksum " + noteFileChecksum);
				}
				finally
				{
					digestOutput.close();
				}

				// Save to google drive
				ByteArrayInputStream contentAsStream = buffer.toInputStream();
				try
				{
					InputStreamContent contentStream = new InputStreamContent(
						"application/zip",
						contentAsStream);

					File file;
					if (existingFile)
					{
						file = this.drive.files().update(noteFile.getId(), noteFileMetadata, contentStream).execute();
					}
					else
					{
						file = this.drive.files().insert(noteFileMetadata, contentStream).execute();
					}

					resultChecksum = file.getMd5Checksum();

					// Update db
					ContentValues values = new ContentValues();
					values.put("sync_id", file.getId());
					values.put("sync_needed", 0);
					values.put("sync_checksum", resultChecksum);
					values.putNull("sync_failed_checksum");
					this.resolver.update(uri, values, null, null);

					Log.i(TAG, "Remote MD5 checksum " + resultChecksum);
				}
				finally
				{
					contentAsStream.close();
				}
			}
			finally
			{
				buffer.close();
			}

			// Verify folder file on google drive exists, else create
			if (!cursor.isNull(3) && findFolderFile(cursor.getString(13)) == null)
			{
				// folder does not exist on google drive
				exportFolder(cursor.getLong(3), 3);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// Verification runs after the folder export, so a folder export failure throws before the
		// note checksum is compared.
		if (noteFileChecksum.equals(resultChecksum))
		{
			Log.i(TAG, "Result checksum verification positive");
		}
		else
		{
			Log.i(TAG, "Checksum verification failed");

			ContentValues values = new ContentValues();
			values.put("sync_needed", 1);
			values.put("sync_failed_checksum", resultChecksum);
			this.resolver.update(uri, values, null, null);

			if (maxRetries == 0)
			{
				throw new RuntimeException("Checksum verification failed");
			}
			else
			{
				Log.i(TAG, "Retry exporting note");
				// Each retry rebuilds the zip from a fresh query; the reminders are reloaded too,
				// so the content may change between attempts.
				exportNote(noteId, maxRetries - 1);
			}
		}
	}

	/**
	 * Column 2 must be non-null here; exportNote throws before calling this when the text is null.
	 */
	private void writeNoteText(Cursor noteCursor, OutputStream outStream) throws IOException
	{
		byte[] textContent = noteCursor.getString(2).getBytes(DriveSyncManager.charsetName);
		outStream.write(textContent);
		outStream.flush();
	}

	/**
	 * Called only when column 15 is a non-empty string; its bytes are written as the whole markup
	 * entry.
	 */
	private void writeMarkup(Cursor noteCursor, OutputStream outStream) throws IOException
	{
		byte[] markupContent = noteCursor.getString(15).getBytes(DriveSyncManager.charsetName);
		outStream.write(markupContent);
		outStream.flush();
	}

	// //////////////////////////////// HELPERS ///////////////////////////////////

	private void writeNoteMeta(Cursor noteCursor, OutputStream outStream) throws IOException
	{
		// Meta is "key:value" lines, and keys whose column is null are left out. The fixed keys
		// come from column 1 (title), 4 (priority), 5 (progress), 6 (deleted), 21 (planned), 10
		// (created), 11 (modified) and 24, which is the last line and has no trailing newline.
		outStream.write((DriveSyncManager.syncVersionKey + ":" + String.valueOf(10) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();
		outStream.write(("title:" + noteCursor.getString(1) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		// Folder reference only when the note has a folder
		if (!noteCursor.isNull(3))
		{
			// The folder GUID from column 13 is written, not the local id in column 3; exportNote
			// uses the same GUID to check that the folder exists on Drive.
			outStream.write(("folder:" + noteCursor.getString(13) + "\n").getBytes(DriveSyncManager.charsetName));
			outStream.flush();
		}

		outStream.write(("priority:" + String.valueOf(noteCursor.getInt(4)) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		outStream.write(("progress:" + String.valueOf(noteCursor.getInt(5)) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		// completed_date is present only when column 9 holds a value.
		if (!noteCursor.isNull(9))
		{
			outStream.write(("completed_date:" + String.valueOf(noteCursor.getLong(9)) + "\n").getBytes(DriveSyncManager.charsetName));
			outStream.flush();
		}

		outStream.write(("deleted:" + String.valueOf(noteCursor.getInt(6)) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		if (!noteCursor.isNull(7))
		{
			outStream.write(("restore_folder_icon:" + String.valueOf(noteCursor.getInt(7)) + "\n").getBytes(DriveSyncManager.charsetName));
			outStream.flush();
		}

		if (!noteCursor.isNull(8))
		{
			outStream.write(("restore_folder_title:" + noteCursor.getString(8) + "\n").getBytes(DriveSyncManager.charsetName));
			outStream.flush();
		}

		// Written only when a restore folder title is present
		if (!noteCursor.isNull(8))
		{
			outStream.write(("restore_folder_isarchive:" + String.valueOf(noteCursor.getInt(14)) + "\n").getBytes(DriveSyncManager.charsetName));
			outStream.flush();
		}

		// Column 23 is written as a string, not converted to a number.
		if (!noteCursor.isNull(23))
		{
			outStream.write(("background_color:" + noteCursor.getString(23) + "\n").getBytes(DriveSyncManager.charsetName));
			outStream.flush();
		}

		if (!noteCursor.isNull(20))
		{
			outStream.write(("auto_save_note:" + noteCursor.getString(22) + "\n").getBytes(DriveSyncManager.charsetName));
			outStream.flush();
		}

		outStream.write(("planned_date:" + String.valueOf(noteCursor.getLong(21)) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		outStream.write(("created_date:" + String.valueOf(noteCursor.getLong(10)) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		outStream.write(("modified_date:" + String.valueOf(noteCursor.getLong(11)) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		outStream.write(("note_edited_dated:" + String.valueOf(noteCursor.getLong(24))).getBytes(DriveSyncManager.charsetName));
		outStream.flush();
	}

	/**
	 * Each reminder ends at its modified_date line with no trailing newline; a newline is put
	 * between consecutive reminders, so each "guid:" line opens its own block.
	 */
	private String serializeReminders(Cursor remindersCursor) throws IOException
	{
		// Example: two reminders yield "guid:a\n...modified_date:1" + "\n" +
		// "guid:b\n...modified_date:2". loadReminders calls this only when the cursor has rows.
		ByteArrayOutputStream remindersBuffer = new ByteArrayOutputStream();
		try
		{
			remindersCursor.moveToFirst();
			while (!remindersCursor.isAfterLast())
			{
				if (!remindersCursor.isFirst())
				{
					remindersBuffer.write("\n".getBytes(DriveSyncManager.charsetName));
				}
				writeReminder(remindersCursor, remindersBuffer);
				remindersCursor.moveToNext();
			}
			// Decodes with the same charset used to encode each line, so the text round-trips
			// before being encoded again for the zip.
			return remindersBuffer.toString(DriveSyncManager.charsetName);
		}
		finally
		{
			remindersBuffer.close();
		}
	}

	/**
	 * Writes one reminder block, with guid first and modified_date last (no trailing newline).
	 * Columns 2 (sound), 3 (vibrate), 10 (snooze) and 12 (dismissed) appear only when non-null;
	 * column 9 gives created_date and column 8 modified_date.
	 */
	private void writeReminder(Cursor remindersCursor, OutputStream outStream) throws IOException
	{
		outStream.write(("guid:" + remindersCursor.getString(1) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		if (!remindersCursor.isNull(2))
		{
			outStream.write(("notification_sound:" + remindersCursor.getString(2) + "\n").getBytes(DriveSyncManager.charsetName));
			outStream.flush();
		}

		if (!remindersCursor.isNull(3))
		{
			outStream.write(("notification_vibrate:" + String.valueOf(remindersCursor.getInt(3)) + "\n").getBytes(DriveSyncManager.charsetName));
			outStream.flush();
		}

		outStream.write(("reminder_date:" + String.valueOf(remindersCursor.getLong(4)) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		outStream.write(("reminder_offset:" + String.valueOf(remindersCursor.getInt(5)) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		outStream.write(("reminder_offset_type:" + String.valueOf(remindersCursor.getInt(6)) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		outStream.write(("reminder_offset_unit:" + String.valueOf(remindersCursor.getInt(7)) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		if (!remindersCursor.isNull(10))
		{
			outStream.write(("snooze:" + String.valueOf(remindersCursor.getInt(10)) + "\n").getBytes(DriveSyncManager.charsetName));
			outStream.flush();
		}

		outStream.write(("shown:" + String.valueOf(remindersCursor.getInt(11)) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		if (!remindersCursor.isNull(12))
		{
			outStream.write(("dismissed_date:" + String.valueOf(remindersCursor.getLong(12)) + "\n").getBytes(DriveSyncManager.charsetName));
			outStream.flush();
		}

		outStream.write(("created_date:" + String.valueOf(remindersCursor.getLong(9)) + "\n").getBytes(DriveSyncManager.charsetName));
		outStream.flush();

		outStream.write(("modified_date:" + String.valueOf(remindersCursor.getLong(8))).getBytes(DriveSyncManager.charsetName));
		outStream.flush();
	}

	/**
	 * Matches a non-trashed zip in the folders folder titled either the GUID or GUID.zip. Only id,
	 * title and md5Checksum are requested, and the first match is returned, or null when there is
	 * none.
	 */
	private File findFolderFile(String folderGuid) throws IOException
	{
		Drive.Files.List request = this.drive.files().list();

		String filter = "mimeType = 'application/zip' AND "
			+ "(title = '" + folderGuid + "' OR title = '" + folderGuid + ".zip') AND "
			+ "'" + this.folderIds.getFoldersFolderId(this.drive) + "' in parents " +
			"AND trashed = false";

		request.setQ(filter);
		request.setFields("items/id,items/title,items/md5Checksum");
		FileList files = request.execute();
		if (files.getItems().size() > 0)
		{
			File file = files.getItems().get(0);
			return file;
		}

		return null;
	}

	/**
	 * Same lookup as findFolderFile, but in the notes folder; the returned partial metadata is
	 * reused as the update body in exportNote.
	 */
	private File findNoteFile(String noteGuid) throws IOException
	{
		Drive.Files.List request = this.drive.files().list();

		String filter = "mimeType = 'application/zip' AND "
			+ "(title = '" + noteGuid + "' OR title = '" + noteGuid + ".zip') AND "
			+ "'" + this.folderIds.getNotesFolderId(this.drive) + "' in parents "
			+ "AND trashed = false";

		request.setQ(filter);
		request.setFields("items/id,items/title,items/md5Checksum");
		FileList files = request.execute();
		if (files.getItems().size() > 0)
		{
			File file = files.getItems().get(0);
			return file;
		}

		return null;
	}

	/**
	 * Builds metadata for a new folder zip; a GUID "abc" gives the title "abc.zip", which
	 * findFolderFile matches on later lookups.
	 */
	private File buildFolderFile(Cursor folderCursor) throws IOException
	{

		String folderGuid = folderCursor.getString(5);

		File body = new File();
		body.setTitle(folderGuid + ".zip");
		body.setMimeType("application/zip");
		body.setFileExtension(".zip");
		body.setParents(Arrays
			.asList(new ParentReference().setId(this.folderIds.getFoldersFolderId(this.drive))));

		return body;
	}

	/**
	 * Builds metadata for a new note zip, titled GUID.zip with the notes folder as its only
	 * parent.
	 */
	private File buildNoteFile(Cursor noteCursor) throws IOException
	{
		String noteGuid = noteCursor.getString(12);

		File body = new File();
		body.setTitle(noteGuid + ".zip");
		body.setMimeType("application/zip");
		body.setFileExtension(".zip");
		body.setParents(Arrays
			.asList(new ParentReference().setId(this.folderIds.getNotesFolderId(this.drive))));

		return body;
	}

	/**
	 * Loads the note's reminders from the reminders table as text.
	 *
	 * @param noteId
	 * @return the serialized reminders, or an empty string if there are none
	 */
	private String loadReminders(long noteId) throws IOException
	{
		// The selection refers to the notes table, so the reminders query joins notes. Reminders
		// are kept when sync_deleted_permanently is null or 0, and dropped for any other value.
		String selection = "reminders.note = " + String.valueOf(noteId)
			+ " AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))";

		Cursor cursorReminders = this.resolver.query(RemindersContract.CONTENT_URI,
			DriveSyncManager.reminderProjection,
			selection,
			null,
			null);

		try
		{
			// A null cursor and an empty cursor both fall through to the empty-string result.
			if (cursorReminders != null)
			{
				if (cursorReminders.getCount() > 0)
				{
					// The cursor is closed in finally only after serialization has read every row.
					return serializeReminders(cursorReminders);
				}
			}
		}
		finally
		{
			if (cursorReminders != null)
			{
				cursorReminders.close();
			}
		}
		return "";
	}

	// //////////////////////////////// PUBLIC METHODS ///////////////////////////////////

	public void deleteFolders(Cursor cursor) throws IOException, SyncSessionExpiredException
	{
		// Column 0 must be the local folder id. The caller owns the cursor, and it is not closed
		// here; the first failure stops the loop and leaves later rows untouched.
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			if (this.syncGuard.isStoredSessionValid(context) == false)
			{
				throw new SyncSessionExpiredException();
			}

			long folderId = cursor.getLong(0);
			deleteFolder(folderId);
			cursor.moveToNext();
		}
	}

	public void deleteNotes(Cursor cursor) throws IOException, SyncSessionExpiredException
	{
		// Same loop as deleteFolders, but column 0 is a note id passed to deleteNote.
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			if (this.syncGuard.isStoredSessionValid(context) == false)
			{
				throw new SyncSessionExpiredException();
			}

			long noteId = cursor.getLong(0);
			deleteNote(noteId);
			cursor.moveToNext();
		}
	}

	/**
	 * Runs only when the synced version is -1 or the settings flag says a sync is needed. An
	 * existing settings file in the root folder is read and then updated, and a missing one is
	 * created.
	 */
	public void syncDatabase(long pSyncedDatabaseVersion) throws IOException
	{
		if (pSyncedDatabaseVersion == -1 ||
			DriveSyncUtils.isSettingsSyncNeeded(this.context))
		{
			File settingsFile = DriveSyncUtils.findSettingsFile(this.drive, this.folderIds.getRootFolderId(this.drive));
			if (settingsFile != null)
			{
				SyncStatus.AppSettings remoteSettings = DriveSyncUtils.readSettings(this.drive, settingsFile);
				// Update remote settings file with loaded data.
				DriveSyncUtils.updateSettingsFile2(this.context, this.drive, settingsFile, remoteSettings);
			}
			else
			{
				DriveSyncUtils.createSettingsFile2(this.context, this.drive, this.folderIds.getRootFolderId(this.drive));
			}
		}
	}

	/**
	 * The progress counter is 1-based: with 3 folders the messages show 1, 2 and 3 of 3. Each
	 * folder gets 3 retries, and any exception stops the remaining folders.
	 */
	public void exportFolders(Cursor cursor, DriveSyncManager.ProgressListener progressListener) throws IOException, SyncSessionExpiredException
	{
		int counter = 1;
		int count = cursor.getCount();
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			if (this.syncGuard.isStoredSessionValid(context) == false)
			{
				throw new SyncSessionExpiredException();
			}
			if (progressListener != null)
			{
				progressListener.onProgress(String.format(this.context.getString(R.string.progress_folder_export_with_count), String.valueOf(counter), String.valueOf(count)));
			}
			long folderId = cursor.getLong(0);
			exportFolder(folderId, 3);
			counter++;
			cursor.moveToNext();
		}
	}

	/**
	 * Notes are exported in cursor order with 3 retries each; exporting a note can also export its
	 * folder when that folder's zip is missing on Drive.
	 */
	public void exportNotes(Cursor cursor, DriveSyncManager.ProgressListener progressListener) throws IOException, SyncSessionExpiredException
	{
		int counter = 1;
		int count = cursor.getCount();
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			if (this.syncGuard.isStoredSessionValid(context) == false)
			{
				throw new SyncSessionExpiredException();
			}

			if (progressListener != null)
			{
				progressListener.onProgress(String.format(this.context.getString(R.string.progress_note_export_with_count), String.valueOf(counter), String.valueOf(count)));
			}

			long noteId = cursor.getLong(0);
			exportNote(noteId, 3);
			counter++;
			cursor.moveToNext();
		}
	}
}
