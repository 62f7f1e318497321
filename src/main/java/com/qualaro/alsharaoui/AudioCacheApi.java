package com.qualaro.alsharaoui;

import android.app.PendingIntent;

/**
 * What clients of the audio cache ask of it; implemented by AudioCacheService.
 */
public interface AudioCacheApi {

    /**
     * Hears of every status change of a cache entry.
     */
    interface StatusListener {
        void setItemStatus(String key, CacheItem.CacheItemStatus status);
    }

    CacheItem getItem(String key);

    boolean isCached(String key);

    boolean isDownloading(String key);

    boolean requestDownload(String url);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String key);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    void setItemFlag(String key, boolean downloaded);

    void setItemProgress(String key, int progressPercent);

    void setItemProgressStatus(String key, int progressPercent, CacheItem.CacheItemStatus status);
}
