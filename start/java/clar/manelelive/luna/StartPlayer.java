/*
 * Runs one end-to-end start of the app in a Robolectric test. The local station is started before
 * Host builds the services and launches Audio54331, and the test waits until the playlist
 * RecyclerView has rows before it lays out, prints and draws the screen. The station is stopped in
 * a finally block, so a failed wait still closes its server.
 */
package clar.manelelive.luna;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import radio.RadioStation;

/**
 * Starts the app as the launcher would, with the radio station stand-in from stubs/ on this
 * machine, prints what the player screen shows and writes target/start-screen.png.
 * Run: mvn -q test -Dtest=StartPlayer
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer
{
    @Test
    public void start() throws Exception
    {
        // Port 8765 is fixed, so if another process already holds it, HttpServer.create throws
        // here before any Host is made.
        RadioStation station = RadioStation.start(8765, new File("src/main/assets/Audio54331/morning.ogg"));
        try
        {
            Host host = new Host();
            Audio54331 activity = host.launch().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // launch pumps only once; rows that depend on later service work appear while waitFor
            // keeps pumping, and it throws AssertionError after ten seconds.
            host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            View screen = activity.getWindow().getDecorView();
            // Measures exactly 720 by 1280, the size of the bitmap below, so the drawing fills it.
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);

            System.out.println("Title:       " + activity.getSupportActionBar().getTitle());
            // Only rows laid out as children are printed, so a playlist taller than 1280 pixels
            // shows only its visible part.
            for (int i = 0; i < list.getChildCount(); ++i)
                System.out.println("Row " + (i + 1) + ":       "
                        + ((TextView)list.getChildAt(i).findViewById(R.id.playlist_item_title)).getText());
            System.out.println("Now playing: " + ((TextView)activity.findViewById(R.id.track_title)).getText());
            System.out.println("Times:       " + ((TextView)activity.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView)activity.findViewById(R.id.time_total)).getText());

            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png"))
            {
                // PNG is lossless, so Android ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot:  target/start-screen.png");
        }
        finally
        {
            station.stop();
        }
    }
}
