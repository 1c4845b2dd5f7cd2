// Stand-in for the Facebook SDK's ShareDialog: show(content); no dialog opens here and the share counts as done.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(SharePhotoContent content) {
        Log.d("ShareDialog", "shared " + content.getPhotos().size() + " photo(s) from " + activity.getClass().getSimpleName());
    }
}
