/*
 * Drives the audio cache through the player screen's context menu against a local HTTP server
 * started for each test, and checks the cache's files, item statuses and broadcasts. setUp sets
 * both cache file names in the registry to null and loads a bundled ogg file as the audio to
 * serve. It then starts a server that answers every path with that audio, except an HTML page for
 * page.ogg and a held second copy for slow.ogg. Each test calls launch first: it loads a five-row
 * playlist of this server's URLs and registers the receiver, so seen fills only from then on. The
 * two latches hold the slow download mid-transfer until a test lets it go.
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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache through the player screen's context menu (groups 11, 12, 13, 19), the
 * files it keeps, and the SAVE_CACHE and LOAD_CACHE commands of AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix of the cache's action and broadcast names; onReceive strips CACHE + "broadcast." from
     * each action, so seen holds short names such as DOWNLOADED.
     */
    private static final String CACHE = "clar.manelelive.luna.AudioCache.";
    /**
     * Row titles, and also the last path segment of each row's URL; the server picks its answer by
     * how the request path ends.
     */
    private static final String[] ROWS = {"song.ogg", "play.ogg", "page.ogg", "slow.ogg", "queued.ogg"};
    /**
     * Indexes into ROWS; they are at once playlist rows and the menu item ids that choose sends.
     */
    private static final int SONG = 0, PLAY = 1, PAGE = 2, SLOW = 3, QUEUED = 4;

    /**
     * Counted down by the server once the first copy of slow.ogg is flushed, so a test knows that
     * download is running.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * The server waits on this before writing slow.ogg's second copy; tearDown also counts it
     * down, so a held handler thread can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** AudioCache broadcasts seen: action name, a space, FROM_URI, FILENAME or FILE, then any ERROR_MESSAGE. */
    private final List<String> seen = new ArrayList<>();
    /**
     * Records each cache broadcast as one string, so tests can wait on exact entries with
     * seen.contains.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String subject = intent.getStringExtra("clar.manelelive.luna.extra.FROM_URI");
            // The first non-null of the three extras becomes the subject; with none of them,
            // string concatenation writes the word null.
            if (subject == null)
                subject = intent.getStringExtra("clar.manelelive.luna.extra.FILENAME");
            if (subject == null)
                subject = intent.getStringExtra("clar.manelelive.luna.extra.FILE");
            String message = intent.getStringExtra("clar.manelelive.luna.extra.ERROR_MESSAGE");
            // Example: the action CACHE + "broadcast.DOWNLOADED" with FROM_URI u and no message
            // gives "DOWNLOADED u".
            seen.add(intent.getAction().substring((CACHE + "broadcast.").length()) + " " + subject
                    + (message != null ? " " + message : ""));
        }
    };
    /**
     * Server handler threads add to this while the test thread reads it, so it is a thread-safe
     * list.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private ExecutorService executor;
    private HttpServer server;
    private byte[] audio;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException
    {
        // The registry is static: a map left by another test would stand in for the files
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio54331_cache.dat", null);
        // The served bytes; a finished download's file must have exactly this length.
        audio = Files.readAllBytes(Paths.get("src/main/assets/Audio54331/morning.ogg"));
        // Port 0 lets the system pick a free port; uri reads the chosen port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool gives each exchange its own thread, so the held slow.ogg handler does not
        // stall later requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            boolean html = path.endsWith(ROWS[PAGE]);
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/ogg");
            // A length of 0 makes the server send a chunked body of unknown length, which lets
            // slow.ogg arrive in two parts.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(html ? "<html><body>Not here</body></html>".getBytes() : audio);
                if (path.endsWith(ROWS[SLOW]))
                {
                    // A second copy once the test lets it go
                    out.flush();
                    requested.countDown();
                    // Blocks this handler thread until a test or tearDown counts release down.
                    release.await();
                    out.write(audio);
                }
            }
            catch (InterruptedException e)
            {
                // When shutdownNow interrupts the wait, the exchange is closed without the second
                // copy.
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        // Released before the server stops, so a handler still holding slow.ogg can return.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    /** Launches the screen, then hands it a playlist of this test's URLs as a LOAD would. */
    private Audio54331 launch()
    {
        host = new Host();
        Audio54331 activity = host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The shipped list has four rows; waiting for them keeps the screen's own load from
        // replacing the playlist set below.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.key = "Audio54331/playlist_431042_271569_54331";
        expander.expandState = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;
        String[] uris = new String[ROWS.length];
        String[] types = new String[ROWS.length];
        for (int i = 0; i < ROWS.length; ++i)
        {
            uris[i] = uri(i);
            types[i] = "url";
        }
        // Every row gets its URL, its ROWS name in both name arrays and the type url.
        expander.addTracks(uris, ROWS, ROWS, types);
        Audio54331_PlaylistManager.setCurrentPlaylist(expander.build());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // Announces the new current playlist so the screen reloads it; the wait below then sees
        // five rows.
        broadcasts.sendBroadcast(new Intent(Audio54331_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED"));
        host.waitFor(() -> list.getAdapter().getItemCount() == ROWS.length);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"})
            filter.addAction(CACHE + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered only after the playlist load, so seen holds just the broadcasts that the
        // test's own choices cause.
        broadcasts.registerReceiver(receiver, filter);
        // The service is bound here, so status, getItem and getPath can be used only after launch.
        cache = host.service(AudioCacheService.class);
        return activity;
    }

    private String uri(int row)
    {
        return "http://localhost:" + server.getAddress().getPort() + "/" + ROWS[row];
    }

    /**
     * Hands the screen a menu item whose id is the row and whose group picks the action: these
     * tests use 11 to play, 12 to download, 13 to cancel and 19 to delete.
     */
    private static void choose(Audio54331 activity, int group, int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private CacheItem.Status status(int row)
    {
        return cache.getItem(uri(row)).status;
    }

    private void command(String action)
    {
        // Starts the cache service with an action named CACHE + "action." + the given name, such
        // as SAVE_CACHE.
        host.app.startService(new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class));
    }

    /**
     * Writes to the app's private file a cache map that holds one row as downloaded, its path
     * being just the row name, for the service to find when it binds.
     */
    private void writeMap(String filename, int row) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFlag(uri(row), true);
        map.setPath(uri(row), ROWS[row]);
        map.setStatus(uri(row), CacheItem.Status.DOWNLOADED);
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput(filename, 0)))
        {
            map.write(out);
        }
    }

    @Test
    public void downloadLandsInCacheThenAlreadyInCacheAndDownloadAndPlayThenDelete() throws IOException
    {
        Audio54331 activity = launch();
        // The first download must broadcast DOWNLOADED and leave a file under the cache directory
        // with the served byte count.
        choose(activity, 12, SONG);
        host.waitFor(() -> seen.contains("DOWNLOADED " + uri(SONG)));
        File file = new File(cache.getPath(uri(SONG)));
        assertTrue(file.getPath(), file.getPath().startsWith(cache.cacheMap.getDirectory()));
        assertEquals(audio.length, Files.readAllBytes(file.toPath()).length);
        assertEquals(CacheItem.Status.DOWNLOADED, status(SONG));

        // Asking again only reports ALREADY_IN_CACHE: DOWNLOADED still appears once, and no
        // foreground notification remains.
        choose(activity, 12, SONG);
        host.waitFor(() -> seen.contains("ALREADY_IN_CACHE " + uri(SONG)));
        assertEquals(1, seen.stream().filter(s -> s.startsWith("DOWNLOADED ")).count());
        assertTrue("no download runs, so no notification stays", shadowOf(cache).isForegroundStopped());

        AudioService player = host.service(AudioService.class);
        // Playing a row through group 11 also stores its file and marks the row DOWNLOADED.
        choose(activity, 11, PLAY);
        host.waitFor(() -> player.getState() == AudioService.State.Playing);
        assertEquals(PLAY, player.getPlaylist().getCurrentIndex());
        assertEquals(uri(PLAY), player.getPlaylist().getCurrentItem().uri);
        File played = new File(cache.getPath(uri(PLAY)));
        assertTrue(played.exists());
        assertEquals(CacheItem.Status.DOWNLOADED, status(PLAY));

        // A delete removes the file and resets the item to READY with overwrite cleared.
        choose(activity, 19, PLAY);
        host.waitFor(() -> seen.contains("DELETED " + uri(PLAY)));
        assertFalse(played.exists());
        assertEquals(CacheItem.Status.READY, status(PLAY));
        assertFalse(cache.getItem(uri(PLAY)).overwrite);

        // The service may go before the file does: the map still learns of the delete
        AudioCacheMap map = cache.cacheMap;
        choose(activity, 19, SONG);
        // onDestroy runs right after the delete is asked for; the map taken beforehand must still
        // end up with READY.
        cache.onDestroy();
        host.waitFor(() -> seen.contains("DELETED " + uri(SONG)));
        assertEquals(CacheItem.Status.READY, map.getStatus(uri(SONG)));
    }

    @Test
    public void htmlAnswerEndsInErrorAndCancelEndsRunningAndQueuedDownloads() throws Exception
    {
        Audio54331 activity = launch();
        // page.ogg comes back as text/html, so the download fails with the unacceptable-type
        // message and leaves no file.
        choose(activity, 12, PAGE);
        host.waitFor(() -> status(PAGE) == CacheItem.Status.ERROR);
        assertTrue(seen.toString(), seen.contains("ERROR " + uri(PAGE) + " "
                + activity.getString(R.string.download_error_unacceptable_type, uri(PAGE), "text/html")));
        assertFalse(new File(cache.getPath(uri(PAGE))).exists());

        // Host.pump waits for FileDownloader's worker, so its intents are handed over here
        choose(activity, 12, SLOW);
        deliverToDownloader();
        // Up to ten seconds for the server to send the first copy of slow.ogg.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Runs pending main-looper work so the running download's status is visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, status(SLOW));
        choose(activity, 12, QUEUED);
        // With slow.ogg still running, a second download waits as QUEUED.
        assertEquals(CacheItem.Status.QUEUED, status(QUEUED));
        choose(activity, 13, QUEUED);
        choose(activity, 13, SLOW);
        deliverToDownloader();
        // Released only after both cancels reach the downloader, so slow.ogg is cancelled while
        // still running.
        release.countDown();
        host.waitFor(() -> status(SLOW) == CacheItem.Status.CANCELLED && status(QUEUED) == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getPath(uri(SLOW))).exists());
        assertFalse(new File(cache.getPath(uri(QUEUED))).exists());
        assertFalse("a queued download that is cancelled never connects", paths.contains("/" + ROWS[QUEUED]));

        // A download that fails after a switch to another cache file ends all the same
        choose(activity, 12, PAGE);
        // Switches to another cache file while the page download is still pending.
        cache.setCurrentFile("other.dat", false);
        host.pump();
        assertFalse(cache.isDownloading(uri(PAGE)));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    private void deliverToDownloader()
    {
        Intent intent;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null)
        {
            // Every service started meanwhile must be FileDownloader; each intent is run on it by
            // hand, in order.
            assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
            host.service(FileDownloader.class).onStartCommand(intent, 0, 0);
        }
    }

    @Test
    public void activityCacheFileMergedOnBindAndMapSurvivesSaveAndLoad() throws IOException
    {
        // Both maps are on disk before launch: the general one holds PLAY and the screen's own
        // holds SONG.
        writeMap("audio_cache.dat", PLAY);
        writeMap("Audio54331_cache.dat", SONG);
        Audio54331 activity = launch();
        // The screen's file is gone once merged; the current file is then the general one, with
        // both rows downloaded.
        host.waitFor(() -> !host.app.getFileStreamPath("Audio54331_cache.dat").exists());
        assertEquals("audio_cache.dat", cache.currentFile);
        assertEquals(CacheItem.Status.DOWNLOADED, status(SONG));
        assertEquals(CacheItem.Status.DOWNLOADED, status(PLAY));

        command("SAVE_CACHE");
        host.waitFor(() -> seen.contains("SAVED audio_cache.dat"));
        // Its file was never on disk: the item is reset at once
        choose(activity, 19, SONG);
        assertEquals(CacheItem.Status.READY, status(SONG));
        // Loading the saved map brings SONG back as DOWNLOADED with overwrite set, and PLAY stays
        // downloaded.
        command("LOAD_CACHE");
        host.waitFor(() -> status(SONG) == CacheItem.Status.DOWNLOADED);
        assertTrue(cache.getItem(uri(SONG)).overwrite);
        assertEquals(CacheItem.Status.DOWNLOADED, status(PLAY));
    }
}
