/*
 * Checks that the launcher opens Audio54331 and that the first screen starts idle. The test
 * launches the activity through Host and waits until the list's adapter holds four items. It then
 * lays the list out so its rows exist as child views. Finally it compares the action bar title,
 * the first three row titles, the player controls and the options menu with the shipped resources
 * and defaults.
 */
package clar.manelelive.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
    @Test
    public void launcherOpensThePlayerWithTheShippedListControlsAndMenu()
    {
        Host host = new Host();
        // The launch intent is resolved by the package manager, so this checks that the manifest's
        // launcher entry points at Audio54331.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(Audio54331.class.getName(), launch.getComponent().getClassName());

        Audio54331 activity = host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter is filled after launch, so rows are read only once it reports all four
        // items.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // A RecyclerView creates its child views only once measured and laid out; without this
        // getChildAt would return null. The fixed 720 by 1000 pixel size leaves room for the rows
        // read below.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);

        assertEquals("Luna Live", activity.getSupportActionBar().getTitle());
        String[] titles = activity.getResources().getStringArray(R.array.Audio54331_track_titles);
        // Only the first three rows are compared with the titles array; the fourth row shows the
        // stream title of the expanded playlist entry, not a shipped title.
        for (int i = 0; i < 3; ++i)
            assertEquals(titles[i], ((TextView)list.getChildAt(i).findViewById(R.id.playlist_item_title)).getText());

        // With nothing loaded, the play button shows and pause is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // With no current track the seek bar is disabled and both times read 0:00.
        assertFalse(((SeekBar)activity.findViewById(R.id.seekbar)).isEnabled());
        assertEquals("No track", ((TextView)activity.findViewById(R.id.track_title)).getText());
        assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_current)).getText());
        assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_total)).getText());

        // The shadow returns the options menu the activity built, so items can be checked without
        // opening the menu.
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[] { R.id.share, R.id.refresh, R.id.goto_current_track, R.id.shuffle_mode,
                R.id.repeat_mode, R.id.stop })
            assertNotNull(menu.findItem(id));
        // Shuffle off and repeat off are the remembered defaults
        activity.onPrepareOptionsMenu(menu);
        // The off items are checked only after onPrepareOptionsMenu applies the remembered modes,
        // which is why it is called first.
        assertEquals(true, menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(true, menu.findItem(R.id.repeat_mode_off).isChecked());
    }
}
