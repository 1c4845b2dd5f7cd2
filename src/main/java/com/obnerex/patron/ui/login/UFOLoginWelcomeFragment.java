/*
 * Runs the first login step, where the user enters an email or chooses Facebook login. A valid
 * email enables Next, which stores the trimmed address in the saved Account and either asks the
 * server to check it through DataHelpers or, for an account with an id whose email is unchanged,
 * goes straight to the login step. The server's answer arrives in onRequestResult: a known email
 * leads to the login step, and an ENFUser error resets the account and opens sign-up. Facebook
 * login runs through FacebookLoginHelper with this fragment as listener, activity results are
 * forwarded to the SDK's CallbackManager, and an EFBSignIn result either closes the activity or
 * asks for a phone number.
 */
package com.obnerex.patron.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.facebook.FacebookLoginHelper;
import com.obnerex.patron.facebook.FacebookLoginListener;
import com.obnerex.patron.helpers.CardHistoryStore;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.network.request.ErrorResponse;
import com.obnerex.patron.network.request.UFOErrorCode;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.guide.UFOGuideFragment;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;
import com.obnerex.patron.util.Logger;

public class UFOLoginWelcomeFragment extends UFOLoginBaseFragment implements View.OnClickListener, FacebookLoginListener {

    /**
     * Argument key for the skip flag; newInstance writes it and readArguments reads it back.
     */
    private final static String EXTRA_SKIP = "EXTRA_SKIP";

    /**
     * Stays false when the fragment has no arguments, which makes the cancel button a plain
     * cancel.
     */
    private boolean skipEnabled = false;
    /**
     * Created in setupFacebookButton during onCreateView and used by both the Facebook login call
     * and onActivityResult.
     */
    private CallbackManager facebookCallbackManager;
    private EditText emailField;
    private ImageView emailCheckImage;
    private TextView nextButton;

    @Override
    protected String getScreenName() {
        return "UFOLoginWelcomeFragment";
    }

    /**
     * The flag goes into the fragment arguments rather than a field, so Android restores it when
     * it recreates the fragment.
     */
    public static UFOLoginWelcomeFragment newInstance(boolean aSkip) {
        UFOLoginWelcomeFragment fragment = new UFOLoginWelcomeFragment();

        Bundle args = new Bundle();
        args.putBoolean(EXTRA_SKIP, aSkip);
        fragment.setArguments(args);

        return fragment;
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            skipEnabled = arguments.getBoolean(EXTRA_SKIP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are read first because setupCancelButton picks its label from skipEnabled.
        readArguments();
        View view = inflater.inflate(R.layout.fragment_login_welcome, container, false);

        setupCancelButton(view);
        // Next is set up before the email field: filling that field fires its watcher, which
        // enables or disables nextButton.
        setupNextButton(view);
        setupEmailField(view);
        setupFacebookButton(view);

        return view;
    }

    private void setupCancelButton(View aView) {
        TextView cancelButton = (TextView) aView.findViewById(R.id.btn_cancel);

        if (skipEnabled) {
            cancelButton.setText(R.string.btn_skip);
        } else {
            cancelButton.setText(R.string.btn_cancel);
        }
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(this);
    }

    private void setupNextButton(View aView) {
        nextButton = (TextView) aView.findViewById(R.id.btn_next);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(this);
    }

    private void setupEmailField(View aView) {
        emailField = (EditText) aView.findViewById(R.id.edit_email);
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = s.toString();
                updateEmailCheck(email);
            }
        });

        // The icon must be found before the setText call below, since the watcher it fires calls
        // updateEmailCheck.
        emailCheckImage = (ImageView) aView.findViewById(R.id.image_check);

        // Any saved email is prefilled, and updateEmailCheck is also called directly so Next and
        // the icon match the prefilled text.
        String email = "";
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null) {
            email = account.getEmail();
        }
        emailField.setText(email);
        updateEmailCheck(email);
    }

    private void setupFacebookButton(View aView) {
        facebookCallbackManager = CallbackManager.Factory.create();

        Button facebookButton = (Button) aView.findViewById(R.id.btn_facebook_connect);
        facebookButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding the result lets the Facebook SDK deliver the login outcome to the callbacks
        // registered on this manager.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void updateEmailCheck(String email) {
        // Next and the check icon follow the same AppUtils.isValidEmail result, so they always
        // change together.
        boolean isValid = AppUtils.isValidEmail(email);
        nextButton.setEnabled(isValid);
        emailCheckImage.setVisibility(isValid ? View.VISIBLE: View.INVISIBLE);
    }

    @Override
    public void onClick(View aView) {
        switch (aView.getId()) {
            case R.id.btn_cancel: {
                // In skip mode, hasGuided simply ends the flow. Otherwise the guide is
                // marked as shown and opened. In cancel mode the flow always ends.
                if (skipEnabled) {
                    if (host != null) {
                        if (AppPreferences.getInstance().hasGuided()) {
                            if (host != null) {
                                host.onComplete();
                            }
                        } else {
                            AppPreferences.getInstance().setHasGuided(true);
                            host.showFragment(this, UFOGuideFragment.newInstance());
                        }
                    }
                } else {
                    if (host != null) {
                        host.onComplete();
                    }
                }
            }
            break;

            case R.id.btn_facebook_connect:
                startFacebookLogin();
                // The tracking event is sent as soon as login starts, before any outcome is known.
                trackEvent("Sign in", "Sign in with Facebook", "Facebook connect");
                break;

            case R.id.btn_next: {
                String email = emailField.getText().toString().trim();
                Account account = AppPreferences.getInstance().getAccount();
                // Stays false for a newly created Account, so for it the choice below rests on
                // hasId alone.
                boolean isNewEmail = false;
                if (account != null) {
                    if (!account.getEmail().equals(email)) {
                        isNewEmail = true;
                        account.setEmail(email);
                        AppPreferences.getInstance().saveAccount();
                    }
                } else {
                    account = new Account();
                    account.setEmail(email);
                    AppPreferences.getInstance().setAccount(account);
                }

                // A known account only needs re-checking when its email changed
                if (account.hasId()) {
                    if (isNewEmail) {
                        showProgressResource(R.string.progress_checking);
                        DataHelpers.getInstance().checkEmail(account, email);
                    } else {
                        // No request and no progress dialog on this path; the login step opens
                        // directly.
                        host.showFragment(this, UFOLoginFragment.newInstance(true));
                    }
                } else {
                    showProgressResource(R.string.progress_checking);
                    DataHelpers.getInstance().checkEmail(account, email);
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Facebook Connect
     *
     */

    @Override
    public void onLoginStart() {
        // The dialog shown here is dismissed in the EFBSignIn branch of onRequestResult.
        showProgressResource(R.string.progress_login_with_facebook);
    }

    @Override
    public void onLoginCancel() {
        Log.d("UFOLWelcomeFragment", "cancel FB login");
        showErrorMessage(getString(R.string.text_cancel_login_with_facebook));
    }

    @Override
    public void onLoginError(FacebookException exception) {
        // A null exception leaves the screen unchanged; otherwise its message is both logged and
        // shown.
        if (exception != null) {
            Log.d("UFOLWelcomeFragment", exception.getMessage());
            showErrorMessage(exception.getMessage());
        }
    }

    private void startFacebookLogin() {
        // The listener is set before logIn so the start, cancel and error callbacks reach this
        // fragment.
        FacebookLoginHelper.getInstance().setListener(this);
        FacebookLoginHelper.getInstance().logIn(this, facebookCallbackManager);
    }

    @Override
    protected void onRequestResult(UFORequestType aRequest, UFOHttpCode aCode, Object aResponse) {
        // Every result is logged before dispatch, including request types this fragment ignores.
        Logger.log("UFOLWelcomeFragment", String.format("requestUpdate: %s, aCode: %s", aRequest, aCode));

        switch (aRequest) {
            // OK means the email is known, which leads to login. The ENFUser error leads to
            // sign-up. Other failures go to the shared handler.
            case ECheckEmail:
                dismissProgressDialog();
                if (aCode == UFOHttpCode.EOk) {
                    if (host != null) {
                        host.showFragment(this, UFOLoginFragment.newInstance(true));
                    }
                } else {
                    // Every failure but ENFUser reaches the handler, with or without an
                    // ErrorResponse.
                    if (aResponse instanceof ErrorResponse) {
                        ErrorResponse errorResponse = (ErrorResponse) aResponse;
                        if (errorResponse.getErrorCode() == UFOErrorCode.ENFUser) {
                            // After reset(true) the account is saved again, so the cleared state
                            // is persisted before the sign-up step restores its password from it.
                            AppPreferences.getInstance().getAccount().reset(true);
                            AppPreferences.getInstance().saveAccount();
                            if (host != null) {
                                host.showFragment(this, UFOLoginSignUpFragment.newInstance());
                            }
                            // This break leaves the switch, so an ENFUser error skips
                            // handleHttpError.
                            break;
                        }
                    }
                    handleHttpError(aCode, aResponse);
                }
                break;

            case EFBSignIn: {
                dismissProgressDialog();
                if (aCode == UFOHttpCode.EOk) {
                    // Stored card history is cleared after a successful Facebook sign-in.
                    CardHistoryStore.getInstance().removeCards();

                    Account account = AppPreferences.getInstance().getAccount();
                    // With no phone on the account the mobile number step follows; with a phone,
                    // or with no account at all, the activity closes.
                    if (account != null && TextUtils.isEmpty(account.getPhone())) {
                        showMobileNoScreen();
                    } else {
                        getActivity().finish();
                    }
                } else {
                    // On failure the Facebook SDK login is logged out before the shared error
                    // handling runs.
                    LoginManager.getInstance().logOut();
                    handleHttpError(aCode, aResponse);
                }
            }
            break;

            default:
                break;
        }
    }

    private void showMobileNoScreen() {
        if (host != null) {
            host.showFragment(this, UFOLoginMobileNoFragment.newInstance(false));
        }
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();

        // The keyboard follows the email field through resume, pause and hide changes.
        showKeyboard(emailField);
    }

    @Override
    public void pauseFragment() {
        super.pauseFragment();

        hideKeyboard(emailField);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            hideKeyboard(emailField);
        } else {
            showKeyboard(emailField);
        }
    }
}
