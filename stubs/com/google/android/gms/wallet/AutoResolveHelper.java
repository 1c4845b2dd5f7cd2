// Stand-in for Google Pay's AutoResolveHelper: reports a finished task to the activity's onActivityResult (RESULT_ERROR with its Status when it failed).
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;

    private static final String EXTRA_STATUS_CODE = "com.google.android.gms.common.api.AutoResolveHelper.statusCode";
    private static final String EXTRA_STATUS_MESSAGE = "com.google.android.gms.common.api.AutoResolveHelper.statusMessage";
    /** CommonStatusCodes.INTERNAL_ERROR. */
    private static final int INTERNAL_ERROR = 8;

    public static void resolveTask(Task<PaymentData> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(new OnCompleteListener<PaymentData>() {
            @Override
            public void onComplete(Task<PaymentData> task) {
                Intent data = new Intent();
                int resultCode;
                // No payment sheet is shown and the task's own result goes straight to the
                // activity, whereas Play services opens the sheet and returns what the user chose.
                if (task.isSuccessful()) {
                    resultCode = Activity.RESULT_OK;
                    PaymentData paymentData = task.getResult();
                    if (paymentData != null) {
                        data.putExtra(PaymentData.EXTRA_CARD_DESCRIPTION, paymentData.getCardInfo().getCardDescription());
                        data.putExtra(PaymentData.EXTRA_TOKEN, paymentData.getPaymentMethodToken().getToken());
                    }
                } else {
                    resultCode = RESULT_ERROR;
                    // Every failure is reported as INTERNAL_ERROR with the exception's message,
                    // whereas Play services passes on the status code that an ApiException
                    // carries.
                    data.putExtra(EXTRA_STATUS_CODE, INTERNAL_ERROR);
                    data.putExtra(EXTRA_STATUS_MESSAGE, task.getException().getMessage());
                }
                deliver(activity, requestCode, resultCode, data);
            }
        });
    }

    /** Null when the intent carries no status. */
    public static Status getStatusFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_STATUS_CODE)) {
            return null;
        }
        return new Status(data.getIntExtra(EXTRA_STATUS_CODE, INTERNAL_ERROR), data.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    /** Activity.onActivityResult is protected, so it is reached by reflection, as a result would arrive. */
    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            Log.w("AutoResolveHelper", "cannot deliver the result", e);
        }
    }
}
