/*
 * Collects a payment card's number, expiry and CVC and a billing country, plus state, city and ZIP
 * for a United States address. It enables the confirm button once the required fields are filled
 * and submits the card through DataHelpers.bindCard. Text-change callbacks drive updateDoneButton
 * and updateCardLogo, but only between resumeFragment and pauseFragment, because
 * registerTextListeners and unregisterTextListeners attach and clear them. Expiry comes from a
 * month/year DatePicker instead of the keyboard, the country from a picker dialog and the state
 * from a separate fragment that calls back onStateSelected; the number can also come from a
 * card.io scan. On confirm, submitCard parses and checks the input with the Stripe Card model
 * before building JSON, and the result comes back through onRequestResult as an EBindCard request.
 */
package com.obnerex.patron.ui.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.CardPaymentData;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.common.UFOEditTextView;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.fragments.UFORequestUpdateFragment;
import com.obnerex.patron.ui.settings.countryPicker.UFOCountryPicker;
import com.obnerex.patron.ui.settings.countryPicker.CountrySelectListener;
import com.stripe.android.model.Card;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.json.JSONObject;

public class UFOSettingsEditCreditCardFragment extends UFORequestUpdateFragment implements View.OnClickListener, UFOEditTextView.OnTextChangeListener, UFOSelectStateFragment.StateSelectListener {

    private UFOEditTextView cardNumberInput;
    private UFOEditTextView expiryInput;
    private UFOEditTextView cvcInput;
    private UFOEditTextView zipInput;
    private UFOEditTextView cityInput;
    private UFOEditTextView stateInput;
    private UFOEditTextView countryInput;
    private TextView doneButton;
    private DatePicker datePicker;
    private FrameLayout stateLayout;

    private UFOCountryPicker countryPicker;

    /**
     * Type string read from the EXTRA_TYPE argument and passed unchanged into the card JSON; it
     * stays empty when the no-argument newInstance is used.
     */
    private String cardType = "";
    /**
     * Mirrors the Done button's enabled state; only updateDoneButton recomputes it, so it is false
     * until the first text change or state pick.
     */
    private boolean formValid = false;
    /**
     * True when the chosen country is not the United States. In that case state, city and ZIP are
     * hidden, skipped by the form check and sent as empty strings.
     */
    private boolean isForeignAddress = false;

    /**
     * Tracks whether the card number field is empty, which decides whether the scan icon is shown.
     */
    private boolean cardNumberEmpty = true;

    @Override
    protected String getScreenName() {
        return "UFOSettingsEditCreditCardFragment";
    }

    public static UFOSettingsEditCreditCardFragment newInstance() {
        return new UFOSettingsEditCreditCardFragment();
    }

    /**
     * Stores type under EXTRA_TYPE, which loadCardType reads back in onCreateView.
     */
    public static UFOSettingsEditCreditCardFragment newInstance(String type) {
        UFOSettingsEditCreditCardFragment fragment = new UFOSettingsEditCreditCardFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_manual_add_credit_card, container, false);
        // The card type is loaded before the views are built. initDatePicker runs after
        // initInputFields because its date listener writes into expiryInput, which initInputFields
        // assigns.
        loadCardType();
        initHeader(view);
        initInputFields(view);
        initDatePicker(view);
        return view;
    }

    private void loadCardType() {
        Bundle args = getArguments();
        if (args != null) {
            cardType = args.getString("EXTRA_TYPE", "");
        }
    }

    private void initHeader(View view) {
        ImageButton backButton = (ImageButton) view.findViewById(R.id.btn_back);
        TextView headerText = (TextView) view.findViewById(R.id.text_title);
        headerText.setText(getString(R.string.text_add_credit_Card));
        doneButton = (TextView) view.findViewById(R.id.btn_done);
        doneButton.setText(getString(R.string.btn_confirm_add));
        doneButton.setVisibility(View.VISIBLE);
        // No check has run yet, so the button starts disabled here.
        doneButton.setEnabled(formValid);
        doneButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
    }

    private void initInputFields(View view) {
        cardNumberInput = (UFOEditTextView) view.findViewById(R.id.edit_number);
        // The logo set here is the scan icon; a click listener further down turns it into the
        // card.io trigger.
        cardNumberInput.setup(R.mipmap.scan_credit_card, getString(R.string.item_card_number), UFOEditTextView.EditTextType.CARD, "");
        cardNumberInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        expiryInput = (UFOEditTextView) view.findViewById(R.id.edit_date);
        expiryInput.setup(0, getString(R.string.item_expiry_date), UFOEditTextView.EditTextType.EXPIRY,
                getResources().getString(R.string.text_expire_date));
        expiryInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // TYPE_NULL keeps the soft keyboard from typing into the expiry field, so its text is
        // written only by the DatePicker listener as MM/YY digits.
        expiryInput.getEditText().setInputType(InputType.TYPE_NULL);

        cvcInput = (UFOEditTextView) view.findViewById(R.id.edit_cvc);
        String hint = AppUtils.getStringById(R.string.text_input_the_3_4_digit_code);
        cvcInput.setup(R.mipmap.cc_cvc, getString(R.string.text_cvc), UFOEditTextView.EditTextType.CVC, hint);
        cvcInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        countryInput = (UFOEditTextView) view.findViewById(R.id.edit_country);
        countryInput.setup(0, getString(R.string.text_country), UFOEditTextView.EditTextType.NONE, "");
        countryInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The country text is likewise not typed; it is set only through setCountry.
        countryInput.getEditText().setInputType(InputType.TYPE_NULL);

        cityInput = (UFOEditTextView) view.findViewById(R.id.edit_city);
        cityInput.setup(0, getString(R.string.text_city), UFOEditTextView.EditTextType.NONE, "");
        cityInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        stateInput = (UFOEditTextView) view.findViewById(R.id.edit_state);
        stateInput.setup(0, getString(R.string.text_state), UFOEditTextView.EditTextType.NONE, "");
        stateInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // State starts at Alabama so a US address has a value; setAddressFieldsVisible puts it
        // back each time a US country is chosen.
        stateInput.setEditTextString(getString(R.string.text_alabama));

        zipInput = (UFOEditTextView) view.findViewById(R.id.edit_zip_code);
        zipInput.setup(0, getString(R.string.text_zip_code), UFOEditTextView.EditTextType.NONE, "");
        zipInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        zipInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The ZIP is numeric and capped at 10 characters.
        zipInput.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        // Foreign is the default until a country is known; prefillCountry below may switch it off
        // when the device country is the United States.
        isForeignAddress = true;
        // The month/year picker is shown only while the expiry field has focus, and the keyboard
        // is hidden first so the two don't overlap.
        expiryInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AppUtils.hideSoftInput(getActivity(), expiryInput.getEditText());
                    datePicker.setVisibility(View.VISIBLE);
                } else {
                    datePicker.setVisibility(View.GONE);
                }
            }
        });

        stateInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showStateSelector();
                }
            }
        });

        countryPicker = UFOCountryPicker.newInstance(getString(R.string.dialog_select_country_region));
        // A chosen country closes the dialog and goes through setCountry, which also shows or
        // hides the US address fields.
        countryPicker.setListener(new CountrySelectListener() {
            @Override
            public void onCountrySelected(String countryName, String code, int flagResId) {
                countryPicker.dismiss();
                setCountry(countryName, flagResId);
            }
        });
        countryInput.getLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryPicker.show(getActivity().getSupportFragmentManager(), "COUNTRY_PICKER");
            }
        });
        // Focusing the country field also opens the picker. Clearing focus right away means a
        // later focus fires this listener again instead of the field staying focused.
        countryInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    countryPicker.show(getActivity().getSupportFragmentManager(), "COUNTRY_PICKER");
                    v.clearFocus();
                }
            }
        });

        ImageView nextButton = (ImageView) view.findViewById(R.id.image_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStateSelector();
            }
        });

        cardNumberInput.getLogo().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardScan(v);
            }
        });

        stateLayout = (FrameLayout) view.findViewById(R.id.layout_state);

        // Touches on the state text and the next arrow are also passed to stateLayout (see
        // touchListener).
        stateInput.getEditText().setOnTouchListener(touchListener);
        nextButton.setOnTouchListener(touchListener);

        // This must run after stateLayout, zipInput and cityInput are assigned, because setCountry
        // reaches them through setAddressFieldsVisible.
        prefillCountry();

        // Pairs card number with CVC, CVC with expiry, ZIP with city, and city back round to card
        // number for editor actions.
        cardNumberInput.bindEditorActions(cvcInput, getActivity());
        cvcInput.bindEditorActions(expiryInput, getActivity());
        zipInput.bindEditorActions(cityInput, getActivity());
        cityInput.bindEditorActions(cardNumberInput, getActivity());

    }

    /**
     * Launches card.io for the number alone: expiry, CVV and postal code are not required, and
     * manual entry and the logo are suppressed. The EScanCreditCard request code lets
     * onActivityResult recognise the reply.
     */
    public void startCardScan(View view) {
        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);

        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_INSTRUCTIONS,
                "");

        startActivityForResult(scanIntent, UFODisplayType.EScanCreditCard.getCode());
    }

    /**
     * The keyboard is hidden even when no navigator is set. Otherwise the state screen is pushed
     * with this fragment as listener, so the pick returns through onStateSelected.
     */
    private void showStateSelector() {
        AppUtils.hideSoftInput(getActivity(), expiryInput.getEditText());

        if (navigator == null) {
            return;
        }

        UFOSelectStateFragment statesFragment = UFOSelectStateFragment.newInstance();
        statesFragment.setListener(this);
        navigator.showFragment(this, statesFragment);
    }

    /**
     * Showing the fields resets the state to Alabama, which discards any earlier pick. Hiding them
     * leaves their text in place, but submitCard ignores it because isForeignAddress is then true.
     */
    private void setAddressFieldsVisible(boolean visible) {
        if (visible) {
            stateLayout.setVisibility(View.VISIBLE);
            zipInput.setVisibility(View.VISIBLE);
            cityInput.setVisibility(View.VISIBLE);
            stateInput.setEditTextString(getString(R.string.text_alabama));
        } else {
            stateLayout.setVisibility(View.GONE);
            zipInput.setVisibility(View.GONE);
            cityInput.setVisibility(View.GONE);
        }
    }

    private void initDatePicker(View view) {
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        // Only month and year are needed, so the day column is hidden
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The day column is looked up by the framework's internal "day" id; if the id is 0 or
            // no view matches, the column stays visible.
            int resId = Resources.getSystem().getIdentifier("day", "id", "android");
            if (resId != 0) {
                View dayPicker = datePicker.findViewById(resId);
                if (dayPicker != null)
                    dayPicker.setVisibility(View.GONE);
            }
        } else {
            // Before Lollipop, reflection searches the picker's own declared fields for one named
            // mDayPicker or mDaySpinner and hides the view it holds.
            Field f[] = datePicker.getClass().getDeclaredFields();
            for (Field field : f) {
                if (field.getName().equals("mDayPicker") || field.getName().equals("mDaySpinner")) {
                    field.setAccessible(true);
                    Object dayPicker = null;
                    try {
                        dayPicker = field.get(datePicker);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    if (dayPicker != null)
                        ((View) dayPicker).setVisibility(View.GONE);
                }
            }
        }

        Calendar today = Calendar.getInstance();
        int currentYear = today.get(Calendar.YEAR);
        int currentMonth = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DAY_OF_MONTH);

        // The minimum is 10 seconds before now, so the starting date given to init is not earlier
        // than the minimum and past months cannot be picked.
        datePicker.setMinDate(today.getTimeInMillis() - 10000);
        // The picker starts on today. The listener runs only on a change, so the expiry field
        // stays empty until the user moves the picker.
        datePicker.init(currentYear, currentMonth, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // monthOfYear is zero-based, so monthOfYear 2 becomes "3" and is padded to "03".
                // The year is reduced modulo 1000 before the slash, and submitCard later splits
                // this text back apart on "/".
                String month = String.valueOf(monthOfYear + 1);
                if (month.length() <= 1) {
                    month = "0" + month;
                }
                String fullDate = month + "/" + year % 1000;
                expiryInput.setEditTextString(fullDate);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the scan request is handled. A null intent or a reply without EXTRA_SCAN_RESULT, as
        // when the scan is cancelled, changes nothing.
        if (requestCode == UFODisplayType.EScanCreditCard.getCode()) {

            if (intent != null && intent.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = intent.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // The scanned number fills the field, and updateCardLogo then hides the scan icon
                // because the field is no longer empty.
                String result = scanResult.getFormattedCardNumber();
                cardNumberInput.setEditTextString(result);
                updateCardLogo();

                // Never log a raw card number
                String resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";

                if (scanResult.isExpiryValid()) {
                    resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                }

                if (scanResult.cvv != null) {
                    // Never log or display a CVV
                    resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
                }

                if (scanResult.postalCode != null) {
                    resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                AppUtils.hideKeyboard(getActivity());
                if (navigator != null) {
                    navigator.goBack();
                }
                break;
            // Progress is shown before submitCard. The failure branches of submitCard and
            // saveCardToProfile hide it again; once a request is sent, onRequestResult hides it.
            case R.id.btn_done:
                AppUtils.hideKeyboard(getActivity());
                showProgressMessage(getString(R.string.progress_binding_card));
                submitCard();
                trackEvent("Add card", "Confirm");
                break;
        }
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();

        // Listeners are attached only while resumed and detached in pauseFragment. Text set
        // while paused does not re-run the form checks.
        registerTextListeners();
    }

    @Override
    public void pauseFragment() {
        super.pauseFragment();

        unregisterTextListeners();
        AppUtils.hideKeyboard(getActivity());
    }

    /**
     * Every input reports to onEditTextChanged, which does not look at which field changed.
     */
    private void registerTextListeners() {
        cardNumberInput.setOnTextChangeListener(this);
        cvcInput.setOnTextChangeListener(this);
        expiryInput.setOnTextChangeListener(this);
        zipInput.setOnTextChangeListener(this);
        cityInput.setOnTextChangeListener(this);
        stateInput.setOnTextChangeListener(this);
        countryInput.setOnTextChangeListener(this);
    }

    private void unregisterTextListeners() {
        cardNumberInput.setOnTextChangeListener(null);
        cvcInput.setOnTextChangeListener(null);
        expiryInput.setOnTextChangeListener(null);
        zipInput.setOnTextChangeListener(null);
        cityInput.setOnTextChangeListener(null);
        stateInput.setOnTextChangeListener(null);
        countryInput.setOnTextChangeListener(null);
    }

    @Override
    public void onEditTextChanged(UFOEditTextView v, Editable s) {
        updateDoneButton();
        updateCardLogo();
    }
    private void updateDoneButton() {

        // Only emptiness is checked here; format checks wait for submitCard. Card number, expiry,
        // CVC and country are always required, while city, state and ZIP are required only for a
        // US address. For example, with the United States chosen and the ZIP empty, the button
        // stays disabled.
        formValid = !TextUtils.isEmpty(cardNumberInput.getEditTextString())
                && !TextUtils.isEmpty(expiryInput.getEditTextString())
                && !TextUtils.isEmpty(cvcInput.getEditTextString())
                && !TextUtils.isEmpty(countryInput.getEditTextString())
                && (isForeignAddress || ((!TextUtils.isEmpty(cityInput.getEditTextString())
                    && !TextUtils.isEmpty(stateInput.getEditTextString())
                    && !TextUtils.isEmpty(zipInput.getEditTextString()))));
        doneButton.setEnabled(formValid);
    }

    private void updateCardLogo() {

        cardNumberEmpty = cardNumberInput.getEditTextString().isEmpty();
        // The scan icon is visible only while no number has been entered.
        cardNumberInput.getLogo().setVisibility(cardNumberEmpty ? View.VISIBLE : View.GONE);
    }

    private void submitCard() {
        String cardNumberStr = cardNumberInput.getEditTextString();
        String securityCodeStr = cvcInput.getEditTextString();
        String expiryDate = expiryInput.getEditTextString();
        String cityStr = cityInput.getEditTextString();
        String stateStr = stateInput.getEditTextString();
        String zipStr = zipInput.getEditTextString();
        String countryStr = countryInput.getEditTextString();

        // Exactly two parts are needed, for example "03/27" gives month 3 and year 27. Any other
        // split count falls through to the error message below.
        String[] parts = expiryDate.split("/");
        boolean dateValid = parts.length == 2;
        if (dateValid) {
            int expMonth = Integer.parseInt(parts[0]);
            // A month outside 1 to 12 ends the flow here with the error message and no request.
            if (expMonth < 1 || expMonth > 12) {
                hideProgress();
                showMessage(getString(R.string.text_invalid_credit_card_please_check_your_credit_card_details));
            }
            else {
                int expYear = Integer.parseInt(parts[1]);
                // Number, month, year and CVC are checked together by the Stripe Card model; a
                // failed check shows the same error message.
                Card card = new Card(cardNumberStr, expMonth, expYear, securityCodeStr);
                boolean cardValid = card.validateCard();
                if (cardValid) {
                    // A foreign address sends empty state, city and ZIP even if the hidden fields
                    // still hold text.
                    JSONObject cardJson = isForeignAddress ? CardPaymentData.buildCardJson(cardType, cardNumberStr, expMonth, expYear, securityCodeStr,
                            countryStr, "", "", "")
                            : CardPaymentData.buildCardJson(cardType, cardNumberStr, expMonth, expYear, securityCodeStr,
                            countryStr, stateStr, cityStr, zipStr);
                    saveCardToProfile(cardJson);
                }
                else {
                    hideProgress();
                    showMessage(getString(R.string.text_invalid_credit_card_please_check_your_credit_card_details));
                }
            }
        }
        else {
            hideProgress();
            showMessage(getString(R.string.text_invalid_credit_card_please_check_your_credit_card_details));
        }
    }

    private void saveCardToProfile(JSONObject cardJson) {
        AppPreferences prefs = AppPreferences.getInstance();
        Account account = prefs.getAccount();
        // Without an account, or with one whose isEffective is false, the progress is hidden and
        // no request is sent, and no message is shown.
        if (account == null || !account.isEffective()) {
            hideProgress();
            return;
        }

        DataHelpers loader = DataHelpers.getInstance();
        // The reply arrives in onRequestResult as EBindCard.
        loader.bindCard(account, cardJson);
    }

    @Override
    protected void onRequestResult(UFORequestType requestType, UFOHttpCode statusCode, Object obj) {
        // Only EBindCard is handled. Progress is hidden on both success and failure before the
        // outcome is passed to the base class helpers.
        switch (requestType) {
            case EBindCard:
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

    @Override
    public void onStateSelected(String state) {
        // An empty pick keeps the previous state. The form check is called directly because the
        // text listeners may be detached while the state screen is in front.
        if (!TextUtils.isEmpty(state)) {
            stateInput.setEditTextString(state);
        }

        updateDoneButton();
    }

    private void prefillCountry() {
        String countryCode = AppUtils.getLocalCountry(getContext());
        String name = AppUtils.getCountryNameByPrefix(getContext(), countryCode);
        // The flag resource is found by name, for example a name of "Canada" gives "flag_canada".
        String field = "flag_" + name.toLowerCase();
        int resId = AppUtils.getIntFieldByName(field);
        // The country is set only for a non-empty code with a positive resource id; otherwise it
        // stays empty and the form cannot be confirmed until one is picked.
        if (countryCode != null && countryCode.length() > 0 && resId > 0) {
            // Set local country
            setCountry(name, resId);
            Log.d("UFOSEditCreditCardFrag", "==========country: " + countryCode + " countryCode: " + resId + " code:  =========");
        }

    }

    private void setCountry(String countryName, Integer flagResId) {
        // The name is compared without regard to case against the localized United States string.
        boolean unitedStates = countryName.equalsIgnoreCase(getString(R.string.text_united_states));
        setAddressFieldsVisible(unitedStates);
        // isForeignAddress and the visibility change come before the text is set, so the form
        // check fired by the country text sees the new address mode.
        isForeignAddress = !unitedStates;
        countryInput.setLogo(flagResId);
        countryInput.setEditTextString(countryName);
    }

    /**
     * Forwards each touch to stateLayout as well; returning false lets the touched view also
     * handle the event as usual.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            stateLayout.onTouchEvent(event);
            return false;
        }
    };
}
