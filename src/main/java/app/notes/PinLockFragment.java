/*
 * Shows the PIN screen that unlocks the app: a PIN accepted by AppLock.unlock finishes the host
 * activity, and a rejected one clears the input and shows an error. The forgot link appears on the
 * second wrong PIN and stays available; it opens the app lock preferences. A global layout
 * listener hides the details panel whenever the lock panel would overlap it.
 */
package app.notes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.beldetor.library.PinInputView;
import com.beldetor.qnotelistfree.AppLockPreferencesActivity;
import com.beldetor.qnotelistfree.R;

import app.base.BaseFragment;
import app.notes2.AppLock;

public class PinLockFragment extends BaseFragment
{
    /**
     * Counts wrong PINs only up to 1; after that each further failure just shows the forgot link.
     */
    private int failedAttempts = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_app_lock, container, false);

        PinInputView pin = view.findViewById(R.id.pin_code_input);
        pin.setOnPinCodeEnteredListener(pinListener);

        // Runs on every layout pass of the scroll view, so the details panel visibility follows
        // size changes.
        view.findViewById(R.id.main_list_scrollView).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener) ;

        view
                .findViewById(R.id.forgot_pin)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), AppLockPreferencesActivity.class);
                        startActivity(intent);
                    }
                });

        return view;
    }

    private final PinInputView.OnPinCodeEnteredListener pinListener =
            new PinInputView.OnPinCodeEnteredListener() {
                @Override
                public void onPinCodeEntered(PinInputView source, String pinCode) {
                    if(AppLock.unlock(getActivity(), pinCode)) {
                        getActivity().finish();
                    }
                    else {
                        source.clear();
                        source.showMessage(getString(R.string.wrong_password), true);
                        // The first wrong PIN raises the count from 0 to 1; the second finds 1 and
                        // shows the forgot link.
                        if(failedAttempts < 1)
                            failedAttempts += 1;
                        else {
                            View button = getView()
                                    .findViewById(R.id.forgot_pin);
                            button.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            updateDividerVisibility();
        }
    };

    private void updateDividerVisibility() {
        // Returns when the fragment has no view.
        if(getView() == null)
            return;

        View majorDetailsPanel = getView().findViewById(R.id.lock_panel);
        View minorDetailsPanel = getView().findViewById(R.id.details_panel);

        // A lock panel top at or above the details bottom means they overlap; a top of 400 against
        // a bottom of 420 hides the details panel.
        if(majorDetailsPanel.getTop() <= minorDetailsPanel.getBottom())
            minorDetailsPanel.setVisibility(View.GONE);
        else
            minorDetailsPanel.setVisibility(View.VISIBLE);
    }
}
