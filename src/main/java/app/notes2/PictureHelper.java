/*
 * Handles an image picked for a note. An activity result is reduced to a content uri string when
 * that uri names an image. The string is later opened, decoded to a bitmap and placed in the
 * editor's text as an image span over one inserted space. The two methods share only that string,
 * so it can be stored between the calls.
 */
package app.notes2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns an image pick result into a path and puts the image into the note text.
 */
public class PictureHelper {

    /** The picked image's uri as a string, or "" when the result is no image. */
    public String handleImageResult(Activity activity, Uri photoUri, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return "";
        // When data carries no uri, the photoUri passed in is used instead; requestCode is never
        // consulted.
        Uri uri = (data != null && data.getData() != null) ? data.getData() : photoUri;
        if (uri == null)
            return "";
        String type = activity.getContentResolver().getType(uri);
        // The content resolver's MIME type must start with image/, and an unknown type is rejected
        // the same way.
        if (type == null || !type.startsWith("image/"))
            return "";
        return uri.toString();
    }

    /** Inserts the image at the cursor as an image span. */
    public void insertImageSpan(Activity activity, EditText view, String path) {
        Bitmap bitmap;
        try {
            InputStream is = activity.getContentResolver().openInputStream(Uri.parse(path));
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            // A stream that can't be opened leaves the text unchanged.
            return;
        }
        // decodeStream gives null for data it can't decode, and the text is then also left as it
        // was.
        if (bitmap == null)
            return;
        Editable text = view.getText();
        // getSelectionStart returns -1 when the view has no selection, so the image then goes at
        // position 0.
        int start = Math.max(view.getSelectionStart(), 0);
        text.insert(start, " ");
        // The span covers exactly the inserted space, and EXCLUSIVE_EXCLUSIVE keeps text typed at
        // either edge outside the image.
        text.setSpan(new ImageSpan(activity, bitmap), start, start + 1, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
