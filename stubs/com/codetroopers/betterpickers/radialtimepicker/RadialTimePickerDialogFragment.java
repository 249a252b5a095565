// Stand-in for betterpickers' RadialTimePickerDialogFragment (com.codetroopers.betterpickers 3.1.0),
// whose AAR is built on the support-library DialogFragment and cannot be shown on an androidx
// FragmentManager. It shows the platform TimePickerDialog instead; only the members the app calls.
package com.codetroopers.betterpickers.radialtimepicker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

public class RadialTimePickerDialogFragment extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int hourOfDay, minute;
    private boolean is24HourMode;

    public static RadialTimePickerDialogFragment newInstance(OnTimeSetListener listener,
            int hourOfDay, int minute, boolean is24HourMode) {
        RadialTimePickerDialogFragment fragment = new RadialTimePickerDialogFragment();
        fragment.listener = listener;
        fragment.hourOfDay = hourOfDay;
        fragment.minute = minute;
        fragment.is24HourMode = is24HourMode;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int h, int m) {
                if (listener != null)
                    listener.onTimeSet(RadialTimePickerDialogFragment.this, h, m);
            }
        }, hourOfDay, minute, is24HourMode);
    }
}
