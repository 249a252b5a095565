/*
 * Shows a grid of color swatches in an AlertDialog and reports the tapped color to an
 * OnColorSelectedListener. Colors and the selected color are set by configure, and ColorAdapter
 * keeps its own list copied from the colors array. Title, columns and the more-colors flag travel
 * in the arguments bundle; colors and the selected color travel in saved instance state. A cell
 * holding -1 is an "add" slot that opens CustomColorDialog and stores the result in
 * SharedPreferences. The manage button opens ManageColorsDialogFragment on a copy of the array and
 * copies it back on confirm. updateAdapter only binds once the fragment is attached and
 * onCreateDialog has created the grid.
 */
package colorpicker.dialog;

import com.beldetor.qnotelistfree.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;


import customcolor.CustomColorDialog;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerDialogFragment extends DialogFragment {
    protected OnColorSelectedListener listener;
    /**
     * Starts empty rather than null so the length check in onAttach works before configure has
     * been called.
     */
    protected int[] colors = new int[0];
    private ColorAdapter colorAdapter;
    private final int defaultColor = 0;
    private GridView gridView;
    private Button moreColorsButton;
    private Button customColorsButton;
    private final int itemLayoutId = R.layout.color_picker_item;
    private int columns = 5;
    private int dialogTheme = 0;
    /**
     * Reported to the listener as-is when the first cell is tapped while custom colors are
     * enabled; it is not derived from the grid.
     */
    private int selectedPosition = 0;
    /**
     * Compared by value in ColorAdapter.getView, so every cell whose color equals it is
     * highlighted, not only one position.
     */
    protected int selectedColor;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Replaced by configure only for a positive id, and by the "title_id" argument in
     * onCreateDialog.
     */
    protected int titleId = R.string.color_picker_title;

    public static ColorPickerDialogFragment newInstance() {
        ColorPickerDialogFragment cpf = new ColorPickerDialogFragment();
        return cpf;
    }

    /**
     * configure runs before the fragment is shown, so the arguments bundle is already set when
     * onCreateDialog reads it.
     */
    public static ColorPickerDialogFragment createWithOptions(int titleId, int[] colors, int selectedColor, int columns, Boolean moreColorsVisible) {
        ColorPickerDialogFragment cpdf = ColorPickerDialogFragment.newInstance();
        cpdf.configure(titleId, colors, selectedColor, columns, moreColorsVisible);
        return cpdf;
    }

    // Utility method for applying the specified color to an ImageView (creates a circle)
    private static void applyColorToView(View view, int color) {
        if(view instanceof ImageView) {
            ImageView imageView = ((ImageView) view);
            Resources res = imageView.getContext().getResources();
            Drawable background = imageView.getDrawable();
            GradientDrawable shape;
            // An existing GradientDrawable on the swatch is reused so a shape defined in the item
            // layout is kept; otherwise a new oval is made.
            if(background != null && background instanceof GradientDrawable) {
                shape = (GradientDrawable) background;
            } else {
                shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
            }
            // The border is each channel scaled to three quarters, e.g. rgb(200, 100, 40) gives
            // rgb(150, 75, 30); Color.rgb makes it fully opaque whatever the fill's alpha.
            int borderColor = Color.rgb(
                    Color.red(color) * 3 / 4,
                    Color.green(color) * 3 / 4,
                    Color.blue(color) * 3 / 4
            );
            shape.setColor(color);
            // Converts 1dp to pixels and truncates, e.g. a density of 2.0 gives a 2px stroke.
            int borderSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
            shape.setStroke(borderSize, borderColor);
            imageView.setImageDrawable(shape);
        } else if(view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    /**
     * Subclasses that use saved custom colors must override this; getSavedColor and saveColor
     * throw NullPointerException while it returns null.
     */
    protected String getColorPreferenceName() {
        return null;
    }

    protected boolean isDefaultColorAllowed() {
        return false;
    }

    /**
     * When true, position 0 is treated as a default cell: clicks on it report selectedPosition,
     * and getView may show its default indicator.
     */
    protected boolean isCustomColorsEnabled() {
        return false;
    }

    /**
     * Returns null before the adapter exists, i.e. before the fragment is attached with a
     * non-empty color array.
     */
    protected Integer getColorAt(int position) {
        if(colorAdapter != null) {
            return colorAdapter.getItem(position);
        } else {
            return null;
        }
    }

    protected Boolean isManageButtonVisible() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without configured colors there is nothing to show, so the adapter is not created yet;
        // binding to the grid still waits for onCreateDialog.
        if(colors.length > 0) {
            updateAdapter();
        }
    }

    private void updateAdapter() {
        // The adapter is created only when isAdded() is true. Binding to the grid also requires the
        // grid to exist, which happens only after onCreateDialog has run.
        if(isAdded()) {
            if(colorAdapter == null) {
                colorAdapter = new ColorAdapter();
            }
        }
        // Can run several times (attach, restore, after grid creation); the same adapter is
        // reused. Its list is loaded only in its constructor, so later changes to colors need
        // loadColors.
        if(colorAdapter != null && gridView != null) {
            colorAdapter.setSelected(selectedColor);
            gridView.setAdapter(colorAdapter);
        }
    }

    /**
     * colors is stored by reference, not copied, so later writes through updateColor are visible
     * to whoever passed the array in.
     */
    public void configure(int titleId, int[] colors, int selectedColor, int columns, Boolean moreColorsVisible) {
        this.colors = colors;
        this.columns = columns;
        this.selectedColor = selectedColor;
        if(titleId > 0) {
            this.titleId = titleId;
        }
        // Stores the resolved titleId, so a non-positive titleId keeps the current or default
        // title in the bundle.
        setArgumentsBundle(this.titleId, columns, moreColorsVisible);
    }

    protected AlertDialog.Builder customizeBuilder(AlertDialog.Builder builder) {
        return builder.setTitle(titleId);
    }

    protected boolean handleItemClick(int position) {
        return false;
    }

    /**
     * The key is the preference name plus "_" plus the position, e.g. name P and position 3 read
     * key "P_3"; defaultColor is returned when the key is absent.
     */
    protected int getSavedColor(Context context, int position, int defaultColor) {
        String prefName = getColorPreferenceName();
        if(prefName == null) {
            throw new NullPointerException("ColorPreferenceName is null. Override getColorPreferenceName() when using custom user colors.");
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(prefName + "_" + String.valueOf(position), defaultColor);
    }

    protected void saveColor(int position, int color) {
        String prefName = getColorPreferenceName();
        if(prefName == null) {
            throw new NullPointerException("ColorPreferenceName is null. Override getColorPreferenceName() when using custom user colors.");
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(prefName + "_" + String.valueOf(position), color);
        // commit writes synchronously; its success flag is not checked.
        editor.commit();
    }

    /**
     * These keys are the ones onCreateDialog reads back; a fragment recreated by the system gets
     * them again from its arguments.
     */
    public void setArgumentsBundle(int titleId, int columns, boolean moreColorsVisible) {
        Bundle bundle = new Bundle();
        bundle.putInt("title_id", titleId);
        bundle.putInt("columns", columns);
        bundle.putBoolean("more_colors_button_visible", moreColorsVisible);
        setArguments(bundle);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Writes both the array and the adapter's list so they stay in step; position must be within
     * the array or an ArrayIndexOutOfBoundsException is thrown.
     */
    protected void updateColor(int position, Integer color) {
        this.colors[position] = color;
        if(colorAdapter != null) {
            colorAdapter.setColorAt(position, color);
        }
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setDialogTheme(int dialogTheme) {
        this.dialogTheme = dialogTheme;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putIntArray("colors", colors);
        // Stored as Serializable and read back in onCreateDialog with a cast to Integer.
        outstate.putSerializable("selected_color", selectedColor);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View view = inflater.inflate(R.layout.color_picker_dialog, null);

        // Arguments win over field values, so after recreation title and columns come from the
        // bundle written by configure.
        if(getArguments() != null) {
            titleId = getArguments().getInt("title_id");
            columns = getArguments().getInt("columns");
        }

        // On a freshly recreated instance gridView is still null here, so this updateAdapter call
        // can only create the adapter; binding happens further down.
        if(bundle != null) {
            colors = bundle.getIntArray("colors");
            selectedColor = (Integer) bundle.getSerializable("selected_color");
            updateAdapter();
        }

        gridView = (GridView) view.findViewById(R.id.color_grid);
        gridView.setNumColumns(columns);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The subclass hook runs first; returning true means the click is fully handled
                // and the dialog stays open.
                if(!handleItemClick(position)) {
                    // With custom colors enabled the first cell reports selectedPosition instead
                    // of a color.
                    if(position == 0 && isCustomColorsEnabled()) {
                        if(listener != null) {
                            listener.onColorSelected(selectedPosition);
                        }
                        dismiss();
                    } else if(colorAdapter.getItem(position) == -1) {
                        // "Add custom color" button
                        final CustomColorDialog colorPicker = new CustomColorDialog();
                        // On confirm the chosen color is persisted under this cell's position and
                        // reported, but the in-memory colors array and grid are not changed.
                        colorPicker.setOnClickListener(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveColor(position, colorPicker.getColor());
                                if(listener != null) {
                                    listener.onColorSelected(colorPicker.getColor());
                                }
                                dismiss();
                            }
                        });
                        // Shown on the fragment's context; this dialog stays open until the custom
                        // picker's button is pressed.
                        colorPicker.show(getContext());
                    } else {
                        // An ordinary cell reports the value held in the adapter, which may differ
                        // from colors if loadColors has not run since it changed.
                        if(listener != null) {
                            listener.onColorSelected(colorAdapter.getItem(position));
                        }
                        dismiss();
                    }
                }
            }
        });
        // The grid now exists, so the adapter (if created) is bound and the selected color
        // highlighted.
        updateAdapter();

        moreColorsButton = (Button) view.findViewById(R.id.more_colors_button);
        // The button is shown only when configure set the flag to true; the arguments bundle is
        // needed here.
        if(getArguments().getBoolean("more_colors_button_visible")) {
            moreColorsButton.setVisibility(View.VISIBLE);
            moreColorsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onMoreColorsClicked();
                    }
                }
            });
        } else {
            moreColorsButton.setVisibility(View.GONE);
        }

        customColorsButton = (Button) view.findViewById(R.id.manage_colors_button);
        if(isManageButtonVisible()) {
            customColorsButton.setVisibility(View.VISIBLE);
            customColorsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A clone is passed so toggling cells in the manage dialog does not touch this
                    // dialog's array until confirmed.
                    final ManageColorsDialogFragment manageDialog = ManageColorsDialogFragment.newInstance(getContext(), colors.clone(), columns, getColorPreferenceName(), isCustomColorsEnabled());
                    manageDialog.setConfirmListener(new ManageColorsDialogFragment.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Copies the confirmed array back, then reloads the adapter's list,
                            // since the adapter keeps its own copy.
                            colors = manageDialog.colors.clone();
                            if(colorAdapter != null) {
                                colorAdapter.loadColors();
                                colorAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    manageDialog.show(getParentFragmentManager(), "dashmanagecolors");
                }
            });
        } else {
            customColorsButton.setVisibility(View.GONE);
        }

        // Subclasses add buttons or other settings through customizeBuilder; the base version only
        // sets the title.
        return customizeBuilder(new AlertDialog.Builder(getActivity()).setView(view)).create();
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);

        void onMoreColorsClicked();
    }

    /**
     * Holds its own list copied from colors; a value of -1 marks an "add custom color" slot drawn
     * with a placeholder color.
     */
    private class ColorAdapter extends BaseAdapter {
        private final List colorList = new ArrayList<>();
        private int selected;

        private ColorAdapter() {
            loadColors();
        }

        @Override
        public int getCount() {
            return colorList.size();
        }

        @Override
        public Integer getItem(int position) {
            return (Integer) colorList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The color value doubles as the item id, so duplicate colors share an id.
            return (Integer) colorList.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses recycled views, so every indicator's visibility is set explicitly on each
            // call.
            if(convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(itemLayoutId, parent, false);
            }

            int color = getItem(position);
            // The placeholder color replaces -1 before the selection comparison below, so the
            // highlight test uses the placeholder, not -1.
            if(color == -1) {
                // Custom color "Add" button
                (convertView.findViewById(R.id.custom_color_indicator)).setVisibility(View.VISIBLE);
                color = getContext().getResources().getColor(R.color.custom_color_placeholder);
            } else {
                (convertView.findViewById(R.id.custom_color_indicator)).setVisibility(View.GONE);
            }

            // The default indicator appears only on the first cell, only when custom colors are
            // enabled and default colors are allowed.
            if((position == 0 && isCustomColorsEnabled())) {
                if(isDefaultColorAllowed()) {
                    (convertView.findViewById(R.id.default_color_indicator)).setVisibility(View.VISIBLE);
                } else {
                    (convertView.findViewById(R.id.default_color_indicator)).setVisibility(View.GONE);
                }
            } else {
                (convertView.findViewById(R.id.default_color_indicator)).setVisibility(View.GONE);
            }

            applyColorToView(convertView.findViewById(R.id.color_swatch), color);

            // 0 clears the background of a recycled view; a selected color gets a translucent tint
            // whose alpha byte is 0x66.
            int backgroundColor = 0;
            if(color == selected) {
                backgroundColor = 0x6633B5E5;
            }
            convertView.setBackgroundColor(backgroundColor);

            return convertView;
        }

        /**
         * Rebuilds the list from the current colors field; the manage-confirm path depends on this
         * after colors is replaced.
         */
        public void loadColors() {
            colorList.clear();
            for(int c : colors) {
                colorList.add(c);
            }
        }

        public void setColorAt(int position, Integer color) {
            colorList.set(position, color);
            notifyDataSetChanged();
        }

        /**
         * Skips a redraw when unchanged; since selected starts at 0, a selectedColor of 0 triggers
         * no notify.
         */
        public void setSelected(int selected) {
            if(this.selected != selected) {
                this.selected = selected;
                notifyDataSetChanged();
            }
        }
    }
}
