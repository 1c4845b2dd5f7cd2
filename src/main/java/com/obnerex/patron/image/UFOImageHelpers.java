/*
 * Builds image URLs from a file name and an image type, and loads them into views through Glide.
 * The single instance is created lazily, and its constructor configures Glide once. When a media
 * directory is available, that configuration gives Glide a disk cache there, so getInstance must
 * run before any Glide call that should use that cache. displayImage turns a path into a URL with
 * buildImageUrl, then hands the URL, a placeholder and a cache strategy to Glide.
 */
package com.obnerex.patron.image;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.config.ServerConfig;
import com.obnerex.patron.helpers.StorageHelper;
import com.obnerex.patron.util.Logger;

import java.io.File;
import java.util.Locale;

public class UFOImageHelpers {
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile UFOImageHelpers instance = null;

    // singleton
    public static UFOImageHelpers getInstance() {
        if (instance == null) {
            synchronized (UFOImageHelpers.class) {
                if(instance == null) {
                    instance = new UFOImageHelpers();
                }
            }
        }

        return instance;
    }

    private UFOImageHelpers() {
        init();
    }

    private void init() {
        GlideBuilder aBuilder = new GlideBuilder(App.getContext());

        final String aImageCacheDir = StorageHelper.getInstance().getMediaPath();
        // With an empty media path the builder gets no custom disk cache.
        if(!TextUtils.isEmpty(aImageCacheDir)) {
            // 1024 * 1024 * 128 = 134,217,728 bytes (128 MiB), passed with the directory to DiskLruCacheWrapper.get.
            int aMaxImageCacheSize = 1024 * 1024 * 128;
            aBuilder.setDiskCache(new com.bumptech.glide.load.engine.cache.DiskCache.Factory() {
                @Override
                public com.bumptech.glide.load.engine.cache.DiskCache build() {
                    return DiskLruCacheWrapper.get(new File(aImageCacheDir),
                            aMaxImageCacheSize);
                }
            });
        }

        // The builder's settings only take effect through this call, so it runs last, after the
        // cache factory is set.
        Glide.setup(aBuilder);
    }

    public String buildImageUrl(String fileName, UFOImageType type) {
        String aResultUrl = "";

        // ENone passes fileName through unchanged, even when it is empty or null. Any other type
        // needs a non-empty name, or the result stays an empty string. Example: EThumbnail with
        // a.png gives <server>/sample-images/thumb/a.png, where the server is
        // ServerConfig.localServer when that is set.
        if(type != UFOImageType.ENone) {
            if(!TextUtils.isEmpty(fileName)) {
                String aServerUrl = ServerConfig.localServer != null ? ServerConfig.localServer + "/sample-images" : "https://s3.amazonaws.com/sample-images";
                aResultUrl = String.format(Locale.US,
                        "%s/%s/%s",
                        aServerUrl,
                        type.getPath(),
                        fileName);
            }
        } else {
            aResultUrl = fileName;
        }

        return aResultUrl;
    }

    public void displayImage(ImageView imageView, String path, UFOImageType imageType) {
        String aUrl = buildImageUrl(path, imageType);

        // An empty URL, such as a typed image with no file name, skips loading, so the view keeps
        // whatever it showed before.
        if(imageView != null && !TextUtils.isEmpty(aUrl)) {
            if(imageView.getContext() != null) {
                Glide.with(imageView.getContext())
                        .load(aUrl)
                        .placeholder(R.mipmap.menu_default_image)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(imageView);
            } else {
                Logger.log("UFOImageHelpers", "displayImage - aContext is null");
            }
        }
    }
}
