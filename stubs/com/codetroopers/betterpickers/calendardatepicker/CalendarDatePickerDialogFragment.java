// Stand-in for betterpickers' CalendarDatePickerDialogFragment (com.codetroopers.betterpickers 3.1.0),
// whose AAR is built on the support-library DialogFragment and cannot be shown on an androidx
// FragmentManager. It shows the platform DatePickerDialog instead; only the members the app calls.
package com.codetroopers.betterpickers.calendardatepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

public class CalendarDatePickerDialogFragment extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year, monthOfYear, dayOfMonth;

    public static CalendarDatePickerDialogFragment newInstance(OnDateSetListener listener,
            int year, int monthOfYear, int dayOfMonth) {
        CalendarDatePickerDialogFragment fragment = new CalendarDatePickerDialogFragment();
        fragment.listener = listener;
        fragment.year = year;
        fragment.monthOfYear = monthOfYear;
        fragment.dayOfMonth = dayOfMonth;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                if (listener != null)
                    listener.onDateSet(CalendarDatePickerDialogFragment.this, y, m, d);
            }
        }, year, monthOfYear, dayOfMonth);
    }
}
