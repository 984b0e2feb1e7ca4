/*
 * Carries one playlist track between components as a Parcelable: uri, title, description and
 * source type from the constructor, plus artist, album and year set afterwards. Track identity is
 * uri plus title only, so two items differing in artist or description still count as the same
 * track.
 */
package nl.ixvarex.apps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Parcelable only (not Serializable), so Intent.putExtra takes it
 * without ambiguity.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. The names match the track type strings of the resources.
     */
    public enum SourceType {
        ASSET, FILE, STREAM, PLAYLIST;

        /**
         * Parses a track type string such as "asset" or "stream", ignoring case.
         */
        public static SourceType fromTrackType(String type) {
            // trim and Locale.ROOT make " Stream " and "stream" both give STREAM whatever the
            // device locale; an unknown type throws IllegalArgumentException and a null type
            // NullPointerException.
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }

        /**
         * A live stream has no end and no known duration.
         */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public SourceType sourceType;

    public AudioItem(String uri, String title, String description, SourceType sourceType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
    }

    /**
     * The shared "no track" item: no uri, no title, no source type. No real track is the same
     * track as it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same track, one null is not.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    /**
     * Same uri and same title.
     */
    public boolean isSameTrack(AudioItem other) {
        // Objects.equals lets two null uris or two null titles match.
        return other != null && Objects.equals(uri, other.uri) && Objects.equals(title, other.title);
    }

    public boolean isRemote() {
        // Only http and https uris count, and the prefix check is case-sensitive.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote track with an end, so it can be stored as a file.
     */
    public boolean isDownloadable() {
        // Requires a source type: a remote item built with a null one throws here.
        return isRemote() && !sourceType.isLive();
    }

    /**
     * The track is read from the app's assets folder.
     */
    public boolean isAsset() {
        // A null source type is not an asset.
        return sourceType == SourceType.ASSET;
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
        // The source type travels as its enum name, with null kept as null; createFromParcel reads
        // the fields in this exact order, so the two must change together.
        out.writeString(sourceType != null ? sourceType.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            // valueOf reverses the name written by writeToParcel.
            AudioItem item = new AudioItem(uri, title, description, type != null ? SourceType.valueOf(type) : null);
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
