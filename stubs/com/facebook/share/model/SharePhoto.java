// Stand-in for the Facebook SDK's SharePhoto, with its Builder under the obfuscated name a_2 (a(Uri) = setImageUrl, c() = build).
package com.facebook.share.model;

import android.net.Uri;

public final class SharePhoto {
    private final Uri imageUrl;

    private SharePhoto(Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public static final class a_2 {
        private Uri imageUrl;

        public a_2 a(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SharePhoto c() {
            return new SharePhoto(imageUrl);
        }
    }
}
