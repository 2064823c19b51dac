/*
 * Tests the context menu's track info action, which shows a progress dialog while it gathers
 * information and then an info dialog with a title and optional sections. Each test starts a
 * RadioStation on port 8765 playing morning.ogg, launches the screen and waits for four rows.
 * trackInfo picks the action for a row, checks the progress dialog and waits for the activity's
 * showingTrackInfo field. It then returns the info dialog. section reads one section's text and
 * checks that its heading shares its visibility. Asset tags come from
 * ShadowMediaMetadataRetriever, the live stream's status from the station, and an in-process HTTP
 * server plays a server without a status page.
 */
package clar.manelelive.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import radio.RadioStation;

/** The context menu's "Track info" for an asset, a live stream and a server without a status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private RadioStation station;
    private Host host;
    private ActivityController<Audio54331> controller;
    private Audio54331 activity;

    @Before
    public void setUp() throws Exception
    {
        // The station is up before the screen launches, on the port 8765 that the shipped stream
        // address uses.
        station = RadioStation.start(8765, new File("src/main/assets/Audio54331/morning.ogg"));
        host = new Host();
        controller = host.launch();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown()
    {
        // Stopping the station frees port 8765 for the next test.
        station.stop();
    }

    /** Picks "Track info" for the row and waits for the info dialog; returns the dialog. */
    private Dialog trackInfo(int row)
    {
        // The item id is the row position and group id 6 selects Track info.
        RoboMenuItem choice = new RoboMenuItem(row);
        choice.setGroupId(6);
        activity.onContextItemSelected(choice);
        // The progress dialog must be the latest dialog and showing right after the choice.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The wait ends on the activity's showingTrackInfo field rather than on a dialog
        // appearing.
        host.waitFor(() -> activity.showingTrackInfo);
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(activity).getDialogById(3));
        // With the progress dialog removed, the latest dialog is the info dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The section's text, or null when the section and its heading are hidden. */
    private static String section(Dialog dialog, int headingId, int textId)
    {
        TextView text = dialog.findViewById(textId);
        // The assertion fails if a heading shows without its text or the reverse.
        assertEquals(text.getVisibility(), dialog.findViewById(headingId).getVisibility());
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static String title(Dialog dialog)
    {
        return ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void assetShowsItsTagsAndDescriptionAndSurvivesRotation() throws Exception
    {
        // The shadow keys an fd source by the descriptor's toString and the offset; the offset of
        // the asset within the package is what tells the assets apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        try (AssetFileDescriptor morning = activity.getAssets().openFd("Audio54331/morning.ogg"))
        {
            // The descriptor, start offset and length build the same data source the activity's
            // retriever looks up, so the tags below attach to this asset alone.
            DataSource source = DataSource.toDataSource(morning.getFileDescriptor(), morning.getStartOffset(),
                    morning.getLength());
            // Only title, artist and album are registered, so the year section is expected to stay
            // hidden.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Luna Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        }

        // Row 0 is morning.ogg, whose registered title Sunrise is what the dialog shows as its
        // title.
        Dialog dialog = trackInfo(0);
        String description = "A short bright tone to start the day.";
        assertEquals("Sunrise", title(dialog));
        assertEquals("Luna Band", section(dialog, R.id.artist_heading, R.id.artist_text));
        assertEquals("Tones", section(dialog, R.id.album_heading, R.id.album_text));
        assertNull(section(dialog, R.id.year_heading, R.id.year_text));
        // An asset has no station status, so the shoutcast section stays hidden.
        assertNull(section(dialog, R.id.shoutcast_heading, R.id.shoutcast_text));
        assertEquals(description, section(dialog, R.id.description_heading, R.id.description_text));

        // recreate rebuilds the activity as a rotation would; the old dialog belongs to the
        // destroyed instance.
        controller.recreate();
        activity = controller.get();
        host.pump();
        // Robolectric's showDialog keeps its own list, so the platform's restore of managed dialogs
        // has nothing to do: do its part (create, prepare, show) for the new activity.
        activity.showDialog(2);
        // The new activity builds a new dialog that still shows the same title, artist and
        // description.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sunrise", title(dialog));
        assertEquals("Luna Band", section(dialog, R.id.artist_heading, R.id.artist_text));
        assertEquals(description, section(dialog, R.id.description_heading, R.id.description_text));
    }

    @Test
    public void progressWithNoPendingItemIsRemovedWithAToast()
    {
        // No item is waiting for info at this point.
        assertNull(activity.pendingTrackInfoItem);
        // Progress dialog id 3 is shown with nothing to fetch; after pumping it is gone and a
        // toast reports the failure.
        activity.showDialog(3);
        assertTrue(shadowOf(activity).getDialogById(3) != null);
        host.pump();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamShowsTheStationStatus()
    {
        Dialog dialog = trackInfo(2);
        // For a live stream the title joins the row title and the stream title with a blank line
        // between.
        assertEquals("Local Radio\n\nLocalhost Radio - morning", title(dialog));
        // The status section lists the station's state, listener counts, listener limit and
        // bitrate on separate lines.
        assertEquals("The stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
                + "Bitrate: 64 kbps", section(dialog, R.id.shoutcast_heading, R.id.shoutcast_text));
        assertNull(section(dialog, R.id.artist_heading, R.id.artist_text));
        assertEquals("The live stream of the local radio station.",
                section(dialog, R.id.description_heading, R.id.description_text));
    }

    @Test
    public void serverWithoutStatusPageKeepsTheErrorPageAndShowsTheTitle() throws Exception
    {
        // Only /7.html is served, and its page carries no station status.
        String page = "<html><body><h1>Welcome</h1><p>Nothing to see here.</p></body></html>";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        try
        {
            // A new list arrives as the playlist manager hands it over
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
            expander.key = "Audio54331/playlist_431042_271569_54331";
            expander.expandState = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;
            expander.addTracks(new String[] { "http://localhost:" + server.getAddress().getPort() + "/stream" },
                    new String[] { "Other Radio" }, new String[] { "Another station." },
                    new String[] { "live_stream" });
            // The new list becomes current and the PLAYLIST_EXPANDED broadcast makes the screen
            // reload it; the wait ends once the list shows its one row.
            Audio54331_PlaylistManager.setCurrentPlaylist(expander.build());
            LocalBroadcastManager.getInstance(activity).sendBroadcast(
                    new Intent("clar.manelelive.luna.Audio54331.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
            RecyclerView list = activity.findViewById(R.id.recycler);
            host.waitFor(() -> list.getAdapter().getItemCount() == 1);

            Dialog dialog = trackInfo(0);
            // The page fetched in place of a status page is kept verbatim in lastErrorHtml. The
            // title falls back to the row title, and the status section stays hidden.
            assertEquals(page, activity.lastErrorHtml);
            assertEquals("Other Radio", title(dialog));
            assertNull(section(dialog, R.id.shoutcast_heading, R.id.shoutcast_text));
            assertEquals("Another station.", section(dialog, R.id.description_heading, R.id.description_text));
        }
        finally
        {
            server.stop(0);
        }
    }
}
