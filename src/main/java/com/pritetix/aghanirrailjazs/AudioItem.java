/*
 * Parcelable value for one playlist track: title, uri, description, optional tags and a TrackType
 * that decides how AudioService opens it and whether it can be cached. The shared EMPTY item
 * stands for no track and never equals, or counts as the same track as, any other item. equals
 * compares every field while hashCode uses only the uri, so equal items always hash alike.
 */
package com.pritetix.aghanirrailjazs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name relative to the playlist folder, or a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The values of the *_track_types arrays, written in any case ("asset", "remote", "stream",
     * "playlist").
     */
    public enum TrackType {
        /** A file bundled in the app's assets, under the playlist folder. */
        ASSET,
        /** An audio file at an http(s) URL; it can be downloaded to the cache. */
        REMOTE,
        /** A live stream at an http(s) URL; it has no end and is never cached. */
        STREAM,
        /**
         * An M3U playlist file, bundled (asset name) or remote (URL), whose entries the playlist
         * manager's EXPAND turns into tracks. No playlist item keeps this type.
         */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Throws IllegalArgumentException for a name that is no constant. */
        public static TrackType fromString(String s) {
            // Trims and upper-cases with the US locale, so " Stream " gives STREAM whatever the
            // device locale; a null string throws NullPointerException.
            return valueOf(s.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * All fields are null, including type, so none of the is* checks is true for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    /**
     * Public and mutable; album, artist and year stay null until set after construction, as
     * createFromParcel does.
     */
    public String title, uri, description, album, artist, year;
    public TrackType type;

    public AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebLink() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Compares uris only, so items with other titles or tags but the same uri count as one track;
     * EMPTY and a null uri never match.
     */
    public boolean isSameTrack(AudioItem o) {
        return o != null && o != EMPTY && this != EMPTY && uri != null && uri.equals(o.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-safe: two nulls are the same, and null never matches an item.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem) || this == EMPTY || o == EMPTY) return false;
        AudioItem other = (AudioItem) o;
        return type == other.type && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && TextUtils.equals(album, other.album)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(year, other.year);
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
        // Written in the order createFromParcel reads; the type goes as its constant name, or
        // null.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // A null name stays a null type, so an item without a type survives the round trip.
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
