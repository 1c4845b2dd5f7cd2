/*
 * Shows the about screen: inflates its layout, fills the version label from the app's version
 * name, and wires a close button that asks the host to go back and a notice label that opens the
 * terms-of-service page.
 */
package com.obnerex.patron.ui.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;
import com.obnerex.patron.util.AppUtils;

public class UFOAboutFragment extends UFOBaseFragment {

    @Override
    protected String getScreenName() {
        return "UFOAboutFragment";
    }

    public static UFOAboutFragment newInstance() {
        return new UFOAboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each init step looks up its view in the newly inflated root, so the layout must contain
        // these ids; a missing id makes the lookup return null.
        View root = inflater.inflate(R.layout.fragment_about, container, false);
        initIcon(root);
        initCancelButton(root);
        initVersionText(root);
        initNoticeLink(root);
        return root;
    }

    private void initIcon(final View root) {
        ImageView icon = (ImageView) root.findViewById(R.id.icon_patron);
    }

    private void initCancelButton(final View root) {
        final ImageButton cancelButton = (ImageButton) root.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is left to the host's canGoBack, which decides whether to pop a screen
                // or finish; a click does nothing while no host is set.
                if(host != null) {
                    host.canGoBack();
                }
            }
        });
    }

    private void initVersionText(final View root) {
        final TextView versionText = (TextView) root.findViewById(R.id.text_version);
        // The version name fills the placeholder in the text_version_format string resource.
        versionText.setText(getString(R.string.text_version_format, AppUtils.getVersionName()));
    }

    private void initNoticeLink(final View root) {
        final TextView noticeText = (TextView) root.findViewById(R.id.text_notice);
        noticeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page is opened through AppUtils.openUrl, with the fragment's current
                // activity as context.
                AppUtils.openUrl(getActivity(), "http://www.ordering-app.example/terms-of-service/");
            }
        });
    }

}
