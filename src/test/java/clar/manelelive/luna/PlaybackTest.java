/*
 * Plays the shipped four-row list on the player screen and checks the service state, the
 * now-playing text, the controls and the saved preferences. open launches the screen, waits for
 * the four rows and lays the list out at 720 by 1000; rows can be tapped or read only after that,
 * since RecyclerView gives view holders only for laid-out rows. Each helper that acts (tapRow,
 * click, elapse) ends with host.pump, so service and screen catch up before the next assertion.
 * elapse advances the main looper's clock, and that is how tests reach the end of a track without
 * real waiting.
 */
package clar.manelelive.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Playback from the player screen. MediaPlayer is Robolectric's, so no
 * station is needed. Rows of the shipped list: 0 Morning Tone, 1 Evening Tone (assets), 2 Local Radio
 * (live stream), 3 the station's playlist entry (or, when a station answers on the port, the stream
 * it lists).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private Host host;
    private Audio54331 activity;
    private RecyclerView list;
    private AudioService service;

    private void open()
    {
        host = new Host();
        activity = host.launch().get();
        service = host.service(AudioService.class);
        list = activity.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        layOut();
    }

    private void layOut()
    {
        // Exact measure specs give the list a fixed size, so all four rows get laid out and have
        // view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
    }

    private void tapRow(int i)
    {
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        host.pump();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void elapse(long ms)
    {
        // Advances the main looper's clock by ms and runs what falls due, such as position updates
        // and the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private String row(int i)
    {
        return ((TextView)list.findViewHolderForAdapterPosition(i).itemView
                .findViewById(R.id.playlist_item_title)).getText().toString();
    }

    private String playing()
    {
        return service.getNowPlayingText();
    }

    private void assertShowsPause(boolean pause)
    {
        // Pause and play swap: exactly one of them is visible, and the other is GONE.
        assertEquals(pause ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(pause ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private String pref(String key)
    {
        // Reads the screen's saved settings; null when the key was never written.
        return activity.getSharedPreferences("clar.manelelive.luna.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    @Test
    public void tappedRowPlaysAndTheButtonsPauseResumeAndStopIt()
    {
        open();
        tapRow(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Tone", playing());
        assertEquals("Evening Tone", text(R.id.track_title));
        // 0:04 means a track length from 4000 to 4999 ms, shown as minutes and two-digit seconds.
        assertEquals("0:04", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        assertShowsPause(true);
        // One second on the main looper moves the shown position from 0:00 to 0:01.
        elapse(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertShowsPause(false);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Tone", playing());
        assertShowsPause(true);

        // Stop comes from the options menu, and it resets the title and the time.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertShowsPause(false);
    }

    @Test
    public void nextAndPreviousMoveTheServiceOnThisListAndOnlyTheSelectionOtherwise()
    {
        open();
        tapRow(0);
        // From row 0, next gives row 1; then two prev steps go from 1 to 0 and wrap to row 3.
        click(R.id.next);
        assertEquals("Evening Tone", playing());
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(row(3), playing());
        assertEquals(AudioService.State.Playing, service.getState());

        // Another list takes the service (as another screen would)
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("other", "Other");
        expander.expandState = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;
        Playlist other = expander.addTracks(new String[] { "morning.ogg", "evening.ogg" },
                new String[] { "Other A", "Other B" }, new String[] { "", "" },
                new String[] { "asset", "asset" }).build();
        other.folder = "Audio54331";
        service.setPlaylist(other);
        // Starts the other list's first track straight through onStartCommand, with start id 99,
        // as another screen's play command would.
        Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class);
        play.putExtra("clar.manelelive.luna.extra.TRACK_INDEX", 0);
        service.onStartCommand(play, 0, 99);
        host.pump();
        Playlist mine = ((PlaylistAdapter)list.getAdapter()).playlist;
        // The screen's own list keeps index 3 after the service moves to another list.
        assertEquals(3, mine.getCurrentIndex());

        click(R.id.next);
        // With the service on another list, next only moves the screen's selection, wrapping from
        // 3 to 0.
        assertEquals(0, mine.getCurrentIndex());
        // Laid out again so the selected row's view reflects the new selection.
        layOut();
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isSelected());
        click(R.id.prev);
        click(R.id.prev);
        // Two prev steps go from 0 to 3 to 2, while the service keeps playing the other list's
        // first track.
        assertEquals(2, mine.getCurrentIndex());
        assertSame(other, service.getPlaylist());
        assertEquals(0, other.getCurrentIndex());
        assertEquals("Other A", playing());
    }

    @Test
    public void repeatButtonCyclesOneAllOffAndTheServiceObeysItWhenATrackEnds()
    {
        open();
        // The first click from the default state sets ONE_TRACK; after the track ends plus 500 ms,
        // the same track restarts under one second in.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        tapRow(0);
        elapse(Host.TRACK_MILLIS + 500);
        assertEquals("Morning Tone", playing());
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.getPosition() < 1000);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        // With ALL_TRACKS, the end of the last row wraps playback to row 0.
        tapRow(3);
        elapse(Host.TRACK_MILLIS + 500);
        assertEquals("Morning Tone", playing());
        assertEquals("Morning Tone", text(R.id.track_title));

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", pref("REPEAT_MODE"));
        // With repeat off, the end of the last row stops the service.
        tapRow(3);
        elapse(Host.TRACK_MILLIS + 500);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
        assertShowsPause(false);
    }

    @Test
    public void shuffleButtonMakesTheServiceFollowTheShuffleOrder()
    {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        Playlist playlist = service.getPlaylist();
        List<Integer> order = playlist.shuffleOrder;
        // An order that steps by one here would also pass a sequential service: draw another
        while (order.get(1) == (order.get(0) + 1) % 4 || order.get(2) == (order.get(1) + 1) % 4)
        {
            // Two clicks turn shuffle off and on again, which draws a new order; the loop runs
            // until neither of the first two steps goes from an index to the next one, mod 4 rows.
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
            order = playlist.shuffleOrder;
        }
        tapRow(order.get(0));
        click(R.id.next);
        assertEquals(playlist.getItem(order.get(1)).title, playing());
        // The natural end of a track must also follow the shuffle order, not only the next button.
        elapse(Host.TRACK_MILLIS + 500);
        assertEquals(playlist.getItem(order.get(2)).title, playing());
        assertEquals(playlist.getItem(order.get(2)).title, text(R.id.track_title));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        tapRow(1);
        // Back in sequential mode, next after row 1 plays row 2, Local Radio.
        click(R.id.next);
        assertEquals("Local Radio", playing());
    }

    @Test
    public void draggingTheSeekBarMovesTheServicePosition()
    {
        open();
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // A change not made by the user must not seek, so the position stays under one second.
        listener.onProgressChanged(seekBar, 3000, false);
        host.pump();
        assertTrue(service.getPosition() < 1000);
        // A user change seeks to 2000 ms; the check allows up to 100 ms of playback afterwards.
        listener.onProgressChanged(seekBar, 2000, true);
        host.pump();
        int position = service.getPosition();
        assertTrue("position " + position, position >= 2000 && position < 2100);
        assertEquals("0:02", text(R.id.time_current));
        // The rest of the track plus 500 ms runs it out, and playback goes on to Evening Tone.
        elapse(Host.TRACK_MILLIS - 2000 + 500);
        assertEquals("Evening Tone", playing());
    }

    @Test
    public void anItemThatCannotPlayShowsTheErrorOrIsSkippedWhenTheServiceGoesOnByItself()
    {
        // The fake player fails with IOException on both station URLs, so rows 2 and 3 cannot
        // play.
        for (String url : new String[] { "http://localhost:8765/stream", "http://localhost:8765/station.pls" })
            ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        open();
        // A tapped row that fails stops the service and shows the failure in the title.
        tapRow(2);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Local Radio", text(R.id.track_title));
        assertShowsPause(false);

        // Going on by itself after Evening Tone (repeat all), the failing rows 2 and 3 are skipped
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        tapRow(1);
        // When Evening Tone ends, rows 2 and 3 fail in turn and are skipped, so playback wraps to
        // Morning Tone.
        elapse(Host.TRACK_MILLIS + 500);
        assertEquals("Morning Tone", playing());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Morning Tone", text(R.id.track_title));
    }
}
