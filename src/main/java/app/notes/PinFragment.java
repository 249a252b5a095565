/*
 * Lets the user set, change or remove an app PIN, with each action gated by the master password
 * typed into a shared field. Set and change verify that password, hide the buttons and show a PIN
 * pad. pinListener then collects the PIN twice and stores it through AppLock only if both entries
 * match. Remove passes the typed password straight to AppLock.clearPassword. After a PIN is saved
 * or removed, settings sync is flagged and the buttons are redrawn to match whether a PIN exists.
 */
package app.notes;

import com.beldetor.qnotelistfree.R;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.beldetor.library.EditTextWithMessages;
import com.beldetor.library.PinInputView;

import app.base.BaseFragment;
import app.drivesync.DriveSyncUtils;
import app.notes2.AppLock;
import app.notes2.PasswordStore;

public class PinFragment extends BaseFragment {

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final PinInputView pinView = (PinInputView)getView().findViewById(R.id.pinInputView);
            switch (v.getId()) {
                // Set and change share one path; updateButtons keeps only the button that fits the
                // current state visible.
                case R.id.change_app_pin_btn:
                    if (checkPassword()) {
                        showPinEntry();
                        // Reset so the first PIN typed is taken as the new PIN and not compared
                        // against an earlier entry.
                        enteredPin = "";
                        pinView.setOnPinCodeEnteredListener(pinListener);
                        pinView.resetWithMessage(getString(R.string.pin_label_enter_new_pin), true);
                    }
                    break;
                case R.id.set_app_pin_btn:
                    if (checkPassword()) {
                        showPinEntry();
                        enteredPin = "";
                        pinView.setOnPinCodeEnteredListener(pinListener);
                        pinView.resetWithMessage(getString(R.string.pin_label_enter_new_pin), true);
                    }
                    break;
                case R.id.remove_app_pin_btn:
                    EditTextWithMessages ememp = (EditTextWithMessages)getView().findViewById(R.id.app_pin_password_field);
                    String masterPassword = ememp.getText().toString();
                    // Removal skips checkPassword: AppLock.clearPassword checks the password
                    // itself, and on failure the field keeps its text and shows an error.
                    if (AppLock.clearPassword(getActivity(), masterPassword)) {
                        DriveSyncUtils.markSettingsSyncNeeded(getActivity());
                        ememp.setText("");
                        updateButtons(getView());
                        Toast.makeText(getActivity(), getString(R.string.pin_removed), Toast.LENGTH_SHORT).show();
                    } else {
                        ememp.showMessage(getString(R.string.masterPassword_incorrect), true, true);
                    }
                    break;
            }
        }
    };

    /**
     * Checks the master password field. On success it clears the field so the password is not left
     * on screen; on failure it shows an error under the field and returns false.
     */
    private boolean checkPassword() {
        EditTextWithMessages ppf = (EditTextWithMessages)getView().findViewById(R.id.app_pin_password_field);
        boolean masterPasswordOkay = PasswordStore.checkMasterPassword(getActivity(), ppf.getText().toString());
        if (masterPasswordOkay) {
            ppf.setText("");
            return true;
        } else {
            ppf.showMessage(getString(R.string.masterPassword_incorrect), true, true);
            return false;
        }
    }

    /**
     * Holds the first PIN while waiting for the repeat entry; an empty value means no first entry
     * has been taken yet.
     */
    private String enteredPin = "";
    PinInputView.OnPinCodeEnteredListener pinListener = new PinInputView.OnPinCodeEnteredListener() {
        @Override
        public void onPinCodeEntered(PinInputView pinView, String pinCode) {
            // Example: entering 1234 and then 1234 saves the PIN; entering 1234 and then 4321
            // clears the first entry and restarts from the new-PIN prompt.
            if (enteredPin.equals("")) {
                enteredPin = pinCode;
                pinView.resetWithMessage(getString(R.string.pin_label_repeat_pin), true);
            } else {
                if (enteredPin.equals(pinCode)) {

                    AppLock.setPassword(getActivity(), enteredPin);
                    DriveSyncUtils.markSettingsSyncNeeded(getActivity());

                    enteredPin = "";

                    getView().findViewById(R.id.pinButtonsView).setVisibility(View.VISIBLE);
                    pinView.setVisibility(View.GONE);

                    updateButtons(getView());

                    Toast.makeText(getActivity(), getString(R.string.pin_set), Toast.LENGTH_SHORT).show();
                    // Runs after the PIN is saved, so the current moment is recorded as an unlock.
                    AppLock.recordUnlockTime(getActivity());

                } else {
                    enteredPin = "";
                    pinView.resetWithMessage(getString(R.string.pin_label_enter_new_pin_no_match), true);
                }
            }
        }
    };

    /**
     * Hides the soft keyboard opened for the password field, then swaps the button panel for the
     * PIN pad; pinListener reverses the swap once a PIN is saved.
     */
    private void showPinEntry() {
        EditTextWithMessages masterPassword = (EditTextWithMessages)getView().findViewById(R.id.app_pin_password_field);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(masterPassword.getWindowToken(), 0);

        final PinInputView pinView = (PinInputView)getView().findViewById(R.id.pinInputView);
        getView().findViewById(R.id.pinButtonsView).setVisibility(View.GONE);
        pinView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows set when no PIN exists, otherwise change and remove. It takes a view so onCreateView
     * can call it on the root before the fragment's view is available.
     */
    private void updateButtons(View view) {
        if (AppLock.hasPassword(getActivity())) {
            view.findViewById(R.id.set_app_pin_btn).setVisibility(View.GONE);
            view.findViewById(R.id.change_app_pin_btn).setVisibility(View.VISIBLE);
            view.findViewById(R.id.remove_app_pin_btn).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.set_app_pin_btn).setVisibility(View.VISIBLE);
            view.findViewById(R.id.change_app_pin_btn).setVisibility(View.GONE);
            view.findViewById(R.id.remove_app_pin_btn).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pin, container, false);
        root.findViewById(R.id.set_app_pin_btn).setOnClickListener(clickListener);
        root.findViewById(R.id.change_app_pin_btn).setOnClickListener(clickListener);
        root.findViewById(R.id.remove_app_pin_btn).setOnClickListener(clickListener);
        EditTextWithMessages mp = (EditTextWithMessages)root.findViewById(R.id.app_pin_password_field);
        // Error messages for the password field appear in this separate label.
        mp.setMessageLabel((TextView)root.findViewById(R.id.app_pin_password_field_error_label));
        updateButtons(root);
        // The PIN pad starts hidden; showPinEntry reveals it.
        root.findViewById(R.id.pinInputView).setVisibility(View.GONE);
        return root;
    }
}
