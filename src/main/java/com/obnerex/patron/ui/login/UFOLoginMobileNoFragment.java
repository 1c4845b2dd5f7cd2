/*
 * Collects the phone number, then either signs up or updates the profile, as chosen by the signUp
 * argument. setupPhoneFields pre-fills a country code and region, then splits a stored
 * "+<code><number>" phone across the two fields. Watchers on both fields enable done only while
 * both are non-empty. Done stores "+" + code + number in the account, and onRequestResult opens
 * the allergies screen when either request succeeds. The country picker reports through
 * onCountrySelected; in profile mode, back logs out and leaves only from onComplete.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.SimpleCallback;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.settings.countryPicker.Country;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

import org.json.JSONObject;

public class UFOLoginMobileNoFragment extends UFOLoginBaseFragment implements View.OnClickListener, SimpleCallback, UFOCountryCodeFragment.OnCountrySelectedListener {
    private EditText mobileField;
    private EditText countryCodeField;
    private TextView regionText;
    private TextView nextButton;
    private ImageView checkIcon;

    /**
     * Picks between signUp and updateProfile on done, and changes what back does.
     */
    private boolean signUp = true;

    @Override
    protected String getScreenName() {
        return "UFOLoginMobileNoFragment";
    }

    public static UFOLoginMobileNoFragment newInstance(boolean signUp) {
        UFOLoginMobileNoFragment fragment = new UFOLoginMobileNoFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_SIGN_UP", signUp);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArguments();

        View rootView = inflater.inflate(R.layout.fragment_login_mobile_no, container, false);
        setupBackButton(rootView);
        setupTitle(rootView);
        // Must run before setupPhoneFields, since filling the mobile field calls updatePhoneCheck,
        // which uses nextButton.
        setupNextButton(rootView);
        setupEmail(rootView);
        setupPhoneFields(rootView);

        return rootView;
    }

    /**
     * A bundle without the key yields false here, because getBoolean is called without a default.
     * newInstance always sets the key.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            signUp = bundle.getBoolean("EXTRA_SIGN_UP");
        }
    }

    private void setupBackButton(View rootView) {
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
    }

    private void setupTitle(View rootView) {
        TextView titleText = (TextView) rootView.findViewById(R.id.text_title);
        titleText.setText(R.string.title_my_profile);
    }

    private void setupNextButton(View rootView) {
        nextButton = (TextView) rootView.findViewById(R.id.btn_next);
        nextButton.setText(R.string.btn_done);
        nextButton.setEnabled(false);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(this);
    }

    private void setupEmail(View rootView) {
        TextView emailText = (TextView) rootView.findViewById(R.id.text_email_address);
        populateText(emailText);
    }

    private void setupPhoneFields(View rootView) {
        regionText = (TextView) rootView.findViewById(R.id.text_region);
        countryCodeField = (EditText) rootView.findViewById(R.id.text_country_code);

        String country = AppUtils.getLocalCountry(getActivity());
        // Falls back to the default-country resource when no local country is found, and to code
        // "1" when AppUtils.getIsoByPrefix returns nothing for it.
        if (TextUtils.isEmpty(country)) {
            country = getResources().getString(R.string.text_default_country);
        }
        regionText.setText(country);

        String countryCode = AppUtils.getIsoByPrefix(getContext(), country);
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "1";
        }
        // Set before the watcher is attached, so this first value does not fire it.
        countryCodeField.setText(countryCode);
        countryCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // The region label changes only when the typed code maps to a non-empty name;
                // otherwise it keeps the previous region. The phone check is rerun because the
                // code is one of its two conditions.
                String localRegion = AppUtils.getCountryNameByPrefix(getContext(), text);
                if (localRegion.length() > 0) {
                    regionText.setText(localRegion);
                }

                text = mobileField.getText().toString();
                updatePhoneCheck(text);
            }
        });

        FrameLayout countryButton = (FrameLayout) rootView.findViewById(R.id.btn_country_code_next);
        countryButton.setOnClickListener(this);

        mobileField = (EditText) rootView.findViewById(R.id.edit_mobile_no);
        mobileField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                updatePhoneCheck(text);
            }
        });

        // checkIcon must be found before mobileField.setText, which fires the watcher, and
        // updatePhoneCheck touches the icon.
        checkIcon = (ImageView) rootView.findViewById(R.id.image_check);

        String phone = "";
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null) {
            phone = account.getPhone();
        }
        // A stored phone carries "+" and the country code, so they are moved into the code field.
        if (phone != null && phone.startsWith("+")) {
            // Tries the 1-, 2- and 3-digit codes after "+" in that order and keeps the first that
            // AppUtils names. For "+4412345", i=2 tests "4"; if that has no name, i=3 tests "44",
            // and on a match the code becomes "44" and the number "12345". With no match, the
            // whole string including "+" goes into the number field.
            for (int i = 2; i <= Math.min(4, phone.length()); i++) {
                String prefix = phone.substring(1, i);
                if (AppUtils.getCountryNameByPrefix(getContext(), prefix).length() > 0) {
                    // This setText fires the code watcher, so mobileField and checkIcon must
                    // already be assigned.
                    countryCodeField.setText(prefix);
                    phone = phone.substring(i);
                    break;
                }
            }
        }
        // A null phone leaves the field empty, and the check then fails.
        mobileField.setText(phone);
        updatePhoneCheck(phone);
    }

    private void updatePhoneCheck(String phone) {
        // Both the number and the country code must be non-empty.
        boolean hasPhone = !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(countryCodeField.getText().toString());
        if (hasPhone) {
            checkIcon.setVisibility(View.VISIBLE);
            nextButton.setEnabled(true);
        } else {
            checkIcon.setVisibility(View.INVISIBLE);
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back: {
                // In profile mode, back logs out of both Facebook's LoginManager and DataHelpers
                // and returns at once. Leaving the screen waits for onComplete.
                if (!signUp) {
                    com.facebook.login.LoginManager.getInstance().logOut();
                    DataHelpers.getInstance().logout(this);
                    return;
                }

                if (host != null) {
                    host.onBack();
                }
                break;
            }

            case R.id.btn_country_code_next: {
                if (host != null) {
                    // The picker gets this fragment as its listener, so the chosen country arrives
                    // in onCountrySelected.
                    UFOCountryCodeFragment fragment = UFOCountryCodeFragment.newInstance();
                    fragment.setListener(this);
                    host.replaceFragment(this, fragment);
                }
                break;
            }

            case R.id.btn_next: {
                // Code "44" with number "12345" gives "+4412345", the shape setupPhoneFields
                // splits again when the screen is rebuilt.
                String phone = "+" + countryCodeField.getText().toString() + mobileField.getText().toString();
                Account account = AppPreferences.getInstance().getAccount();
                // Saved only when the phone actually changed. Without an account, a new one
                // holding just the phone is set.
                if (account != null) {
                    if (!account.getPhone().equals(phone)) {
                        account.setPhone(phone);
                        AppPreferences.getInstance().saveAccount();
                    }
                } else {
                    account = new Account();
                    account.setPhone(phone);
                    AppPreferences.getInstance().setAccount(account);
                }

                String name = account.getName();
                String email = account.getEmail();
                // Sign-up sends the whole account; profile mode sends only name, phone and email,
                // built into JSON.
                if (signUp) {
                    trackEvent("Sign up", "Done");
                    showProgressResource(R.string.progress_signuping);

                    // Sign-up.
                    DataHelpers.getInstance().signUp(account);
                } else {
                    JSONObject object = Account.createRegistrationJson(name, phone, email);
                    showProgressResource(R.string.progress_saving);

                    // Update account additional info, such as name and phone.
                    DataHelpers.getInstance().updateProfile(account, object);
                }
                break;
            }
        }
    }

    @Override
    public void onComplete() {
        // Logout reports on the DataHelpers thread, so the fragment stack is changed on the UI
        // thread.
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (host != null) {
                    host.onBack();
                }
            }
        });
    }

    @Override
    public void onCountrySelected(Country country) {
        showCountry(country);
    }

    /**
     * The keyboard follows the fragment's state: it is shown for the number field on resume or
     * unhide and hidden on pause or hide.
     */
    @Override
    public void resumeFragment() {
        super.resumeFragment();
        showKeyboard(mobileField);
    }

    @Override
    public void pauseFragment() {
        super.pauseFragment();
        hideKeyboard(mobileField);
    }

    @Override
    protected void onRequestResult(UFORequestType action, UFOHttpCode code, Object data) {
        switch (action) {
            case ESignUp:
            // Both requests share one outcome. Success replaces this screen with the allergies
            // screen in its ELogin mode; failure goes to handleHttpError.
            case EUpdateProfile: {
                dismissProgressDialog();
                if (code == UFOHttpCode.EOk) {
                    if (host != null) {
                        host.replaceFragment(this, UFOLoginAllergiesFragment.newInstance(UFOLoginAllergiesFragment.UFOAllergiesType.ELogin.getCode()));
                    }
                } else {
                    handleHttpError(code, data);
                }
            }
            break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            hideKeyboard(mobileField);
        } else {
            showKeyboard(mobileField);
        }
    }

    /**
     * The code's setText fires the watcher, which may write a region looked up from the code. The
     * picker's region name is written afterwards and wins. A null country changes nothing.
     */
    private void showCountry(Country country) {
        if (country != null) {
            countryCodeField.setText(country.getDialCode());
            regionText.setText(country.getRegionName());
        }
    }

}
