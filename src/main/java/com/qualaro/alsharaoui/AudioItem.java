package com.qualaro.alsharaoui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a {@link Playlist}: an asset name (under assets/&lt;audioFolder&gt;/), an absolute
 * file path or an http(s) URL, with its title, description, type and the track info found for it.
 */
public class AudioItem implements Parcelable {

    /** The kind of entry. */
    public enum Type {
        AUDIO, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isPlaylist() {
            return this == PLAYLIST;
        }

        /**
         * Parses "audio", "live_stream" or "playlist", ignoring case and surrounding spaces.
         *
         * @return the type, or AUDIO for null or an unknown name
         */
        public static Type fromString(String name) {
            if (name != null) {
                String trimmed = name.trim();
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(trimmed)) {
                        return type;
                    }
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Type type;

    /**
     * @param type null gives {@link Type#AUDIO}
     */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.AUDIO;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.fromString(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : Type.AUDIO.name());
    }

    /** The shared empty item (uri "", type AUDIO); callers must not modify it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the uri starts with http:// or https:// (any case). */
    public boolean isUrl() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** True for a bare name (no "://", not starting with "/") of a file under assets/&lt;audioFolder&gt;/. */
    public boolean isAsset() {
        if (uri == null) {
            return false;
        }
        String trimmed = uri.trim();
        return trimmed.length() > 0 && !trimmed.contains("://") && !trimmed.startsWith("/");
    }

    /** Only URL tracks can be downloaded into the cache. */
    public boolean isDownloadable() {
        return isUrl();
    }

    /** Null-safe {@link #equals}: two nulls are the same, a null and an item are not. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * The decoded last path segment of a uri, without its query or fragment. Example:
     * "http://host/a/b%20c.mp3?x=1" gives "b c.mp3".
     */
    static String fileNameOf(String uri) {
        String name = uri;
        int cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        return Uri.decode(name.substring(name.lastIndexOf('/') + 1));
    }

    /** @return the trimmed uri, or "" for null */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return eq(uri, other.uri) && eq(title, other.title) && eq(description, other.description)
                && eq(artist, other.artist) && eq(album, other.album) && eq(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, type });
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
