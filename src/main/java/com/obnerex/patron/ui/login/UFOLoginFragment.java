/*
 * Signs an existing user in with a password. The screen shows the stored account's name, pre-fills
 * the stored password, and enables the done button only while the password text is non-empty. Done
 * writes the typed password into the stored account, shows a progress dialog and calls
 * DataHelpers.signIn. A tap on the hint text instead offers to send a password reset to the
 * account's email. onRequestResult handles both requests: it dismisses the progress dialog, then
 * finishes the activity, shows a confirmation dialog, or passes the error to handleHttpError.
 */
package com.obnerex.patron.ui.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.helpers.CardHistoryStore;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.RequestCallback;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.fragments.UFORequestUpdateFragment;
import com.obnerex.patron.util.AppPreferences;

import org.json.JSONObject;

public class UFOLoginFragment extends UFORequestUpdateFragment implements View.OnClickListener, RequestCallback {
    private EditText passwordField;
    private TextView nextButton;

    /**
     * Whether the back button is shown. readArguments sets it before any view is built.
     */
    private boolean allowBack = false;

    @Override
    protected String getScreenName() {
        return "UFOLoginFragment";
    }

    /**
     * Always stores the flag under EXTRA_ALLOW_BACK, so fragments made here never reach the
     * default of true in readArguments.
     */
    public static UFOLoginFragment newInstance(boolean allowBack) {
        UFOLoginFragment fragment = new UFOLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_ALLOW_BACK", allowBack);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * With no arguments bundle, allowBack keeps its false default. With a bundle that lacks the
     * key, it becomes true.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            allowBack = bundle.getBoolean("EXTRA_ALLOW_BACK", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArguments();

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // setupButtons must come before setupPasswordField, because filling the password field
        // calls updateNextButton, which uses nextButton.
        setupButtons(rootView);
        setupUserName(rootView);
        setupPasswordField(rootView);

        return rootView;
    }

    private void setupButtons(View rootView) {
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        // INVISIBLE rather than GONE keeps the button's space in the layout when back is not
        // allowed.
        backButton.setVisibility(allowBack ? View.VISIBLE : View.INVISIBLE);
        backButton.setOnClickListener(this);

        TextView titleText = (TextView) rootView.findViewById(R.id.text_title);
        titleText.setText(R.string.title_login);

        nextButton = (TextView) rootView.findViewById(R.id.btn_next);
        nextButton.setText(R.string.btn_done);
        // Starts disabled. Within this class only updateNextButton changes it, from the current
        // password text.
        nextButton.setEnabled(false);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(this);
    }

    /**
     * Any non-empty text enables done. A null password, as from an account without one, counts as
     * empty.
     */
    private void updateNextButton(String password) {
        boolean hasPassword = !TextUtils.isEmpty(password);
        nextButton.setEnabled(hasPassword);
    }

    private void setupUserName(View rootView) {
        TextView nameText = (TextView) rootView.findViewById(R.id.text_name);

        Account account = AppPreferences.getInstance().getAccount();
        // The name is shown upper-cased. With no stored account or an empty name, the text view
        // keeps what the layout gives it.
        if (account != null) {
            String name = account.getName();
            if (!TextUtils.isEmpty(name)) {
                nameText.setText(name.toUpperCase());
            }
        }
    }

    private void setupPasswordField(View rootView) {
        passwordField = (EditText) rootView.findViewById(R.id.edit_password);

        // Keeps the done button in step with every edit, including the programmatic setText below.
        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateNextButton(editable.toString());
            }
        });

        Account account = AppPreferences.getInstance().getAccount();
        if (account != null) {
            String password = account.getPassword();
            // setText already fires the watcher, so the direct updateNextButton call repeats the
            // same check on the stored value.
            passwordField.setText(password);
            updateNextButton(password);
        }

        TextView hintText = (TextView) rootView.findViewById(R.id.text_hint);
        hintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResetPasswordDialog();
            }
        });
    }

    /**
     * Does nothing when there is no stored account or its email is empty, since the reset is sent
     * to that address and the message quotes it.
     */
    private void showResetPasswordDialog() {
        final Account account = AppPreferences.getInstance().getAccount();
        if (account == null || TextUtils.isEmpty(account.getEmail())) {
            return;
        }

        final String email = account.getEmail();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_title_reset_password);

        String message = getString(R.string.alert_message_we_will_cancel_your_existing_password_and_send_a_new_password_to_email_continue, email);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.btn_reset_password, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // onRequestResult's EResetPassword case dismisses this progress dialog and, on
                // success, shows the sent dialog.
                showProgressResource(R.string.progress_sending);
                DataHelpers.getInstance().sendPasswordReset(email);
                trackEvent("Sign in", "Forgot password", "Reset password");
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog dialog = builder.create();
        // A touch outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showPasswordSentDialog() {
        // Reads the account again when the reply arrives and shows nothing if there is none; the
        // message quotes its email.
        Account account = AppPreferences.getInstance().getAccount();
        if (account == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_title_email_send);

        String message = getString(R.string.alert_message_a_new_password_has_been_sent_to_email, account.getEmail());
        builder.setMessage(message);

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                if (host != null) {
                    host.onBack();
                }
                break;
            case R.id.btn_next: {
                String password = passwordField.getText().toString();
                // The account is saved only when the typed password differs from the stored one.
                // Without an account, a new one holding just the password is set before signing
                // in, so signIn always gets a non-null account.
                Account account = AppPreferences.getInstance().getAccount();
                if (account != null) {
                    if (!account.getPassword().equals(password)) {
                        account.setPassword(password);
                        AppPreferences.getInstance().saveAccount();
                    }
                } else {
                    account = new Account();
                    account.setPassword(password);
                    AppPreferences.getInstance().setAccount(account);
                }

                // Sign in with email and password.
                showProgressResource(R.string.progress_logining);
                // onRequestResult's ESignIn case ends the progress dialog started just above.
                DataHelpers.getInstance().signIn(account);

                trackEvent("Sign in", "Sign in with email", "Done");
            }
            break;
        }
    }

    @Override
    protected void onRequestResult(UFORequestType action, UFOHttpCode code, Object data) {
        switch (action) {
            case ESignIn: {
                dismissProgressDialog();
                if (code == UFOHttpCode.EOk) {
                    // On success, the Firebase device token is sent as a profile update, but only
                    // for an effective account with a non-empty token; this switch has no case for
                    // that update's reply. Card history is then cleared and recent merchants
                    // reloaded before the hosting activity is finished.
                    Account account = AppPreferences.getInstance().getAccount();
                    if (account != null && account.isEffective()) {
                        String deviceToken = FirebaseInstanceId.getInstance().getToken();
                        if (!TextUtils.isEmpty(deviceToken)) {
                            JSONObject jsonObject = Account.createDeviceTokenJson(deviceToken);
                            DataHelpers.getInstance().updateProfile(account, jsonObject);
                        }
                    }
                    CardHistoryStore.getInstance().removeCards();
                    AppPreferences.getInstance().loadRecentMerchants();
                    getActivity().finish();
                } else {
                    // Any non-OK code, for either request, goes to handleHttpError together with
                    // the action, after the progress dialog is gone.
                    handleHttpError(code, data, action);
                }
            }
            break;

            case EResetPassword: {
                dismissProgressDialog();
                if (code == UFOHttpCode.EOk) {
                    showPasswordSentDialog();
                } else {
                    handleHttpError(code, data, action);
                }
            }
            break;
        }
    }

}
