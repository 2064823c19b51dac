/*
 * Drives the share actions and SetRingtoneService through Robolectric. launch waits for the four
 * rows and lays out the whole window. sharedText takes the next activity the screen started and
 * checks it is a plain-text ACTION_SEND. setNotification registers a receiver for the service's
 * success and error broadcasts. It then starts the service with the track, the asset folder and
 * the notification type, pumps, and returns what arrived. The ringtone tests inspect the shadow
 * content resolver's inserts and deletes and the default notification URI.
 */
package clar.manelelive.luna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Share from the options menu and the context menu, and SetRingtoneService making a shipped
 * track the default notification sound.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRingtoneTest
{
    private final Host host = new Host();

    private Audio54331 launch()
    {
        Audio54331 activity = host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // The whole decor view is measured and laid out at 720 by 1280 so the list rows exist as
        // views and can be clicked.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        return activity;
    }

    private static String sharedText(Audio54331 activity)
    {
        // Each call takes the next recorded started activity from the shadow, so consecutive
        // shares are read one at a time.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareMenuSendsNowPlayingOrAppTitle()
    {
        Audio54331 activity = launch();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Before anything plays, the shared text names the app title.
        assertEquals("Listening to Luna Live", sharedText(activity));

        RecyclerView list = activity.findViewById(R.id.recycler);
        // Row 1 is Evening Tone; the share is clicked only once the service reports Playing, so
        // the text names that track.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AudioService service = host.service(AudioService.class);
        host.waitFor(() -> service.getState() == AudioService.State.Playing);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Tone", sharedText(activity));
    }

    @Test
    public void contextShareSendsTheRowsText()
    {
        Audio54331 activity = launch();
        // The item id picks the row (0 is Morning Tone, 2 is Local Radio) and group id 4 picks the
        // share action.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(4);
        assertTrue(activity.onContextItemSelected(item));
        assertEquals("Listening to Morning Tone", sharedText(activity));
        // A remote track also names its address
        item = new RoboMenuItem(2);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        // For row 2 the text adds the stream address after the title.
        assertEquals("Listening to Local Radio http://localhost:8765/stream", sharedText(activity));
    }

    private List<Intent> setNotification(AudioItem track)
    {
        // Filled in arrival order; the tests read index 0 as the service's outcome.
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent);
            }
        }, filter);
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, track);
        // The folder names the assets subdirectory holding the track's file, the same
        // "Audio54331/" prefix the test reads the asset from below.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio54331");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        host.app.startService(intent);
        // results is returned only after host.pump(), so it holds what the service broadcast while
        // handling the intent.
        host.pump();
        return results;
    }

    @Test
    public void assetBecomesDefaultNotification() throws Exception
    {
        Audio54331 activity = launch();
        // Row 0 of the current playlist is a shipped asset, so the service has to copy it out of
        // the app's assets.
        AudioItem track = Audio54331_PlaylistManager.getCurrentPlaylist().getItem(0);
        assertTrue(track.isAsset());
        // The media store entry receives the copy
        Uri next = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(next, copy);

        List<Intent> results = setNotification(track);
        assertEquals(1, results.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(0).getAction());
        // The default notification sound now points at the new media store entry.
        assertEquals(next, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // The first insert describes the new entry: it goes under Notifications/ and is flagged as
        // a notification sound.
        ContentValues values = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Notifications/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        try (InputStream asset = host.app.getAssets().open("Audio54331/" + track.uri))
        {
            // The captured copy must equal the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
        }
    }

    @Test
    public void trackThatCannotBeCopiedEndsInError()
    {
        // A FILE item whose path does not exist cannot be copied, so the service reports an error.
        List<Intent> results = setNotification(new AudioItem("/missing/gone.ogg", "Gone", "", AudioItem.Type.FILE));
        assertEquals(SetRingtoneService.ACTION_ERROR, results.get(0).getAction());
        // The error message includes the track title.
        assertTrue(results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("Gone"));
        // The half-made media store entry is removed and the default is left alone
        assertEquals(1, shadowOf(host.app.getContentResolver()).getDeleteStatements().size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // A remote track is refused before anything is written
        results = setNotification(new AudioItem("http://localhost:8765/stream", "Radio", "", AudioItem.Type.URL));
        assertEquals(SetRingtoneService.ACTION_ERROR, results.get(0).getAction());
        // The insert count is still 1, from the missing file, so the URL item was refused before
        // any insert.
        assertEquals(1, shadowOf(host.app.getContentResolver()).getInsertStatements().size());
    }
}
