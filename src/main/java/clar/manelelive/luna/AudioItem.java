package clar.manelelive.luna;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: where it is (uri), what it is (type) and what to show for it.
 */
public class AudioItem implements Parcelable
{
    public enum Type
    {
        ASSET, FILE, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * The constant whose name is s, ignoring case ("live_stream" gives LIVE_STREAM).
         */
        static Type fromString(String s)
        {
            return valueOf(s.trim().toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in)
    {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        String typeName = in.readString();
        type = (typeName != null? Type.valueOf(typeName) : null);
    }

    /**
     * True when the uri is an http:// or https:// address, in any case.
     */
    boolean isRemote()
    {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache: live streams and playlists cannot.
     */
    boolean isDownloadable()
    {
        return isRemote() && type != Type.LIVE_STREAM && type != Type.PLAYLIST;
    }

    /**
     * Same object, or both present with the same normalized uri, ignoring case.
     */
    static boolean isSame(AudioItem a, AudioItem b)
    {
        return a == b || (a != null && b != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    /**
     * Null gives "", otherwise the trimmed uri without trailing slashes.
     */
    static String normalizeUri(String uri)
    {
        if (uri == null)
            return "";
        String s = uri.trim();
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '/')
            --end;
        return s.substring(0, end);
    }

    /**
     * The one shared empty item.
     */
    static AudioItem empty()
    {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem)o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && type == other.type && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(uri, title, type, description);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type != null? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
