/*
 * Lets the user change their password with an old and a new password field and a Done button. Done
 * is enabled only while both fields hold at least 8 characters. Tapping Done shows a saving
 * progress dialog and calls DataHelpers.changePassword. The outcome arrives later in
 * onRequestResult, which dismisses the dialog. On EOk it writes the new field's text into the
 * stored account and saves it; any other code is passed to the inherited error handling. For
 * accounts with a Facebook id both fields are disabled and no watchers are attached, so Done stays
 * disabled.
 */
package com.obnerex.patron.ui.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.fragments.UFORequestUpdateFragment;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

public class UFOSettingsChangePwdFragment extends UFORequestUpdateFragment implements View.OnClickListener {

    private EditText oldPasswordField;
    private EditText newPasswordField;
    /**
     * A TextView acting as the Done button. It starts disabled and only updateDoneButtonState
     * turns it on.
     */
    private TextView doneButton;

    @Override
    protected String getScreenName() {
        return "UFOSettingsChangePwdFragment";
    }

    public static UFOSettingsChangePwdFragment newInstance() {
        return new UFOSettingsChangePwdFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_change_password, container, false);
        setupBackButton(v);
        setupDoneButton(v);
        setupTitle(v);
        // Both fields come from one reused layout, so each helper gets its own container and finds
        // R.id.edit_password inside it. Searching the root instead would return the first field
        // both times.
        setupOldPasswordField(v.findViewById(R.id.layout_edit_old_password));
        setupNewPasswordField(v.findViewById(R.id.layout_edit_new_password));
        return v;
    }

    private void setupBackButton(View container) {
        final ImageButton backBtn = (ImageButton) container.findViewById(R.id.btn_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
    }

    private void setupDoneButton(View container) {
        doneButton = (TextView) container.findViewById(R.id.btn_done);
        doneButton.setEnabled(false);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);
    }

    private void setupTitle(View container) {
        final TextView title = (TextView) container.findViewById(R.id.text_title);
        title.setText(R.string.title_change_password);
    }

    private void setupOldPasswordField(View container) {
        TextView title = (TextView) container.findViewById(R.id.text_name);
        title.setText(R.string.text_old_password);

        oldPasswordField = (EditText) container.findViewById(R.id.edit_password);

        Account account = AppPreferences.getInstance().getAccount();
        // A non-empty Facebook id disables the field and skips the watcher, so typing can never
        // enable Done for such an account.
        if (!TextUtils.isEmpty(account.getFacebookId())) {
            oldPasswordField.setEnabled(false);
        }
        else {
            oldPasswordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Re-checks both lengths after every edit to either field.
                    updateDoneButtonState();
                }
            });
        }
    }

    private void setupNewPasswordField(View container) {
        TextView title = (TextView) container.findViewById(R.id.text_name);
        title.setText(R.string.text_new_password);

        newPasswordField = (EditText) container.findViewById(R.id.edit_password);

        Account account = AppPreferences.getInstance().getAccount();
        if (!TextUtils.isEmpty(account.getFacebookId())) {
            newPasswordField.setEnabled(false);
        }
        else {
            newPasswordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateDoneButtonState();
                }
            });
        }
    }

    private void updateDoneButtonState() {
        boolean isValid = true;
        // Example: old password 8 characters and new 7 gives 7 < 8, so Done is disabled. At 8 and
        // 8 neither test is true and Done is enabled. Only the length is checked, never the
        // content.
        if (newPasswordField.length() < 8 || oldPasswordField.length() < 8) {
            isValid = false;
        }
        doneButton.setEnabled(isValid);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                if (host != null) {
                    host.onBack();
                }
                break;
            }
            case R.id.btn_done: {
                String oldPwd = oldPasswordField.getText().toString();
                String newPwd = newPasswordField.getText().toString();
                Account account = AppPreferences.getInstance().getAccount();
                // The progress dialog is shown only when a request is actually sent;
                // onRequestResult dismisses it when the EChangePassword result arrives.
                if (account != null) {
                    showProgressResource(R.string.progress_saving);
                    DataHelpers.getInstance().changePassword(account, oldPwd, newPwd);
                }
                else {
                    Log.e("UFOSChangePwdFragment", "account == null");
                }
                break;
            }
        }
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();
    }

    @Override
    public void pauseFragment() {
        // Each field is handled separately because either one may hold the keyboard focus. The
        // null checks cover a pause before the view was built.
        if (oldPasswordField != null) {
            AppUtils.hideSoftInput(getActivity(), oldPasswordField);
        }
        if (newPasswordField != null) {
            AppUtils.hideSoftInput(getActivity(), newPasswordField);
        }
    }

    @Override
    protected void onRequestResult(UFORequestType requestType, UFOHttpCode httpCode, Object debugData) {
        // Only EChangePassword results are handled; any other request type passes through the
        // switch with no effect.
        switch (requestType) {
            case EChangePassword: {
                dismissProgressDialog();
                if (httpCode == UFOHttpCode.EOk) {
                    // The stored password is taken from the field's current text when the result
                    // arrives, not from the value read in onClick.
                    String newPassword = newPasswordField.getText().toString();
                    Account account = AppPreferences.getInstance().getAccount();
                    if (account != null) {
                        account.setPassword(newPassword);
                        // Setting the password only changes the in-memory account; saveAccount
                        // persists it.
                        AppPreferences.getInstance().saveAccount();
                    }
                    handleRequestSuccess();
                }
                else {
                    // For a non-OK code the stored account is left unchanged and the inherited
                    // handleHttpError reports the failure.
                    handleHttpError(httpCode, debugData, requestType);
                }
                break;
            }
        }
    }
}
