/*
 * Lets the user edit the name, email and mobile number of the stored Account and sends changes
 * through DataHelpers.updateProfile. onCreateView first takes a snapshot of the saved values with
 * loadProfile, then fills the three EditTexts from the account. Each text watcher calls
 * updateDoneButtonState, which enables Done only when some non-empty field differs from the
 * snapshot and the email is acceptable. saveProfile runs from Done or from the keyboard's done
 * action on the mobile field. It uses stored values for blank fields, goes back without a request
 * when nothing differs, and otherwise shows progress until onRequestResult receives the
 * EUpdateProfile reply.
 */
package com.obnerex.patron.ui.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.fragments.UFORequestUpdateFragment;

import org.json.JSONObject;

public class UFOSettingsEditMyProfileFragment extends UFORequestUpdateFragment implements View.OnClickListener {

    private EditText nameInput;
    private EditText mobileInput;
    private EditText emailInput;
    private TextView doneButton;

    /**
     * Snapshot of the stored values that edits are compared against; each one becomes "" when the
     * account or its getter gives null, so the equals calls never see null.
     */
    private String savedName = "";
    private String savedMobile = "";
    private String savedEmail = "";

    @Override
    protected String getScreenName() {
        return "UFOSettingsEditMyProfileFragment";
    }

    public static UFOSettingsEditMyProfileFragment newInstance() {
        return new UFOSettingsEditMyProfileFragment();
    }

    private void loadProfile() {
        AppPreferences prefs = AppPreferences.getInstance();
        Account account = prefs.getAccount();
        if (account != null) {
            savedName = account.getName() != null ? account.getName() : "";
            savedMobile = account.getPhone() != null ? account.getPhone() : "";
            savedEmail = account.getEmail() != null ? account.getEmail() : "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The snapshot is taken before initEditFields, because the setText calls there fire the
        // watchers, which compare against it.
        loadProfile();
        View view = inflater.inflate(R.layout.fragment_settings_edit_my_profile, container, false);

        initBackButton(view);
        initDoneButton(view);
        initTitle(view);
        initAddressText(view);
        initEditFields(view);
        initMarketingLink(view);

        return view;
    }

    private void initBackButton(View view) {
        ImageButton backButton = (ImageButton) view.findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
    }

    private void initDoneButton(View view) {
        doneButton = (TextView) view.findViewById(R.id.btn_done);
        // Starts disabled; the prefilled text matches the snapshot, so the watchers keep it
        // disabled until the user changes something.
        doneButton.setEnabled(false);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);
    }

    private void initTitle(View view) {
        TextView headerText = (TextView) view.findViewById(R.id.text_title);
        headerText.setText(R.string.title_edit_profile);
    }

    private void initAddressText(View view) {
        // This view shows the account's email, not a postal address.
        TextView addressText = (TextView) view.findViewById(R.id.text_address);
        AppPreferences prefs = AppPreferences.getInstance();
        Account account = prefs.getAccount();
        if (account != null) {
            addressText.setText(account.getEmail());
        }
    }

    private void initEditFields(View view) {
        nameInput = (EditText) view.findViewById(R.id.edit_name);
        nameInput.addTextChangedListener(new TextWatcher() {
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

        emailInput = (EditText) view.findViewById(R.id.edit_email);
        emailInput.addTextChangedListener(new TextWatcher() {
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

        mobileInput = (EditText) view.findViewById(R.id.edit_mobile_no);
        mobileInput.addTextChangedListener(new TextWatcher() {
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
        // The keyboard's done action saves only when Done is enabled. Returning false lets the
        // default handling of the action continue.
        mobileInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (doneButton.isEnabled()) {
                        saveProfile();
                    }
                }
                return false;
            }
        });

        // Fields are filled after the watchers are attached, so each setText runs
        // updateDoneButtonState. Focus goes to the name with the cursor at its end.
        AppPreferences prefs = AppPreferences.getInstance();
        Account account = prefs.getAccount();
        if (account != null) {
            String name = account.getName();
            if (name != null) {
                nameInput.setText(name);
                nameInput.requestFocus();
                nameInput.setSelection(name.length());
            }

            String emailAddress = account.getEmail();
            if (emailAddress != null) {
                emailInput.setText(emailAddress);
                emailInput.setSelection(emailAddress.length());
            }

            String mobileNumber = account.getPhone();
            if (mobileNumber != null) {
                mobileInput.setText(mobileNumber);
                mobileInput.setSelection(mobileNumber.length());
            }
        }
    }

    private void initMarketingLink(View view) {
        TextView marketingText = (TextView) view.findViewById(R.id.text_marketing);
        marketingText.setOnClickListener(this);
    }

    /**
     * A field counts as changed only when it is non-empty and differs from its snapshot, so
     * clearing a field never enables Done. The email is trimmed first and must also pass
     * isValidEmail.
     */
    private void updateDoneButtonState() {
        boolean hasChanged = false;

        String name = nameInput.getText().toString();
        if (!TextUtils.isEmpty(name) && !savedName.equals(name)) {
            hasChanged = true;
        }

        String email = emailInput.getText().toString().trim();
        if (!TextUtils.isEmpty(email) && !savedEmail.equals(email)
                && AppUtils.isValidEmail(email)) {
            hasChanged = true;
        }

        String mobile = mobileInput.getText().toString();
        if (!TextUtils.isEmpty(mobile) && !savedMobile.equals(mobile)) {
            hasChanged = true;
        }

        // The last clause blocks any save while the email is non-empty, changed and invalid. For
        // example, a changed name together with an email edited to "x" makes hasChanged true but
        // still leaves Done disabled.
        doneButton.setEnabled(hasChanged && (TextUtils.isEmpty(email) || savedEmail.equals(email)
                || AppUtils.isValidEmail(email)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                if (navigator != null) {
                    navigator.goBack();
                }
                break;
            case R.id.btn_done:
                saveProfile();
                break;
            case R.id.text_marketing:
                if (navigator != null) {
                    UFOMarketingInfoFragment newFragment = UFOMarketingInfoFragment.newInstance();
                    navigator.showFragment(this, newFragment);
                }
                break;
        }
    }

    /**
     * Name and mobile are taken as typed and only the email is trimmed. Nothing happens when there
     * is no stored account.
     */
    private void saveProfile() {
        String name = nameInput.getText().toString();
        String mobile = mobileInput.getText().toString();
        String email = emailInput.getText().toString().trim();

        AppPreferences prefs = AppPreferences.getInstance();
        Account account = prefs.getAccount();
        if (account != null) {
            // A blank field falls back to the stored value, so clearing a field never erases it on
            // the server.
            if (TextUtils.isEmpty(name)) {
                name = account.getName();
            }
            if (TextUtils.isEmpty(mobile)) {
                mobile = account.getPhone();
            }
            if (TextUtils.isEmpty(email)) {
                email = account.getEmail();
            }

            // TextUtils.equals treats two nulls as equal, so a missing stored value left blank
            // counts as unchanged, and the screen closes without a request.
            if (TextUtils.equals(account.getName(), name)
                    && TextUtils.equals(account.getPhone(), mobile)
                    && TextUtils.equals(account.getEmail(), email)) {
                if (navigator != null) {
                    navigator.goBack();
                }
            }
            else {
                JSONObject registrationJson = Account.createRegistrationJson(name, mobile, email);
                // Progress is shown only when a request is actually sent; onRequestResult hides
                // it.
                showProgress(R.string.progress_saving);
                DataHelpers loader = DataHelpers.getInstance();
                loader.updateProfile(account, registrationJson);
            }
        }
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();
    }

    @Override
    public void pauseFragment() {
        super.pauseFragment();

        // The null checks cover a pause before onCreateView has assigned the fields.
        if (nameInput != null) {
            AppUtils.hideSoftInput(getActivity(), nameInput);
        }
        if (mobileInput != null) {
            AppUtils.hideSoftInput(getActivity(), mobileInput);
        }
    }

    @Override
    protected void onRequestResult(UFORequestType requestType, UFOHttpCode statusCode, Object obj) {
        // Only EUpdateProfile is handled; progress is hidden before success or failure is passed
        // to the base class helpers.
        switch (requestType) {
            case EUpdateProfile:
                hideProgress();
                if (statusCode == UFOHttpCode.EOk) {
                    handleRequestSuccess();
                }
                else {
                    handleRequestError(statusCode, obj);
                }
                break;
        }

    }
}
