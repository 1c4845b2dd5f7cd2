/*
 * Shared helpers for login screens: showing or hiding the soft keyboard for a field together with
 * its cursor and focus, and filling a text view with the stored account's email. Each helper does
 * nothing when its view is null.
 */
package com.obnerex.patron.ui.login;

import android.widget.EditText;
import android.widget.TextView;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.ui.fragments.UFORequestUpdateFragment;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

public abstract class UFOLoginBaseFragment extends UFORequestUpdateFragment {
    protected void showKeyboard(EditText editText) {
        if (editText != null) {
            editText.setCursorVisible(true);
            editText.requestFocus();
            AppUtils.showKeyboard(getActivity(), editText);
        }
    }

    protected void hideKeyboard(EditText editText) {
        if (editText != null) {
            editText.setCursorVisible(false);
            editText.clearFocus();
            AppUtils.hideSoftInput(getActivity(), editText);
        }
    }

    protected void populateText(TextView textView) {
        final Account account = AppPreferences.getInstance().getAccount();
        // Without a stored account the text view is left as it is.
        if (account != null && textView != null) {
            textView.setText(account.getEmail());
        }
    }
}
