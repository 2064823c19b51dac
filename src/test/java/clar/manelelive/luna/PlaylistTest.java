/*
 * Tests how the playlist is loaded from its saved file, expanded from a live station, saved, and
 * stepped through. A RadioStation on port 8765 serves one of the shipped ogg files, and its stream
 * title becomes the title of the fourth row. Switching between the morning and evening files
 * therefore shows whether a list was expanded afresh or read from the file. A receiver on the
 * local broadcast manager records the playlist manager's broadcasts in order. launch clears that
 * record and waits for four rows and a save, and stop destroys the screen. The last two tests
 * build Playlist objects directly, one of them against an in-process HTTP server serving an M3U
 * list.
 */
package clar.manelelive.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import radio.RadioStation;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static final String FILE = "Audio54331_playlist.json";
    /**
     * The playlist manager's broadcast actions begin with its prefix followed by "broadcast."; the
     * recorder cuts this off so assertions use bare action names.
     */
    private static final String PREFIX = Audio54331_PlaylistManager.getPrefix() + "broadcast.";
    /**
     * Stream titles the station reports for morning.ogg and evening.ogg; a row showing one of them
     * tells which file was playing when the list was expanded.
     */
    private static final String MORNING = "Localhost Radio - morning";
    private static final String EVENING = "Localhost Radio - evening";

    private final Host host = new Host();
    /**
     * Each entry is an action name, followed by a space and the status extra when there is one,
     * such as "PLAYLIST_NOT_LOADED STALE".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String status = intent.getStringExtra("clar.manelelive.luna.PlaylistManager.extra.STATUS");
            // Example: action PREFIX + "PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as
            // "PLAYLIST_NOT_LOADED NOT_FOUND"; with no status extra only the bare action name is
            // added.
            broadcasts.add(intent.getAction().substring(PREFIX.length()) + (status != null? " " + status : ""));
        }
    };
    private RadioStation station;
    private ActivityController<Audio54331> controller;

    /**
     * JUnit builds a new instance for each test method, so each test registers its own recorder
     * here and tearDown unregisters it.
     */
    public PlaylistTest()
    {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(PREFIX + action);
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so this admits broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        // The screen's receivers would otherwise stay in the shared broadcast manager
        if (controller != null)
            controller.pause().stop().destroy();
        // Stopping the station frees port 8765 for the next test's station.
        if (station != null)
            station.stop();
    }

    /** (Re)starts the station; its stream title names the file: "Localhost Radio - morning". */
    @Before
    public void startStation() throws Exception
    {
        startStation("morning");
    }

    private void startStation(String track) throws Exception
    {
        // The old station is stopped first so the new one can bind the same port 8765.
        if (station != null)
            station.stop();
        // The path is relative to the working directory, so the test has to run from the module
        // directory that holds src/main/assets.
        station = RadioStation.start(8765, new File("src/main/assets/Audio54331/" + track + ".ogg"));
    }

    /** Lays the list out and gives the titles its rows show. */
    private static List<String> rows(RecyclerView list)
    {
        // findViewHolderForAdapterPosition gives null for a position with no laid-out holder, so
        // the list is measured and laid out first, and the 1000 pixel height has to fit every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); ++i)
            titles.add(((TextView)list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.playlist_item_title)).getText().toString());
        return titles;
    }

    private RecyclerView launch()
    {
        // Cleared first so broadcasts from an earlier launch in the same test cannot satisfy the
        // wait or later assertions.
        broadcasts.clear();
        controller = host.launch();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waiting for PLAYLIST_SAVED as well as four rows means the file is written before
        // readSaved or a relaunch looks for it.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && broadcasts.contains("PLAYLIST_SAVED"));
        return list;
    }

    private void stop()
    {
        // The screen goes through pause, stop and destroy so its receivers leave the shared
        // broadcast manager, and host.pump() follows so pending work settles before the next step.
        controller.pause().stop().destroy();
        controller = null;
        host.pump();
    }

    private Playlist readSaved() throws Exception
    {
        // Reads the saved file with a fresh loader, apart from the screen, and fails here unless
        // the read reached FINISHED.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(host.app, FILE);
        assertEquals(Playlist.PlaylistLoader.LoadState.FINISHED, loader.state);
        return new Playlist(loader, host.app);
    }

    private void writeFile(String text) throws Exception
    {
        // openFileOutput with MODE_PRIVATE replaces the whole file in the app's files directory,
        // the same file getFileStreamPath(FILE) names.
        try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void listShowsTheShippedTracksWithThePlaylistEntryExpanded()
    {
        RecyclerView list = launch();
        // The fourth row shows the morning stream title because the playlist entry was expanded
        // against the station started in startStation.
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Local Radio", MORNING), rows(list));
    }

    @Test
    public void refreshExpandsThePlaylistEntryUpdatesTheListAndSavesIt() throws Exception
    {
        RecyclerView list = launch();
        Audio54331 activity = controller.get();
        assertEquals(MORNING, rows(list).get(3));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isVisible());

        // With the station now playing evening.ogg, a real re-expansion changes row 3's title to
        // EVENING.
        startStation("evening");
        broadcasts.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.waitFor(() -> broadcasts.contains("PLAYLIST_SAVED"));

        // A refresh expands and saves without any load broadcast, and exactly these two arrive in
        // this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Local Radio", EVENING), rows(list));
        assertEquals(PlaylistStatus.SAVED, Audio54331_PlaylistManager.readStatus(activity));
        AudioItem stream = readSaved().getItem(3);
        // The saved stream item keeps the station address, takes the new stream title and the
        // fourth track description, and has type LIVE_STREAM.
        assertEquals(new AudioItem("http://localhost:8765/stream", EVENING, activity.getResources()
                .getStringArray(R.array.Audio54331_track_descriptions)[3], AudioItem.Type.LIVE_STREAM), stream);

        // A refresh that ends after the screen is closed still reaches the service playing the list
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.pump();
        startStation("morning");
        broadcasts.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The screen is destroyed straight after the refresh starts, so the expansion finishes
        // with no screen open.
        stop();
        host.waitFor(() -> broadcasts.contains("PLAYLIST_EXPANDED"));
        // The service's item 3 carries the morning title from that late expansion.
        assertEquals(MORNING, host.service(AudioService.class).getPlaylist().getItem(3).title);
    }

    @Test
    public void loadTakesAFreshFileAndExpandsWhenItIsMissingStaleOrBroken() throws Exception
    {
        // Missing: expanded and saved
        launch();
        // Only the first two broadcasts are compared; a PLAYLIST_SAVED follows once the expanded
        // list is written.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED"), broadcasts.subList(0, 2));
        assertEquals(MORNING, readSaved().getItem(3).title);
        stop();

        // Fresh: the rows come from the file, although expanding would now give another stream title
        startStation("evening");
        // Expanding now would give EVENING, so a MORNING row proves this launch used the saved
        // file.
        RecyclerView list = launch();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(MORNING, rows(list).get(3));
        stop();

        // Stale: a day and an hour old
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        // Only the timestamp is moved back, by 25 × 3,600,000 = 90,000,000 ms, so the rest of the
        // file stays as saved and only its age counts.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        writeFile(json.toString());
        list = launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED"), broadcasts.subList(0, 2));
        // The station still plays evening.ogg, so the re-expanded row shows EVENING.
        assertEquals(EVENING, rows(list).get(3));
        stop();

        // Broken: not a saved playlist
        startStation("morning");
        // A truncated JSON object; only the PLAYLIST_NOT_LOADED prefix is checked, not the status
        // the broken file gets.
        writeFile("{\"timestamp\": 1");
        list = launch();
        assertTrue(broadcasts.get(0).startsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(1));
        // With the station back on morning.ogg, a MORNING row shows a fresh expansion replaced the
        // broken file.
        assertEquals(MORNING, rows(list).get(3));
    }

    /**
     * Builds a list of count asset tracks, t0.ogg with title T0 and so on, with the titles reused
     * as descriptions. The expander is put in the NOT_EXPANDABLE state before the tracks are
     * added.
     */
    private static Playlist playlist(int count)
    {
        String[] files = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; ++i)
        {
            files[i] = "t" + i + ".ogg";
            titles[i] = "T" + i;
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.expandState = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;
        return expander.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAdvanceTypeAndShuffleOrder()
    {
        Playlist p = playlist(3);
        Playlist.AdvanceType auto = Playlist.AdvanceType.AUTOMATIC, manual = Playlist.AdvanceType.MANUAL;
        // A new list has no current track yet, so the first automatic step lands on index 0 and
        // the next on 1.
        assertEquals(0, p.next(auto));
        assertEquals(1, p.next(auto));

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        // With repeat off, an automatic step past the last track gives -1 and leaves the current
        // index at 2, while a manual step wraps to 0.
        assertEquals(-1, p.next(auto));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.next(manual));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic step stay on the current track (0), but a manual step still
        // moves on to 1.
        assertEquals(0, p.next(auto));
        assertEquals(1, p.next(manual));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps an automatic step from 2 to 0, and previous wraps from 0 back to 2,
        // then goes to 1.
        assertEquals(0, p.next(auto));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());

        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        // shuffleOrder lists indices in play order 2, 0, 1. From 2, a manual step gives 0 and an
        // automatic one gives 1. At the end of the order repeat off yields -1 and a manual step
        // wraps to 2. previous from the order's start wraps to its last index, 1.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        assertEquals(0, p.next(manual));
        assertEquals(1, p.next(auto));
        assertEquals(-1, p.next(auto));
        assertEquals(2, p.next(manual));
        assertEquals(1, p.previous());
    }

    @Test
    public void expanderReadsM3uEntriesAndKeepsAnEntryItCannotFetch() throws Exception
    {
        // Port 0 lets the system pick a free port, read back below to build the base address.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/list.m3u", ex -> {
            // The #EXTINF line titles only the URL after it, and the blank line adds nothing. The
            // second URL has no #EXTINF and is expected to take the entry's own title, "List".
            byte[] body = "#EXTM3U\n#EXTINF:-1,First Stream\nhttp://localhost:1/a\n\nhttp://localhost:1/b\n"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try
        {
            String base = "http://localhost:" + server.getAddress().getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
            Playlist p = expander.addTracks(new String[] { "a.ogg", base + "/list.m3u" },
                    new String[] { "A", "List" }, new String[] { "a", "the list" },
                    new String[] { "asset", "playlist" }).build();
            assertEquals(Playlist.PlaylistExpander.ExpandState.FINISHED, expander.expandState);
            // The asset plus the two stream URLs make three items; the M3U entry itself no longer
            // appears.
            assertEquals(3, p.size());
            // Both streams take the list entry's description "the list" and type LIVE_STREAM.
            assertEquals(new AudioItem("http://localhost:1/a", "First Stream", "the list", AudioItem.Type.LIVE_STREAM),
                    p.getItem(1));
            assertEquals(new AudioItem("http://localhost:1/b", "List", "the list", AudioItem.Type.LIVE_STREAM),
                    p.getItem(2));

            expander = new Playlist.PlaylistExpander("id", "title");
            // No context serves /gone.pls, so the server answers 404; the expander ends FAILED and
            // keeps the entry as a PLAYLIST item.
            p = expander.addTracks(new String[] { base + "/gone.pls" }, new String[] { "Gone" },
                    new String[] { "" }, new String[] { "playlist" }).build();
            assertEquals(Playlist.PlaylistExpander.ExpandState.FAILED, expander.expandState);
            assertEquals(AudioItem.Type.PLAYLIST, p.getItem(0).type);
        }
        finally
        {
            server.stop(0);
        }
    }
}
