/*
 * Holds decoded bitmaps keyed by URL in one process-wide LRU cache, and loads missing ones on a
 * new background thread for each request. Callers ask getBigImage first, and on a miss call fetch.
 * Its callback runs on the main thread only after a successful decode and put.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Keeps the images of tracks, loaded by URL.
 */
public final class AlbumArtCache {

    private static final String TAG = "AlbumArtCache";
    /**
     * LruCache counts entries by default, so the limit is twelve images whatever their size.
     */
    private static final int MAX_IMAGES = 12;

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mBigImages = new LruCache<>(MAX_IMAGES);

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /** The cached image of the URL, or null while it is not loaded. */
    public Bitmap getBigImage(String url) {
        return mBigImages.get(url);
    }

    /** Loads the URL's image off the main thread, then runs onLoaded on the main thread. */
    public void fetch(final String url, final Runnable onLoaded) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap image = BitmapFactory.decodeStream(in);
                // A stream that does not decode, or an IOException, leaves the cache unchanged and
                // never runs onLoaded.
                if (image != null) {
                    mBigImages.put(url, image);
                    new Handler(Looper.getMainLooper()).post(onLoaded);
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot load " + url, e);
            }
        }).start();
    }
}
