/*
 * Reuses the color grid to let the user hide and restore colors. Tapping a cell toggles it between
 * -1 and its starting value kept in originalColors. The OK button persists every -1 slot through
 * saveColor and then calls the confirm listener, which the parent picker uses to copy colors back
 * and reload its grid. When custom colors are allowed, position 0 ignores taps.
 */
package colorpicker.dialog;

import com.beldetor.qnotelistfree.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;


public class ManageColorsDialogFragment extends ColorPickerDialogFragment {
    private int[] originalColors;
    private OnConfirmListener confirmListener;
    private String preferenceName;
    private boolean allowCustomColors = false;

    public static ManageColorsDialogFragment newInstance(Context context, int[] defaultColors, int columns, String prefColorName, boolean allowCustomColors) {
        ManageColorsDialogFragment fragment = new ManageColorsDialogFragment();
        // Cloned so a cell set to -1 can be restored to its starting value even though colors is
        // changed in place.
        fragment.originalColors = defaultColors.clone();
        fragment.allowCustomColors = allowCustomColors;
        // The array is passed through without a clone, so callers should pass a copy; the
        // more-colors button is hidden.
        fragment.configure(R.string.manage_colors_title, defaultColors, -1, columns, false);
        fragment.setPreferenceName(prefColorName);
        return fragment;
    }

    private void setPreferenceName(String preferenceName) {
        this.preferenceName = preferenceName;
    }

    @Override
    protected String getColorPreferenceName() {
        return preferenceName;
    }

    @Override
    protected boolean isDefaultColorAllowed() {
        return allowCustomColors;
    }

    @Override
    protected boolean isCustomColorsEnabled() {
        return allowCustomColors;
    }

    @Override
    protected AlertDialog.Builder customizeBuilder(AlertDialog.Builder builder) {
        return super.customizeBuilder(builder)
                .setPositiveButton(getContext().getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Starts at 1 so the first cell is never saved; only -1 slots are written,
                        // and slots toggled back to a color leave their stored value unchanged.
                        for (int position = 1; position < colors.length; position++) {
                            if (colors[position] == -1) {
                                saveColor(position, -1);
                            }
                        }
                        if (confirmListener != null) {
                            confirmListener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    protected boolean handleItemClick(int position) {
        // Returning true without changes keeps the first cell fixed.
        if (position == 0 && allowCustomColors) {
            return true;
        }

        // Toggles, e.g. a color at position 2 becomes -1, and a second tap restores
        // originalColors[2].
        if (getColorAt(position) != -1) {
            updateColor(position, -1);
        } else {
            updateColor(position, originalColors[position]);
        }
        return true;
    }

    public void setConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
