package com.mivorio.dev442089.app499692;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset file name (relative to the playlist's asset folder),
 * a device path or an http(s) URL; it is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

    /** How a track is reached; the values of the track-type resource arrays name these. */
    public enum TrackType {
        ASSET, FILE, REMOTE, STREAM, FEED;

        /**
         * The type named by a track-type array value, case-insensitive. An empty or unknown name
         * gives REMOTE for an http(s) file and ASSET for anything else.
         */
        public static TrackType parse(String typeName, String file) {
            if (typeName != null) {
                for (TrackType type : values()) {
                    // Matching ignores case and surrounding spaces, so " Stream " gives STREAM.
                    if (type.name().equalsIgnoreCase(typeName.trim())) {
                        return type;
                    }
                }
            }
            // A null file gives ASSET.
            return isHttp(file) ? REMOTE : ASSET;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A podcast feed, whose episodes become the tracks. */
        public boolean isExpandable() {
            return this == FEED;
        }
    }

    /**
     * Its artist, album and year are null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    static boolean isHttp(String uri) {
        if (uri == null) {
            return false;
        }
        // Locale.US keeps the comparison independent of the device locale; in a Turkish locale
        // "HTTP" would otherwise not lower-case to "http".
        final String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The shared sentinel for "no track": it matches nothing, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** An http(s) track that can be fetched; callers exclude live streams themselves. */
    public boolean isDownloadable() {
        // ASSET, FILE and FEED items never qualify, even with an http(s) uri.
        return isHttp(uri) && ((type == TrackType.REMOTE) || (type == TrackType.STREAM));
    }

    /** A public http(s) URL that can be shared. */
    public boolean hasShareableUrl() {
        return isDownloadable();
    }

    public boolean isSameAs(AudioItem other) {
        if ((other == null) || (this == EMPTY) || (other == EMPTY)) {
            return false;
        }
        // Only uri and title count, and two null values match; description, type, artist, album
        // and year are ignored.
        return equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null) {
            // Two nulls count as the same; null and EMPTY do not, nor does EMPTY with itself.
            return b == null;
        }
        return a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // type must not be null here; createFromParcel reads the fields back in exactly this
        // order.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so title, description and uri are read in
            // written order. A parceled EMPTY comes back as a new object and no longer counts as
            // EMPTY.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
