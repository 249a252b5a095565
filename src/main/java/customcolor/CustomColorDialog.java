/*
 * Shows an input dialog for a colour string. On OK the text is trimmed and parsed. Only a
 * successful parse updates the stored colour and calls the listener, after which getColor returns
 * the new colour.
 */
package customcolor;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.widget.EditText;

import com.beldetor.qnotelistfree.R;

/**
 * Asks for a colour as a hex value (#RRGGBB); the click listener runs once a valid colour is set.
 */
public class CustomColorDialog {

    private OnClickListener listener;
    /**
     * Starts as black and keeps the last valid colour, so a failed parse leaves the earlier value.
     */
    private int color = Color.BLACK;

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    public void show(Context context) {
        final EditText input = new EditText(context);
        input.setHint("#RRGGBB");
        new Builder(context)
                .setTitle(R.string.custom_color_title)
                .setView(input)
                .setPositiveButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Color.parseColor also accepts #AARRGGBB and colour names; " #00ff00
                            // " passes because of the trim.
                            color = Color.parseColor(input.getText().toString().trim());
                        } catch (IllegalArgumentException e) {
                            // Invalid text ends here without calling the listener; the dialog
                            // still closes, because the button dismisses it.
                            return;
                        }
                        if (listener != null)
                            listener.onClick(dialog, which);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }
}
