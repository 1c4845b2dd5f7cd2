/*
 * Base activity that ties a screen to app-wide events. In onCreate it registers itself with
 * DataHelpers and HistoryHelper and gets the analytics tracker. Between onResume and onPause it
 * listens for network changes and for local alert and toast broadcasts. An alert broadcast carries
 * either an alert type code, handled by handleAlert, or a plain message shown in an OK dialog; a
 * toast broadcast shows its text. The empty callback methods give subclasses no-op defaults to
 * override.
 */
package com.obnerex.patron.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.broadcast.UFOAlertType;
import com.obnerex.patron.broadcast.UFOBroadcastType;
import com.obnerex.patron.broadcast.UFONetworkBroadcastReceiver;
import com.obnerex.patron.broadcast.NetworkStateListener;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.helpers.ReadyCallback;
import com.obnerex.patron.helpers.RequestCallback;
import com.obnerex.patron.helpers.SimpleCallback;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;
import com.obnerex.patron.util.Logger;

/**
 * Base activity that listens for network, alert and toast broadcasts while resumed.
 * Subclass should provide:
 * - {@link #getScreenName()} to give the screen name used in logs
 * Subclass may use:
 * - {@link #trackEvent(String, String, String...)} to track some special UI change or behavior
 */
public abstract class UFOBroadcastsActivity extends FragmentActivity
        implements NetworkStateListener, RequestCallback, ReadyCallback {

    private static final String TAG = "UFOBroadcastsActivity";

    /**
     * Taken from the App instance in onCreate; while it is null, trackEvent does nothing.
     */
    protected com.google.android.gms.analytics.Tracker analyticsTracker;

    protected abstract String getScreenName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy. HistoryHelper's listener is cleared on destroy
        // only while it is this activity.
        DataHelpers.getInstance().registerCallbacks(this);
        HistoryHelper.getInstance().setListener(this);

        if (analyticsTracker == null) {
            analyticsTracker = App.getInstance().getTracker();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: " + getScreenName());
        // Registering in onResume and unregistering in onPause means only the visible activity
        // receives broadcasts, so each alert is shown by the foreground screen.
        registerBroadcasts();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: " + getScreenName());
        unregisterBroadcasts();
        super.onPause();
    }

    /**
     * A label is used only when exactly one is given. Example: trackEvent("Cart", "Add", "Pizza")
     * sets the label "Pizza", while trackEvent("Cart", "Add", "a", "b") sends the event without a
     * label.
     */
    protected void trackEvent(String category, String action, String... labels) {
        if (analyticsTracker != null) {
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
            if (labels.length == 1) {
                event.setLabel(labels[0]);
            }

            analyticsTracker.send(event.build());
        }
    }

    protected void registerBroadcasts() {
        Log.d(TAG, "registerBroadcasts");

        UFONetworkBroadcastReceiver.register(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver,
                new IntentFilter(UFOBroadcastType.EDisplayAlert.toString()));
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver,
                new IntentFilter(UFOBroadcastType.EDisplayToast.toString()));
    }

    protected void unregisterBroadcasts() {
        Log.d(TAG, "unregisterBroadcasts");

        UFONetworkBroadcastReceiver.unregister(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onRequestCompleted(UFORequestType requestType, UFOHttpCode result, Object data) {

    }

    @Override
    public void onNetworkChanged(boolean connected) {
        Log.d(TAG, "onNetworkUpdate: " + connected);
    }

    private BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // The text comes from the "EXTRA_DATA" extra and is shown for the long toast duration.
            final String message = intent.getStringExtra("EXTRA_DATA");
            Toast.makeText(UFOBroadcastsActivity.this, message, Toast.LENGTH_LONG).show();
        }
    };

    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // A missing "EXTRA_TYPE" falls back to ENone's code, which leads to the plain-message
            // branch; an empty message shows nothing.
            final UFOAlertType type = UFOAlertType.fromCode(intent.getIntExtra("EXTRA_TYPE", UFOAlertType.ENone.getCode()));
            if (!type.equals(UFOAlertType.ENone)) {
                handleAlert(type);
            } else {
                final String message = intent.getStringExtra("EXTRA_DATA");
                if (!TextUtils.isEmpty(message)) {
                    showDialog("", message, null);
                }
            }

        }
    };

    /**
     * Only the printed-failure and abnormal-login types are handled; any other type is ignored.
     */
    private void handleAlert(final UFOAlertType type) {
        switch (type) {
            case EPrintedFailed:
                showDialog(AppUtils.getStringById(R.string.alert_title_order_not_confirmed),
                        AppUtils.getStringById(R.string.alert_message_please_contact_your_server), null);
                break;
            case EAbnormalLogin:
                // The Facebook logout runs only when the stored account has a non-empty token, but
                // the app logout always runs. When it completes, a dialog appears whose OK button
                // opens the welcome screen.
                if (AppPreferences.getInstance().getAccount() != null &&
                        !TextUtils.isEmpty(AppPreferences.getInstance().getAccount().getToken())) { // Only for Facebook auth login
                    com.facebook.login.LoginManager.getInstance().logOut();
                }
                DataHelpers.getInstance().logout(new SimpleCallback() {
                    @Override
                    public void onComplete() {
                        showDialog("", AppUtils.getStringById(R.string.alert_title_seems_your_account_is_logged_in_from_somewhere_else_please_check_it), new DialogCallback() {
                            @Override
                            public void onAction() {
                                UFODisplayActivity.launch(UFOBroadcastsActivity.this, UFODisplayType.EWelcome);
                            }
                        });
                    }
                });
                break;

        }
    }

    /**
     * With a null callback, OK just dismisses the dialog; with a callback, OK runs it and this
     * code does not dismiss the dialog. A touch outside the dialog does not close it.
     */
    private void showDialog(String title, String msg, final DialogCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback == null) {
                    dialog.dismiss();
                } else {
                    callback.onAction();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the registration made in onCreate so that DataHelpers no longer calls back into
        // this destroyed activity.
        DataHelpers.getInstance().unregisterCallbacks(this);
        HistoryHelper.getInstance().clearListener(this);

        Logger.log(TAG, "onDestroy: " + getScreenName());
    }

    /**
     * The action run when the user presses OK in a dialog opened through showDialog.
     */
    public interface DialogCallback {
        void onAction();
    }

}
