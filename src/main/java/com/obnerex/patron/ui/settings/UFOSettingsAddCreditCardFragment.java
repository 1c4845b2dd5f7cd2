/*
 * Shows the add-credit-card settings screen with a back button, a title and a button that opens
 * the card-detail editor. The fragment is itself the click listener for both buttons, and onClick
 * picks the action from the clicked view's id. Back asks the host to go back. The enter button
 * asks the host to navigate from this fragment to a new UFOSettingsEditCreditCardFragment. Both
 * actions do nothing when host is null.
 */
package com.obnerex.patron.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;

public class UFOSettingsAddCreditCardFragment extends UFOBaseFragment implements View.OnClickListener {

    @Override
    protected String getScreenName() {
        return "UFOSettingsAddCreditCardFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_add_credit_card, container, false);
        setupBackButton(v);
        setupEnterButton(v);
        return v;
    }

    private void setupBackButton(View container) {
        final ImageButton backBtn = (ImageButton) container.findViewById(R.id.btn_back);
        backBtn.setVisibility(View.VISIBLE);
        // Both buttons share this fragment as their listener, so the view id is the only thing
        // that tells the clicks apart.
        backBtn.setOnClickListener(this);
        
        final TextView title = (TextView) container.findViewById(R.id.text_title);
        title.setText(getString(R.string.text_add_credit_Card));
    }

    private void setupEnterButton(View container) {
        Button btn = (Button) container.findViewById(R.id.btn_enter_credit_card_detail);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A switch on R.id values needs them to be compile-time constants, which holds in an
        // application module.
        switch (v.getId()) {
            case R.id.btn_back:
                if (host != null) {
                    host.onBack();
                }
                break;
            case R.id.btn_enter_credit_card_detail:
                if (host != null) {
                    // Passing this as the source lets the host know which fragment the navigation
                    // starts from.
                    host.navigateTo(this, UFOSettingsEditCreditCardFragment.newInstance());
                }
                break;
        }
    }
}
