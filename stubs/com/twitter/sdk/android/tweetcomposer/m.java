// Stand-in for Twitter Kit's TweetComposer (obfuscated m) and its Builder a_2: a(String) = text, a(Uri) = image, d() = show, which starts a plain ACTION_SEND share.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class m {

    public static class a_2 {
        private final Context context;
        private String text;
        private Uri imageUri;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(String text) {
            this.text = text;
            return this;
        }

        public a_2 a(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public void d() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (text != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.setType("image/*");
            } else {
                intent.setType("text/plain");
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
