/*
 * Collects the user's name and hands on to the phone-number screen in sign-up mode. The field is
 * pre-filled from the stored account, and a watcher shows the check icon and enables done only
 * while the name is non-empty. Done writes the name into the stored account and replaces this
 * screen; no request is sent from here.
 */
package com.obnerex.patron.ui.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.util.AppPreferences;

public class UFOLoginNameFragment extends UFOLoginBaseFragment {
    private EditText nameField;
    private TextView nextButton;
    private ImageView checkIcon;

    @Override
    protected String getScreenName() {
        return "UFOLoginNameFragment";
    }

    /**
     * No arguments bundle is set, and nothing in this class reads one.
     */
    public static UFOLoginNameFragment newInstance() {
        return new UFOLoginNameFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_name, container, false);
        setupBackButton(rootView);
        setTitle(rootView);
        // Must run before setupNameField, since filling the name triggers updateNameCheck, which
        // uses nextButton.
        setupNextButton(rootView);
        setupEmail(rootView);
        setupNameField(rootView);

        return rootView;
    }

    private void setTitle(View rootView) {
        TextView titleText = (TextView) rootView.findViewById(R.id.text_title);
        titleText.setText(R.string.title_profile_setting);
    }

    private void setupBackButton(View rootView) {
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        // Back only asks the host to go back; no account data is touched.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {
                    host.onBack();
                }
            }
        });
    }

    private void setupNextButton(View rootView) {
        nextButton = (TextView) rootView.findViewById(R.id.btn_next);
        nextButton.setVisibility(View.VISIBLE);
        // Stays disabled until updateNameCheck sees a non-empty name.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved only when the typed name differs from the stored one. Without an account,
                // a new one holding just the name is set. The next screen is created with true, so
                // its done button takes the sign-up path.
                String name = nameField.getText().toString();
                Account account = AppPreferences.getInstance().getAccount();
                if (account != null) {
                    if (!account.getName().equals(name)) {
                        account.setName(name);
                        AppPreferences.getInstance().saveAccount();
                    }
                } else {
                    account = new Account();
                    account.setName(name);
                    AppPreferences.getInstance().setAccount(account);
                }

                if (host != null) {
                    host.replaceFragment(UFOLoginNameFragment.this, UFOLoginMobileNoFragment.newInstance(true));
                }
            }
        });
    }

    private void setupEmail(View rootView) {
        TextView emailText = (TextView) rootView.findViewById(R.id.text_email_address);
        populateText(emailText);
    }

    private void setupNameField(View rootView) {
        nameField = (EditText) rootView.findViewById(R.id.edit_name);
        // Found before the watcher and setText, both of which lead to updateNameCheck touching the
        // icon.
        checkIcon = (ImageView) rootView.findViewById(R.id.image_check);
        // The watcher is attached before setText, so pre-filling the stored name already runs
        // updateNameCheck; the direct call after it repeats the same check.
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                updateNameCheck(text);
            }
        });

        // A null stored name becomes empty text and leaves done disabled.
        String name = "";
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null) {
            name = account.getName();
        }

        nameField.setText(name);
        updateNameCheck(name);
    }

    private void updateNameCheck(String name) {
        if (TextUtils.isEmpty(name)) {
            checkIcon.setVisibility(View.INVISIBLE);
            nextButton.setEnabled(false);
        } else {
            checkIcon.setVisibility(View.VISIBLE);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Empty, because this screen starts no request of its own.
     */
    @Override
    protected void onRequestResult(UFORequestType action, UFOHttpCode code, Object data) {
    }

    /**
     * The keyboard is shown for the name field on resume and when unhidden, and hidden on pause or
     * when hidden.
     */
    @Override
    public void resumeFragment() {
        super.resumeFragment();
        showKeyboard(nameField);
    }

    @Override
    public void pauseFragment() {
        super.pauseFragment();
        hideKeyboard(nameField);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            hideKeyboard(nameField);
        } else {
            showKeyboard(nameField);
        }
    }

}
