// Stand-in for the Facebook SDK's SharePhotoContent, with its Builder under the obfuscated name a_2 (a(SharePhoto) = addPhoto, a() = build).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    public List<SharePhoto> getPhotos() {
        return photos;
    }

    public static final class a_2 {
        private final List<SharePhoto> photos = new ArrayList<>();

        public a_2 a(SharePhoto photo) {
            if (photo != null) {
                photos.add(photo);
            }
            return this;
        }

        public SharePhotoContent a() {
            return new SharePhotoContent(new ArrayList<>(photos));
        }
    }
}
