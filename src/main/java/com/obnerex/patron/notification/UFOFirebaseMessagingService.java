/*
 * Turns Firebase push messages into in-app alerts or system notifications, and starts loading the
 * merchant, order or deal a message refers to. handleIntent routes by app state: in the background
 * it parses the raw intent extras with storeBundleData and posts a notification itself; in the
 * foreground the superclass passes the message to onMessageReceived, which parses the data map
 * with storeDataMap and then picks an alert broadcast or a notification. Both parsers write the
 * shared fields notificationType and dealId, and storeDataMap also writes messageType.
 * sendNotification and onMessageReceived read these fields afterwards, so parsing must run before
 * anything is shown.
 */
package com.obnerex.patron.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obnerex.patron.R;
import com.obnerex.patron.broadcast.BroadcastSender;
import com.obnerex.patron.broadcast.UFOBroadcastType;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.ui.home.UFOHomeActivity;
import com.obnerex.patron.util.AppUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class UFOFirebaseMessagingService extends FirebaseMessagingService {

    private static String TAG = "MessagingService";

    /**
     * Keys read from the data payload: "t" selects the kind of notification, "id" holds an order's
     * product id or a JSON array of deal ids, and "mt" holds the message type.
     */
    private static String KEY_TYPE = "t";
    private static String KEY_ID = "id";
    private static String KEY_MERCHANT_ID = "merchant_id";
    private static String KEY_MESSAGE_TYPE = "mt";

    /**
     * Values of the "t" key that start data loading and drive the choice of presentation; other
     * values load nothing.
     */
    private static String TYPE_ORDER = "o";
    private static String TYPE_DEAL = "de";

    //list of message types
    private static String KEY_PAYMENT_TYPE = "pt";
    private static String KEY_TRANSACTION_TYPE = "tr";
    private static String KEY_TABLE_ACTION = "ta";
    private static String KEY_PAYMENT_PARAMS = "pp";
    private static String KEY_PRODUCT_TYPE = "pr";


    /**
     * Starts empty so the equals checks work before any payload is parsed; it then keeps the last
     * parsed value until a later payload overwrites it.
     */
    private String notificationType = "";
    /**
     * Set only from the "mt" key in storeDataMap; while it is null or empty, onMessageReceived
     * shows nothing.
     */
    private String messageType;
    /**
     * Set only when the deal id array has exactly one element; otherwise it keeps its earlier
     * value.
     */
    private String dealId;

    /**
     * Handle push notification intent in background and foreground
     */
    @Override
    public void handleIntent(Intent intent) {
        if (intent == null) {
            Log.d(TAG, "notification intent is null");
        } else {
            // In the background the notification is built here from the "gcm.notification.body"
            // extra, and the extras are parsed first so that sendNotification sees the new
            // notificationType and dealId.
            if (AppUtils.isAppInBackground()) {
                if (intent.getExtras() != null) {
                    Log.d(TAG, "send notification brought to backgroun");
                    String msg = intent.getExtras().getString("gcm.notification.body");
                    storeBundleData(intent.getExtras());
                    sendNotification(msg);
                }
            } else {
                // In the foreground the superclass delivers the message to onMessageReceived.
                super.handleIntent(intent);
            }
        }
    }


    /**
     * Handle push notification when app is open
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            Log.d(TAG, "RemoteMessage data: " + remoteMessage.getData());
            storeDataMap(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String message = remoteMessage.getNotification().getBody();
            Log.d(TAG, "RemoteMessage Notification body: " + message);
            // A message is shown only when it has a body and messageType has been set. Order
            // messages with "mt" equal to "pr" become system notifications and other order
            // messages become alert broadcasts; deal messages always become notifications; other
            // types are dropped.
            if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(messageType)) {
                if (notificationType.equals(TYPE_ORDER)) {
                    if (!messageType.equals(KEY_PRODUCT_TYPE)) {
                        showAlert(message);
                    } else {
                        sendNotification(message);
                    }
                }
                if (notificationType.equals(TYPE_DEAL)) {
                    sendNotification(message);
                }
            }
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message) {
        Log.d(TAG, "sendNotification: " + message);
        // The launch intent carries the notification type, plus dealId for deals, as extras for
        // UFOHomeActivity.
        Intent intent = new Intent(this, UFOHomeActivity.class);
        intent.setAction("Notification");
        intent.putExtra("NotificationType", notificationType);
        if (notificationType.equals(TYPE_DEAL)) {
            intent.putExtra("dealId", dealId);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and replaces its extras with those of the latest message.
        PendingIntent alarmIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(alarmIntent);
        if (Build.VERSION.SDK_INT >
                Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(AppUtils.getColorById(R.color.GC55));
        }

        // In the foreground, high priority plus a vibrate pattern on Lollipop and later make the
        // notification appear as heads-up.
        if (!AppUtils.isAppInBackground()) {
            builder.setPriority(Notification.PRIORITY_HIGH);// Heads-up notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVibrate(new long[]{});// for Heads-up notification
            }
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // The fixed id 0 makes each new notification replace the previous one instead of
            // stacking.
            mNotificationManager.notify(0, builder.build());
        }

    }

    private void showAlert(String body) {
        // Sent as an EDisplayAlert broadcast, the action UFOBroadcastsActivity listens for while
        // resumed; with no type code attached, the body appears in an OK dialog.
        BroadcastSender.getInstance().send(UFOBroadcastType.EDisplayAlert, body);
    }

    /**
     * Bundle values may not be strings, so each is converted with toString and a missing one
     * becomes an empty string. For an order, "id" is the product id; for a deal, "id" is parsed as
     * a JSON array: ["42"] sets dealId to "42", while ["1","2"] leaves dealId unchanged. It then
     * loads the order, or fetches the merchant when a deal's merchant is not already known.
     */
    private void storeBundleData(Bundle data) {
        String tmp;

        if (data != null) {
            tmp = data.get(KEY_TYPE) == null ? "" : data.get(KEY_TYPE).toString();
            notificationType = tmp;

            String productId = "";
            if (tmp.equals(TYPE_ORDER)) {
                tmp = data.get(KEY_ID) == null ? "" : data.get(KEY_ID).toString();
                productId = tmp;
            } else if (tmp.equals(TYPE_DEAL)) {
                try {
                    if (data.get(KEY_ID) != null) {
                        JSONArray jsonArray = new JSONArray(data.get(KEY_ID).toString());
                        if (jsonArray.length() == 1) {
                            dealId = jsonArray.getString(0);
                        }
                    } else {
                        dealId = "";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            tmp = data.get(KEY_MERCHANT_ID) == null ? "" : data.get(KEY_MERCHANT_ID)
                    .toString();
            String merchantId = tmp;

            if (notificationType.equals(TYPE_ORDER)) {
                UFOData merchantData = DataHelpers.getInstance().getMerchantById(merchantId);
                // loadOrder is called for every order message, even when getMerchantById returns
                // null or productId is empty.
                DataHelpers.getInstance().loadOrder(merchantData, productId, 1000L);

            }
            if (notificationType.equals(TYPE_DEAL)) {
                UFOData merchantData = DataHelpers.getInstance().getMerchantById(merchantId);
                if (merchantData == null) {
                    DataHelpers.getInstance().fetchMerchant(merchantId, 1000L);
                }
            }
        }
    }


    /**
     * Parses the string map that onMessageReceived receives, in the same way as storeBundleData,
     * and also records "mt" into messageType. A missing "t" key keeps the previous
     * notificationType instead of clearing it.
     */
    private void storeDataMap(Map<String, String> data) {
        String value;

        value = "";
        if (data.containsKey(KEY_TYPE)) {
            value = data.get(KEY_TYPE);
            notificationType = value;
        }

        String productId = "";
        if (notificationType.equals(TYPE_ORDER)) {
            if (data.containsKey(KEY_ID)) {
                value = data.get(KEY_ID);
                productId = value;
            }
        } else if (notificationType.equals(TYPE_DEAL)) {
            if (data.containsKey(KEY_ID)) {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(data.get(KEY_ID));
                    if (jsonArray.length() == 1) {
                        dealId = jsonArray.getString(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                dealId = "";
            }
        }

        value = "";
        if (data.containsKey(KEY_MERCHANT_ID)) {
            value = data.get(KEY_MERCHANT_ID);
        }
        String merchantId = value;

        value = "";
        if (data.containsKey(KEY_MESSAGE_TYPE)) {
            value = data.get(KEY_MESSAGE_TYPE);
            messageType = value;
        }

        if (notificationType.equals(TYPE_ORDER)) {
            UFOData merchantData = DataHelpers.getInstance().getMerchantById(merchantId);
            DataHelpers.getInstance().loadOrder(merchantData, productId, 1000L);

        }

        if (notificationType.equals(TYPE_DEAL)) {
            UFOData merchantData = DataHelpers.getInstance().getMerchantById(merchantId);
            if (merchantData == null) {
                DataHelpers.getInstance().fetchMerchant(merchantId, 1000L);
            }
        }
    }
}
