package clar.manelelive.luna;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The track list of the player screen, with its play order and the current track. Built by
 * {@link PlaylistExpander}, saved and read back by {@link PlaylistLoader}.
 */
public class Playlist
{
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * AUTOMATIC: the track ended by itself. MANUAL: the user asked for the next track.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Asset sub-folder that holds the asset tracks of the shipped playlist. */
    private static final String ASSET_FOLDER = "Audio54331";
    /** Layout version of the playlists built here, stored with a saved playlist. */
    private static final int VERSION = 1;

    /** Shared by every shuffle; made by validate(). */
    private static Random random;

    public String id;
    public String title;
    public String label;
    public String source;
    public String folder;
    public UpdateMode refreshMode;
    public int version;
    public PlaylistMode playlistMode;
    public RepeatMode repeatMode;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public int currentTrack = -1;
    public int currentPosition;
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist()
    {
    }

    /**
     * Rebuilds the playlist that loader.read() got from its file. A saved playlist without a
     * title takes the screen's title from the context.
     */
    Playlist(PlaylistLoader loader, Context ctx)
    {
        Playlist saved = loader.playlist;
        id = saved.id;
        title = (saved.title != null? saved.title : ctx.getString(R.string.Audio54331_activity_title));
        label = saved.label;
        source = saved.source;
        folder = saved.folder;
        refreshMode = saved.refreshMode;
        version = saved.version;
        playlistMode = saved.playlistMode;
        repeatMode = saved.repeatMode;
        items = new ArrayList<>(saved.items);
        shuffleOrder = new ArrayList<>(saved.shuffleOrder);
        currentTrack = saved.currentTrack;
        currentPosition = saved.currentPosition;
    }

    /**
     * True when the shipped track types hold a playlist entry, which EXPAND resolves.
     */
    static boolean isExpandable(Context ctx)
    {
        for (String type : ctx.getResources().getStringArray(R.array.Audio54331_track_types))
        {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST)
                return true;
        }
        return false;
    }

    /**
     * Makes sure the shared shuffle random source exists. Every shuffle goes through here first.
     */
    static void validate()
    {
        synchronized (Playlist.class)
        {
            if (random == null)
                random = new Random();
        }
    }

    int size()
    {
        return (items != null? items.size() : 0);
    }

    /**
     * The item at i, or null when i is not a valid index.
     */
    AudioItem getItem(int i)
    {
        return (isValidIndex(i)? items.get(i) : null);
    }

    boolean isValidIndex(int i)
    {
        return i >= 0 && i < size();
    }

    int getCurrentIndex()
    {
        return currentTrack;
    }

    void setCurrentIndex(int i)
    {
        currentTrack = i;
    }

    boolean isCurrentIndex(int i)
    {
        return currentTrack != -1 && i == currentTrack;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentTrack);
    }

    /**
     * Puts a new random permutation of the item indexes in shuffleOrder.
     */
    void shuffle()
    {
        validate();
        int n = size();
        ArrayList<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; ++i)
            order.add(i);
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Same playlist means same id.
     */
    boolean matches(Playlist other)
    {
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * Moves to the next track, in shuffleOrder when shuffling. A track that ended by itself
     * (AUTOMATIC) is played again with ONE_TRACK, wraps to the start with ALL_TRACKS, and with
     * OFF gives -1 at the end, leaving the current track alone. MANUAL always wraps. Returns the
     * new current index, or -1.
     */
    int next(AdvanceType type)
    {
        int n = size();
        if (n == 0)
            return -1;
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack))
            return currentTrack;
        int nextPosition = orderPosition() + 1;
        if (nextPosition >= n)
        {
            if (type == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            nextPosition = 0;
        }
        currentTrack = trackAt(nextPosition);
        return currentTrack;
    }

    /**
     * Moves to the previous track, in shuffleOrder when shuffling, wrapping from the first to the
     * last. Returns the new current index, or -1 for an empty list.
     */
    int previous()
    {
        int n = size();
        if (n == 0)
            return -1;
        int previousPosition = orderPosition() - 1;
        if (previousPosition < 0)
            previousPosition = n - 1;
        currentTrack = trackAt(previousPosition);
        return currentTrack;
    }

    /**
     * Where the current track stands in the play order, -1 when there is none. A shuffle order
     * that does not cover the items (the list changed or the mode was switched) is made anew.
     */
    private int orderPosition()
    {
        if (!isValidIndex(currentTrack))
            return -1;
        if (playlistMode != PlaylistMode.SHUFFLE)
            return currentTrack;
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return shuffleOrder.indexOf(currentTrack);
    }

    private int trackAt(int position)
    {
        if (playlistMode != PlaylistMode.SHUFFLE)
            return position;
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return shuffleOrder.get(position);
    }

    static String readText(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            bytes.write(buffer, 0, count);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Builds a playlist from the four in-step track arrays. Playlist entries (.pls or .m3u) are
     * fetched and replaced by the streams they list, unless expandState is NOT_EXPANDABLE.
     */
    public static class PlaylistExpander
    {
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED, NOT_EXPANDABLE }

        private static final int TIMEOUT_MS = 15000;
        private static final Pattern PLS_LINE = Pattern.compile("(?i)\\s*(file|title)(\\d+)\\s*=(.*)");

        public String key;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClass;
        public int currentTrack = -1;
        public int currentPosition;
        public volatile ExpandState expandState = ExpandState.PENDING;

        private final String id;
        private final String title;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /**
         * For the player screen's playlist: the title is the screen's title, the id is key.
         */
        public PlaylistExpander(Context context)
        {
            this(null, context.getString(R.string.Audio54331_activity_title));
        }

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one item per entry; entry i of each array describes track i. Runs on a worker
         * thread when it has playlist entries to fetch. An entry that cannot be fetched, or
         * lists nothing, is kept as it is and the state ends FAILED. Stops between entries once
         * cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            boolean expand = (expandState != ExpandState.NOT_EXPANDABLE);
            if (expand)
            {
                synchronized (this)
                {
                    if (expandState == ExpandState.CANCELLED)
                        return this;
                    expandState = ExpandState.RUNNING;
                }
            }
            boolean failed = false;
            for (int i = 0; i < files.length; ++i)
            {
                if (isCancelled())
                    return this;
                AudioItem entry = new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.fromString(types[i]));
                if (expand && entry.type == AudioItem.Type.PLAYLIST)
                {
                    ArrayList<AudioItem> streams = null;
                    try
                    {
                        streams = fetch(entry);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    if (streams != null && !streams.isEmpty())
                        items.addAll(streams);
                    else
                    {
                        items.add(entry);
                        failed = true;
                    }
                }
                else
                    items.add(entry);
            }
            if (expand)
            {
                synchronized (this)
                {
                    if (expandState == ExpandState.RUNNING)
                        expandState = (failed? ExpandState.FAILED : ExpandState.FINISHED);
                }
            }
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = (key != null? key : id);
            playlist.title = title;
            playlist.label = title;
            playlist.source = activityClass;
            playlist.folder = ASSET_FOLDER;
            playlist.refreshMode = updateMode;
            playlist.version = VERSION;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            // A track carried over from an older list is kept only if the new list still has it.
            if (playlist.isValidIndex(currentTrack))
            {
                playlist.currentTrack = currentTrack;
                playlist.currentPosition = currentPosition;
            }
            if (playlistMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public synchronized void cancel()
        {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return expandState == ExpandState.CANCELLED;
        }

        /**
         * Fetches a playlist entry and gives the live streams it lists.
         */
        private static ArrayList<AudioItem> fetch(AudioItem entry) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(entry.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try
            {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + entry.uri);
                String text;
                try (InputStream in = connection.getInputStream())
                {
                    text = readText(in);
                }
                boolean pls = text.trim().regionMatches(true, 0, "[playlist]", 0, 10)
                        || entry.uri.toLowerCase(Locale.ROOT).endsWith(".pls");
                return (pls? parsePls(text, entry) : parseM3u(text, entry));
            }
            finally
            {
                connection.disconnect();
            }
        }

        /**
         * .pls: FileN=url and TitleN=title lines, in the order of N.
         */
        private static ArrayList<AudioItem> parsePls(String text, AudioItem entry)
        {
            TreeMap<Integer, String> files = new TreeMap<>();
            Map<Integer, String> titles = new HashMap<>();
            for (String line : text.split("\\r?\\n"))
            {
                Matcher m = PLS_LINE.matcher(line);
                if (m.matches())
                {
                    int n = Integer.parseInt(m.group(2));
                    if (m.group(1).equalsIgnoreCase("file"))
                        files.put(n, m.group(3).trim());
                    else
                        titles.put(n, m.group(3).trim());
                }
            }
            ArrayList<AudioItem> streams = new ArrayList<>();
            for (Map.Entry<Integer, String> file : files.entrySet())
                streams.add(stream(file.getValue(), titles.get(file.getKey()), entry));
            return streams;
        }

        /**
         * .m3u: one url a line, each titled by the #EXTINF line before it.
         */
        private static ArrayList<AudioItem> parseM3u(String text, AudioItem entry)
        {
            ArrayList<AudioItem> streams = new ArrayList<>();
            String pendingTitle = null;
            for (String line : text.split("\\r?\\n"))
            {
                line = line.trim();
                if (line.startsWith("#EXTINF:"))
                {
                    int comma = line.indexOf(',');
                    pendingTitle = (comma >= 0? line.substring(comma + 1).trim() : null);
                }
                else if (line.length() > 0 && !line.startsWith("#"))
                {
                    streams.add(stream(line, pendingTitle, entry));
                    pendingTitle = null;
                }
            }
            return streams;
        }

        /**
         * A listed stream keeps the entry's description, and its title when it has none.
         */
        private static AudioItem stream(String uri, String title, AudioItem entry)
        {
            return new AudioItem(uri, (title != null && title.length() > 0? title : entry.title),
                    entry.description, AudioItem.Type.LIVE_STREAM);
        }
    }

    /**
     * Saves a playlist as JSON and reads it back.
     */
    public static class PlaylistLoader
    {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads a playlist saved by write() from the app's private file. A missing file throws
         * FileNotFoundException; a file that is not such a playlist sets state FAILED.
         */
        public void read(Context ctx, String fileName) throws IOException
        {
            if (isCancelled())
                return;
            state = LoadState.RUNNING;
            String text;
            try (InputStream in = ctx.openFileInput(fileName))
            {
                text = readText(in);
            }
            catch (IOException e)
            {
                state = LoadState.FAILED;
                throw e;
            }
            if (isCancelled())
                return;
            try
            {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                if (state == LoadState.RUNNING)
                    state = LoadState.FINISHED;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException
        {
            timestamp = System.currentTimeMillis();
            try
            {
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        private JSONObject toJson() throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("version", playlist.version);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("label", playlist.label);
            json.put("source", playlist.source);
            json.put("folder", playlist.folder);
            json.put("refreshMode", name(playlist.refreshMode));
            json.put("playlistMode", name(playlist.playlistMode));
            json.put("repeatMode", name(playlist.repeatMode));
            json.put("currentTrack", playlist.currentTrack);
            json.put("currentPosition", playlist.currentPosition);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("description", item.description);
                entry.put("type", name(item.type));
                items.put(entry);
            }
            json.put("items", items);
            JSONArray order = new JSONArray();
            if (playlist.shuffleOrder != null)
            {
                for (int index : playlist.shuffleOrder)
                    order.put(index);
            }
            json.put("shuffleOrder", order);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist p = new Playlist();
            p.version = json.getInt("version");
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.label = string(json, "label");
            p.source = string(json, "source");
            p.folder = string(json, "folder");
            p.refreshMode = constant(json, "refreshMode", UpdateMode.class);
            p.playlistMode = constant(json, "playlistMode", PlaylistMode.class);
            p.repeatMode = constant(json, "repeatMode", RepeatMode.class);
            p.currentTrack = json.getInt("currentTrack");
            p.currentPosition = json.getInt("currentPosition");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i)
            {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                        string(entry, "description"), constant(entry, "type", AudioItem.Type.class));
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.year = string(entry, "year");
                p.items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); ++i)
                p.shuffleOrder.add(order.getInt(i));
            return p;
        }

        private static String name(Enum<?> e)
        {
            return (e != null? e.name() : null);
        }

        private static String string(JSONObject json, String key) throws JSONException
        {
            return (json.isNull(key)? null : json.getString(key));
        }

        private static <E extends Enum<E>> E constant(JSONObject json, String key, Class<E> type)
                throws JSONException
        {
            return (json.isNull(key)? null : Enum.valueOf(type, json.getString(key)));
        }
    }
}
