/*
 * Lets the user move a note to another folder. It loads the folders, drops header and action rows,
 * lists their titles with the note's current folder checked, and on a tap writes the new folder
 * and modification time to the note through the content resolver.
 */
package app.dialog;

import android.app.AlertDialog.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.beldetor.qnotelistfree.R;

import java.util.ArrayList;
import java.util.List;

import app.notes2.FolderQuery;
import app.notes2.NoteHelper;
import contract.NoteUris;

/**
 * Lets the user pick the folder a note moves to.
 */
public class ListChoiceDialog {

    public void show(final Context context, final NoteHelper.Note note) {
        // The result is an untyped list; each element is cast to FolderItem below.
        List all = new FolderQuery(context).getFolders(context, false, false, false, null, false, null);
        final List<FolderQuery.FolderItem> folders = new ArrayList<FolderQuery.FolderItem>();
        for (Object o : all) {
            FolderQuery.FolderItem f = (FolderQuery.FolderItem) o;
            // Header and action rows are dropped, so index i in titles always matches index i in
            // folders.
            if (!f.isHeader() && !f.isAction())
                folders.add(f);
        }
        String[] titles = new String[folders.size()];
        // Stays -1, meaning nothing is checked, when the note's folder is not among the listed
        // folders.
        int checked = -1;
        for (int i = 0; i < titles.length; i++) {
            titles[i] = folders.get(i).getTitle();
            // The last matching folder wins if ids repeat.
            if (folders.get(i).getId() == note.getFolder())
                checked = i;
        }
        new Builder(context)
                .setTitle(R.string.move_note)
                .setSingleChoiceItems(titles, checked, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The move is saved as soon as an item is tapped; there is no confirm
                        // step.
                        ContentValues values = new ContentValues();
                        values.put("folder", folders.get(which).getId());
                        // modified_date is set to now in milliseconds.
                        values.put("modified_date", System.currentTimeMillis());
                        context.getContentResolver().update(
                                ContentUris.withAppendedId(NoteUris.CONTENT_URI, note.getId()), values, null, null);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }
}
