package com.garriza.jozz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A URI without a scheme names a file bundled in the app's assets, inside
 * the playlist's audio folder; any other URI is remote.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track's URI holds, named as in the track types array.
     */
    public enum Type {
        /** An audio file. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A .pls file that lists streams. */
        PLS,
        /** An .m3u file that lists streams. */
        M3U;

        public boolean isLive() {
            return this != FILE;
        }

        static Type parse(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.FILE);

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the URI and drops trailing slashes, so "http://host/a.mp3/ " and "http://host/a.mp3"
     * name the same track.
     */
    static String normalizeUri(String uri) {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both name the same track: their normalized URIs match, ignoring case.
     */
    static boolean same(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    boolean isAsset() {
        return uri != null && !uri.contains("://");
    }

    boolean hasPublicUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isCacheable() {
        return hasPublicUri() && !type.isLive();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return EqualsHelper.equal(uri, item.uri) && EqualsHelper.equal(title, item.title)
                && EqualsHelper.equal(description, item.description) && EqualsHelper.equal(album, item.album)
                && EqualsHelper.equal(artist, item.artist) && EqualsHelper.equal(year, item.year)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
