/*
 * On any broadcast it receives, flags the country list as dirty through AppUtils, without reading
 * the Intent.
 */
package com.obnerex.patron.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnerex.patron.util.AppUtils;

public class UFOLocaleBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.setCountryListDirty(true);
    }
}
