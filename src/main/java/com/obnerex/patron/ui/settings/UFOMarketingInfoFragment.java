/*
 * Builds a settings screen on the marketing-info layout: it shows a back button and a fixed title,
 * and wires the send checkbox. onCreateView inflates the layout, then runs three setup helpers,
 * each of which finds its own view inside that layout, before returning it. Going back is handed
 * to the inherited host field.
 */
package com.obnerex.patron.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;

public class UFOMarketingInfoFragment extends UFOBaseFragment {
    @Override
    protected String getScreenName() {
        return "UFOMarketingInfoFragment";
    }

    public static UFOMarketingInfoFragment newInstance() {
        return new UFOMarketingInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself, and attaching it here would add it twice.
        View v = inflater.inflate(R.layout.fragment_market_info, container, false);
        setupBackButton(v);
        setupTitle(v);
        setupSendCheckbox(v);
        return v;
    }

    private void setupBackButton(View container) {
        final ImageButton backBtn = (ImageButton) container.findViewById(R.id.btn_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null host turns the tap into a no-op instead of a crash.
                if (host != null) {
                    host.onBack();
                }
            }
        });
    }

    private void setupTitle(View container) {
        final TextView title = (TextView) container.findViewById(R.id.text_title);
        title.setText(getString(R.string.text_marketing_information));
    }

    private void setupSendCheckbox(View container) {
        final CheckBox checkbox = (CheckBox) container.findViewById(R.id.checkbox_send);
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
    }
}
