/*
 * Runs the password step of sign-up: the user types a password and a confirmation, and Next
 * enables only when the password has at least eight characters and the confirmation matches it.
 * Text watchers on both fields copy the text into the password and confirmPassword fields. They
 * then refresh the hint, the two check icons and Next, so the view state is recomputed from those
 * two strings after each edit. On Next the password is written into the stored Account, creating
 * one if none exists, and the host is asked to show the name step; Back asks the host to finish.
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

public class UFOLoginSignUpFragment extends UFOLoginBaseFragment implements View.OnClickListener {

    private TextView nextButton;
    private EditText passwordField;
    private EditText confirmPasswordField;
    /**
     * Latest text of each field, copied by the watchers; null until the first text change, which
     * updateNextButton and updateConfirmIcon treat as empty through TextUtils.isEmpty.
     */
    private String password;
    private String confirmPassword;
    private ImageView passwordCheckImage;
    private ImageView confirmCheckImage;
    private TextView passwordHintText;

    @Override
    protected String getScreenName() {
        return "UFOLoginSignUpFragment";
    }

    public static UFOLoginSignUpFragment newInstance() {
        return new UFOLoginSignUpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_sign_up, container, false);

        setupBackButton(view);
        setupTitle(view);
        // Next is set up before the password fields because filling the password field fires its
        // watcher, which already calls updateNextButton on nextButton.
        setupNextButton(view);
        setupEmailAddress(view);
        setupPasswordFields(view);
        setupConfirmPasswordField(view);

        return view;
    }

    private void setupBackButton(View aView) {
        ImageButton backButton = (ImageButton) aView.findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
    }

    private void setupTitle(View aView) {
        TextView titleText = (TextView) aView.findViewById(R.id.text_title);
        titleText.setText(R.string.title_sign_up);
    }

    private void setupNextButton(View aView) {
        nextButton = (TextView) aView.findViewById(R.id.btn_next);
        nextButton.setVisibility(View.VISIBLE);
        // Starts disabled; only updateNextButton turns it on, once both strings qualify.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);
    }

    private void setupEmailAddress(View aButton) {
        TextView emailText = (TextView) aButton.findViewById(R.id.text_email_address);
        populateText(emailText);
    }

    private void setupPasswordFields(View aView) {
        passwordField = (EditText) aView.findViewById(R.id.edit_password);
        // The confirm icon is looked up before the watcher is added and before the setText call
        // below, because that watcher calls updateConfirmIcon.
        confirmCheckImage = (ImageView) aView.findViewById(R.id.image_confirm);

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String password = s.toString();
                UFOLoginSignUpFragment.this.password = password;
                updatePasswordHint(password);

                // The confirm icon is rechecked here too, since editing the password can make an
                // unchanged confirmation start or stop matching.
                updateConfirmIcon();
            }
        });

        confirmPasswordField = (EditText) aView.findViewById(R.id.confirm_password);
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String realPassword = s.toString();
                confirmPassword = realPassword;

                updateConfirmIcon();
            }
        });

        // Both views must be found before the setText call below, since the watcher it fires calls
        // updatePasswordHint.
        passwordCheckImage = (ImageView) aView.findViewById(R.id.image_check);
        passwordHintText = (TextView) aView.findViewById(R.id.text_hint);

        // The hint text itself stays fixed; updatePasswordHint only toggles its visibility.
        passwordHintText.setText(R.string.text_password_must_be_longer_than_eight_characters);

        // A stored password is restored into the field, or an empty string when no account is
        // saved; setText fires the watcher, which fills the password field and refreshes the
        // icons.
        String password = "";
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null) {
            password = account.getPassword();
        }
        passwordField.setText(password);
        updatePasswordHint(password);
    }

    private void setupConfirmPasswordField(View aView) {
        confirmPasswordField = (EditText) aView.findViewById(R.id.confirm_password);
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String realPassword = s.toString();
                confirmPassword = realPassword;

                updateConfirmIcon();
            }
        });

        confirmCheckImage = (ImageView) aView.findViewById(R.id.image_confirm);
    }

    /**
     * The confirm icon shows only when the confirmation has at least eight characters and equals
     * the password: with password "abcdefgh", typing "abcdefg" leaves it hidden at length 7, and
     * adding "h" shows it. Next is recomputed afterwards in every case.
     */
    private void updateConfirmIcon() {
        if (TextUtils.isEmpty(confirmPassword) || confirmPassword.length() <= 7) {
            confirmCheckImage.setVisibility(View.INVISIBLE);
        } else {
            confirmCheckImage.setVisibility(confirmPassword.equals(password) ? View.VISIBLE : View.INVISIBLE);
        }
        updateNextButton();
    }

    private void updateNextButton() {
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
            nextButton.setEnabled(false);
        } else {
            // Length is checked on the password alone; the equality test forces the confirmation
            // to the same length. For example "abcdefgh" with "abcdefgh" enables Next, while "abc"
            // with "abc" does not.
            boolean enabled = password.length() < 8 ? false : password.equals(confirmPassword);
            nextButton.setEnabled(enabled);
        }
    }

    /**
     * Drives the length hint and the check icon for the password. Under eight characters, empty
     * included, the hint shows and the icon hides. A null value returns without touching the icons
     * or the Next button.
     */
    private void updatePasswordHint(String password) {
        if (password != null) {
            int length = password.length();

            if (length >= 8) {
                passwordHintText.setVisibility(View.INVISIBLE);
                passwordCheckImage.setVisibility(View.VISIBLE);
            } else {
                passwordHintText.setVisibility(View.VISIBLE);
                passwordCheckImage.setVisibility(View.INVISIBLE);
            }
            updateNextButton();
        }
    }

    @Override
    public void onClick(View aView) {
        switch (aView.getId()) {
            case R.id.btn_back:
                if (host != null) {
                    host.onComplete();
                }
                break;

            case R.id.btn_next: {
                // The password is read from the field rather than the cached copy; an existing
                // account is saved only when the value changed, and a new Account is handed to
                // AppPreferences through setAccount.
                String password = passwordField.getText().toString();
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

                if (host != null) {
                    // Moving on waits for no request; the name step is shown right after the
                    // password is stored.
                    host.showFragment(this, UFOLoginNameFragment.newInstance());
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onRequestResult(UFORequestType aRequest, UFOHttpCode aCode, Object aResponse) {
        // Only an ESignUp result is acted on: success advances to the name step like Next, and any
        // other code goes to the shared error handling after the progress dialog closes. Other
        // request types are ignored.
        switch (aRequest) {
            case ESignUp:
                dismissProgressDialog();
                if (aCode == UFOHttpCode.EOk) {
                    if (host != null) {
                        host.showFragment(this, UFOLoginNameFragment.newInstance());
                    }
                } else {
                    handleHttpError(aCode, aResponse);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();

        // The keyboard is raised for the password field whenever this step becomes active, and
        // lowered when it pauses or is hidden below.
        showKeyboard(passwordField);
    }

    @Override
    public void pauseFragment() {
        super.pauseFragment();

        hideKeyboard(passwordField);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            hideKeyboard(passwordField);
        } else {
            showKeyboard(passwordField);
        }
    }
}
