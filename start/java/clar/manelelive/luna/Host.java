package clar.manelelive.luna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, as Android would: creates the app's real services, hands
 * their binders to bindService, delivers each intent the app starts to its service's
 * onStartCommand, gives MediaPlayer a duration for every data source and lets the loopers run.
 */
public final class Host
{
    /** Length that MediaPlayer reports for every data source, in milliseconds. */
    public static final int TRACK_MILLIS = 4000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private int startId;

    public Host()
    {
        // A new process: the broadcast manager kept from an earlier run would still hold its receivers
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The intents that Audio54331 binds with: Android finds the service by its component
        create(AudioService.class, "clar.manelelive.luna.audio.action.START");
        create(AudioCacheService.class, (String)null);
        // playTrackAt binds with its PLAY intent
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        create(Audio54331_PlaylistManager.class);
        create(FileDownloader.class);
        create(AudioCacheLoader.class);
        create(AudioCacheSaver.class);
        create(AudioCacheUpdater.class);
        create(SetRingtoneService.class);
    }

    private void create(Class<? extends Service> type, String... bindActions)
    {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        for (String action : bindActions)
        {
            Intent intent = new Intent(action, null, app, type);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service.onBind(intent));
            bindIntents.add(new Intent.FilterComparison(intent));
        }
    }

    public <T extends Service> T service(Class<T> type)
    {
        return type.cast(services.get(type.getName()));
    }

    public ActivityController<Audio54331> launch()
    {
        ActivityController<Audio54331> controller = Robolectric.buildActivity(Audio54331.class).setup();
        pump();
        return controller;
    }

    /**
     * Runs the main looper, delivers the started intents and waits for the services' worker
     * threads, until nothing is left to do.
     */
    public void pump()
    {
        boolean busy = true;
        while (busy)
        {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null)
            {
                // Robolectric records a bind as a start too; Android only binds
                if (bindIntents.contains(new Intent.FilterComparison(intent)) || !delivered.add(intent))
                    continue;
                Service service = services.get(intent.getComponent().getClassName());
                if (service != null)
                {
                    service.onStartCommand(intent, 0, ++startId);
                    busy = true;
                }
            }
            for (Service service : services.values())
                if (service instanceof IntentService)
                    shadowOf(workerLooper((IntentService)service)).idle();
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    public void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        pump();
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            pump();
        }
    }

    private static void setStatic(Class<?> type, String name, Object value)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Looper workerLooper(IntentService service)
    {
        try
        {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper)field.get(service);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
