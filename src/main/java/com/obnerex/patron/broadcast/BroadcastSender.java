/*
 * Turns app events into local broadcasts. Each Intent's action is the string of a
 * UFOBroadcastType, with optional data under EXTRA_DATA or an alert code under EXTRA_TYPE.
 * sendIntent hands the Intent to LocalBroadcastManager with the application context, so only
 * receivers inside this app see it.
 */
package com.obnerex.patron.broadcast;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obnerex.patron.App;

public class BroadcastSender {

    private static BroadcastSender instance = null;

    private BroadcastSender() {
    }

    public static BroadcastSender getInstance() {
        if (instance == null) {
            synchronized (BroadcastSender.class) {
                instance = new BroadcastSender();
            }
        }
        return instance;
    }

    public void sendAlert(UFOAlertType type) {
        Intent intent = new Intent(UFOBroadcastType.EDisplayAlert.toString());
        // Receivers read the numeric code and can map it back with UFOAlertType.fromCode, e.g. 1
        // gives EPrintedSuccess.
        intent.putExtra("EXTRA_TYPE", type.getCode());
        sendIntent(intent);
    }

    public void send(UFOBroadcastType type, String data) {
        Intent intent = null;
        switch (type) {
            case EDisplayAlert:
                intent = new Intent(type.toString());
                intent.putExtra("EXTRA_DATA", data);
            case EDisplayToast:
                intent = new Intent(type.toString());
                intent.putExtra("EXTRA_DATA", data);
                break;
            // These cases carry only the action, and data is ignored.
            case EGotoFragment:
                intent = new Intent(type.toString());
                break;
            case ERequest:
                intent = new Intent(type.toString());
                break;
            case EUpdateUI:
                intent = new Intent(type.toString());
                break;
            case EUpdatePaymentToken:
                intent = new Intent(type.toString());
                intent.putExtra("EXTRA_DATA", data);
                break;
        }
        // ENone matches no case, so intent stays null and sendIntent sends nothing.
        sendIntent(intent);
    }

    private void sendIntent(Intent intent) {
        if (intent != null) {
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
        }
    }
}
