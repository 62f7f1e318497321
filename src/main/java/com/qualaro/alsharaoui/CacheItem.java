package com.qualaro.alsharaoui;

/**
 * One entry of the audio cache: where a track's file is, whether it is downloaded, and its status.
 * AudioCacheMap hands out copies, so a CacheItem that a caller holds does not change under it.
 */
public class CacheItem {

    /**
     * Every status an entry can have: the download states set by AudioCacheService and the player
     * states set by the activity.
     */
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED,
        CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** Absolute path of the file, "" when none has been assigned. */
    String filePath = "";

    /** Whether the file at filePath holds the whole download. */
    boolean downloaded;

    CacheItemStatus status = CacheItemStatus.NONE;

    /** Playback position in milliseconds. */
    int position;

    /** Download progress in percent (not saved). */
    int progress;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        filePath = other.filePath;
        downloaded = other.downloaded;
        status = other.status;
        position = other.position;
        progress = other.progress;
    }

    /**
     * The shared item returned for keys that have no entry. Callers must not change it.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
