/*
 * Lets the user set a first master password or change an existing one through PasswordStore. The
 * view switches between a button area and an input area, and modeToggleListener wires one shared
 * set button either to confirmListener for a first password or to saveListener, which first checks
 * the current password. Both paths validate through savePassword, then clear the fields, switch
 * back and update which mode button is visible.
 */
package app.notes;

import com.beldetor.qnotelistfree.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beldetor.library.EditTextWithMessages;

import app.base.BaseFragment;
import app.notes2.PasswordStore;

public class PasswordSetupFragment extends BaseFragment {

    /**
     * Hides the button area and shows the input area. The change button shows the current-password
     * field and routes the set button to saveListener; the set button hides that field and routes
     * to confirmListener. Fields are cleared on each switch so no earlier input carries over.
     */
    View.OnClickListener modeToggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Button button = (Button) getView().findViewById(R.id.password_toggle_set_button);

            getView().findViewById(R.id.input_field_layout).setVisibility(View.GONE);
            getView().findViewById(R.id.password_toggle_layout).setVisibility(View.VISIBLE);

            switch (v.getId()) {
                case R.id.password_toggle_button: // change password, current password must be entered
                    getView().findViewById(R.id.current_password_field).setVisibility(View.VISIBLE);

                    button.setOnClickListener(saveListener);
                    clearFields();

                    break;
                case R.id.password_set_button: // set password, current password not set
                    getView().findViewById(R.id.current_password_field).setVisibility(View.GONE);

                    button.setOnClickListener(confirmListener);
                    clearFields();
                    break;
            }
        }
    };
    /**
     * Used when no master password exists yet: it saves without checking a current password and,
     * on success, returns to the button area.
     */
    View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (savePassword()) {
                clearFields();

                getView().findViewById(R.id.input_field_layout).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.password_toggle_layout).setVisibility(View.GONE);

                updateToggleButtons(getView());
            }
        }
    };
    View.OnClickListener saveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EditTextWithMessages currentPasswordField = (EditTextWithMessages) getView().findViewById(
                    R.id.current_password_field);
            String currentPassword = currentPasswordField.getText().toString();

            // A wrong current password shows an error on that field and leaves the stored password
            // unchanged.
            if (!PasswordStore.checkMasterPassword(getActivity(), currentPassword)) {
                currentPasswordField.showMessage(getString(R.string.password_visibility_toggle_error), true, true);
            } else {
                if (savePassword()) {
                    clearFields();

                    getView().findViewById(R.id.input_field_layout).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.password_toggle_layout).setVisibility(View.GONE);

                    updateToggleButtons(getView());
                }
            }
        }
    };

    private void clearFields() {
        EditText currentPasswordField = (EditText) getView().findViewById(R.id.current_password_field);
        EditText passwordField = (EditText) getView().findViewById(R.id.password_field);
        EditText confirmationField = (EditText) getView().findViewById(R.id.confirmation_field);

        currentPasswordField.setText("");
        passwordField.setText("");
        confirmationField.setText("");
    }

    /**
     * Empty input fails before the match check, so an empty password with an empty confirmation is
     * refused; returns true only after setMasterPassword has been called.
     */
    private boolean savePassword() {
        View view = getView();

        EditTextWithMessages passwordField = (EditTextWithMessages) view.findViewById(R.id.password_field);
        EditTextWithMessages confirmationField = (EditTextWithMessages) view.findViewById(R.id.confirmation_field);

        String password = passwordField.getText().toString();
        String confirmation = confirmationField.getText().toString();

        if (password.equals("")) {
            passwordField.showMessage(getString(R.string.password_empty_error), true, false);
            return false;
        } else if (!password.equals(confirmation)) {
            confirmationField.showMessage(getString(R.string.password_mismatch_error), true, true);
            return false;
        } else {
            PasswordStore.setMasterPassword(getActivity(), password, "");
            return true;
        }
    }

    /**
     * Shows only the change button once a master password exists, otherwise only the set button;
     * runs when the view is created and after each successful save.
     */
    private void updateToggleButtons(View view) {
        if (PasswordStore.hasMasterPassword(getActivity())) {
            view.findViewById(R.id.password_set_button).setVisibility(View.GONE);
            view.findViewById(R.id.password_toggle_button).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.password_set_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.password_toggle_button).setVisibility(View.GONE);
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
        View view = inflater.inflate(R.layout.change_password, container, false);
        view.findViewById(R.id.password_set_button).setOnClickListener(modeToggleListener);
        view.findViewById(R.id.password_toggle_button).setOnClickListener(modeToggleListener);
        ((EditTextWithMessages) view.findViewById(R.id.confirmation_field)).setMessageLabel((TextView) view.findViewById(R.id.confirmation_message));
        ((EditTextWithMessages) view.findViewById(R.id.password_field)).setMessageLabel((TextView) view.findViewById(R.id.password_message));
        ((EditTextWithMessages) view.findViewById(R.id.current_password_field)).setMessageLabel((TextView) view.findViewById(R.id.current_password_message));

        updateToggleButtons(view);
        // The screen starts in the button area with the input area hidden.
        view.findViewById(R.id.password_toggle_layout).setVisibility(View.GONE);

        return view;
    }

}
