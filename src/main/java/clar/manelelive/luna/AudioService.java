package clar.manelelive.luna;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Started with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions, bound for its getters, and it reports what it does through local broadcasts
 * (category DEFAULT). All work runs on the main thread.
 */
public class AudioService extends Service
{
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "clar.manelelive.luna.audio.action.PLAY";
    private static final String ACTION_PAUSE = "clar.manelelive.luna.audio.action.PAUSE";
    private static final String ACTION_STOP = "clar.manelelive.luna.audio.action.STOP";
    private static final String ACTION_NEXT = "clar.manelelive.luna.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "clar.manelelive.luna.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "clar.manelelive.luna.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "clar.manelelive.luna.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "clar.manelelive.luna.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "clar.manelelive.luna.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "clar.manelelive.luna.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "clar.manelelive.luna.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "clar.manelelive.luna.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "clar.manelelive.luna.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "clar.manelelive.luna.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "clar.manelelive.luna.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "clar.manelelive.luna.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "clar.manelelive.luna.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "clar.manelelive.luna.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "clar.manelelive.luna.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "clar.manelelive.luna.broadcast.ERROR";

    /**
     * The running service, set in onCreate and cleared in onDestroy. Volatile because the playlist
     * manager reads it from its worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Playback errors since the last track that started playing. Callers reset it when the user
     * picks what to play. It bounds how many failing tracks an automatic run skips.
     */
    public int errorCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True once the current player has finished preparing, so position and duration can be read.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * The track loaded in the player, the shared empty item when none is.
     */
    private AudioItem currentItem = AudioItem.empty();
    /**
     * The PLAYER_TYPE extra of the last intent that carried one, sent back with each state change.
     */
    private int playerType = PlayerType.STREAM.ordinal();
    /**
     * True while the service goes on from track to track by itself: set when a track ends and the
     * next one starts, cleared by every user request. While it is set, a track that fails is
     * skipped and the run goes on to the next one (at most one try per track, see errorCount).
     * While it is clear, a failing track stops playback.
     */
    private boolean continuePlayback;

    /**
     * A PLAY request waiting for its playlist to be loaded; pendingPlaylistId is null when none is.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            if (mp != player)
                return;
            prepared = true;
            errorCount = 0;
            // A track paused while it was preparing stays paused until PLAY resumes it.
            if (state == State.Preparing)
            {
                mp.start();
                setState(State.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            if (mp != player)
                return;
            // The playlist picks the next track by its repeat mode and shuffle order: ONE_TRACK
            // gives the same track again, ALL_TRACKS wraps, OFF gives -1 after the last track.
            int next = (playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1);
            if (next == -1)
            {
                stop();
                return;
            }
            continuePlayback = true;
            startTrack(next);
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            if (mp == player)
                playbackFailed();
            // Handled, so the player does not go on to call onCompletion.
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener()
    {
        @Override
        public void onSeekComplete(MediaPlayer mp)
        {
            if (mp != player)
                return;
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
            send(intent);
        }
    };

    /**
     * Called by the playlist manager, on its worker thread, after it loaded a playlist.
     */
    static void playlistLoaded(Playlist loaded)
    {
        handOver(loaded);
    }

    /**
     * Called by the playlist manager, on its worker thread, after it expanded a playlist.
     */
    static void playlistExpanded(Playlist expanded)
    {
        handOver(expanded);
    }

    private static void handOver(final Playlist newPlaylist)
    {
        final AudioService service = instance;
        if (service == null || newPlaylist == null)
            return;
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                service.adoptPlaylist(newPlaylist);
            }
        });
    }

    /**
     * Starts a PLAY that waits for this playlist, or else replaces the service's playlist with
     * the new version of it, keeping the current track by its uri. Lists with another id are
     * ignored.
     */
    private void adoptPlaylist(Playlist newPlaylist)
    {
        if (instance != this)
            return;
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id))
        {
            int index = pendingTrackIndex;
            clearPendingPlay();
            setPlaylist(newPlaylist);
            play(index);
            return;
        }
        if (playlist == null || playlist == newPlaylist || !playlist.matches(newPlaylist))
            return;
        AudioItem keep = (hasTrack() ? currentItem : playlist.getCurrentItem());
        if (keep != null)
        {
            for (int i = 0, n = newPlaylist.size(); i < n; ++i)
            {
                if (AudioItem.isSame(newPlaylist.getItem(i), keep))
                {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
        setPlaylist(newPlaylist);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        if (instance == this)
            instance = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        currentItem = AudioItem.empty();
        if (state != State.Stopped)
            setState(State.Stopped);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE))
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            // START ("clar.manelelive.luna.audio.action.START") only brings the service up;
            // there is nothing to play yet.
            if (ACTION_PLAY.equals(action))
                handlePlay(intent);
            else if (ACTION_PAUSE.equals(action))
                pause();
            else if (ACTION_STOP.equals(action))
                stop();
            else if (ACTION_NEXT.equals(action))
                skip(true);
            else if (ACTION_PREVIOUS.equals(action))
                skip(false);
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY: the track at TRACK_INDEX of the service's playlist. When the intent names a playlist
     * (PLAYLIST_ID) the service does not hold, the playlist manager's current playlist is taken if
     * it is that one; otherwise PLAYLIST_LOAD_INTENT is sent and the track plays once
     * playlistLoaded hands the service the list.
     */
    private void handlePlay(Intent intent)
    {
        clearPendingPlay();
        continuePlayback = false;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            Playlist managed = null;
            if (prefix == null || prefix.equals(Audio54331_PlaylistManager.getPrefix()))
                managed = Audio54331_PlaylistManager.getCurrentPlaylist();
            if (managed == null || !playlistId.equals(managed.id))
            {
                String title = intent.getStringExtra(EXTRA_TITLE);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                waitForPlaylist(playlistId, index, title, loadIntent);
                return;
            }
            setPlaylist(managed);
        }
        play(index);
    }

    private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent)
    {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        boolean sent = false;
        if (loadIntent != null)
        {
            try
            {
                loadIntent.send();
                sent = true;
            }
            catch (PendingIntent.CanceledException e)
            {
                e.printStackTrace();
            }
        }
        if (!sent)
        {
            // Nothing will bring the playlist, so the request fails here.
            clearPendingPlay();
            ++errorCount;
            broadcastError(title != null && title.length() > 0
                    ? getString(R.string.playback_unable_to_play, title)
                    : getString(R.string.playback_unable_to_load_playlist));
        }
    }

    private void clearPendingPlay()
    {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
    }

    /**
     * Plays track index of the playlist. An invalid index means the playlist's current track, or
     * the first one when there is none. PLAY for the track already loaded resumes it when paused
     * and leaves it alone while it plays or prepares.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(index))
            index = (playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
        if (state != State.Stopped && playlist.isCurrentIndex(index)
                && AudioItem.isSame(playlist.getItem(index), currentItem))
        {
            if (state == State.Paused)
                resume();
            return;
        }
        startTrack(index);
    }

    private void resume()
    {
        if (prepared)
        {
            player.start();
            setState(State.Playing);
        }
        else
        {
            // Paused before it was prepared: it starts when preparing ends.
            setState(State.Preparing);
        }
    }

    /**
     * Loads track index into a new player and prepares it; it starts once prepared.
     */
    private void startTrack(int index)
    {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        send(trackChanged);
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnSeekCompleteListener(seekListener);
        try
        {
            setDataSource(player, currentItem);
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
        {
            e.printStackTrace();
            playbackFailed();
            return;
        }
        setState(State.Preparing);
        broadcastNowPlayingText();
        player.prepareAsync();
    }

    /**
     * Asset tracks are read from the playlist's asset folder, files and URLs by their uri.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException
    {
        if (item.isAsset())
        {
            String path = item.uri;
            String folder = playlist.folder;
            if (folder != null && folder.length() > 0)
                path = folder + "/" + path;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try
            {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            finally
            {
                fd.close();
            }
        }
        else
        {
            mp.setDataSource(item.uri);
        }
    }

    /**
     * The current track could not be played: counts the error and reports it. A run going on by
     * itself skips to the next track while fewer errors than tracks have piled up; otherwise, or
     * when the next track is the same one, playback stops.
     */
    private void playbackFailed()
    {
        ++errorCount;
        String message = getString(R.string.playback_unable_to_play, getNowPlayingText());
        if (continuePlayback && playlist != null && errorCount < playlist.size())
        {
            int failed = playlist.getCurrentIndex();
            int next = playlist.next(Playlist.AdvanceType.AUTOMATIC);
            if (next != -1 && next != failed)
            {
                broadcastError(message);
                startTrack(next);
                return;
            }
        }
        stop();
        // Sent after the stop, which clears any earlier message in the controls.
        broadcastError(message);
    }

    private void pause()
    {
        if (state == State.Playing)
        {
            player.pause();
            setState(State.Paused);
        }
        else if (state == State.Preparing)
        {
            setState(State.Paused);
        }
    }

    private void stop()
    {
        clearPendingPlay();
        continuePlayback = false;
        releasePlayer();
        currentItem = AudioItem.empty();
        setState(State.Stopped);
        broadcastNowPlayingText();
        stopSelf();
    }

    /**
     * NEXT and PREVIOUS move through the playlist (wrapping, in shuffle order when shuffling) and
     * play the track they land on.
     */
    private void skip(boolean forward)
    {
        continuePlayback = false;
        if (playlist == null || playlist.size() == 0)
            return;
        int index = (forward ? playlist.next(Playlist.AdvanceType.MANUAL) : playlist.previous());
        if (index != -1)
            startTrack(index);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void broadcastNowPlayingText()
    {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /**
     * True when the loaded track is played from a remote address.
     */
    public boolean isStreaming()
    {
        return hasTrack() && currentItem.isRemote();
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack()
    {
        return currentItem != AudioItem.empty();
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * The loaded track's title, or its uri when it has none; "" when no track is loaded.
     */
    public String getNowPlayingText()
    {
        if (!hasTrack())
            return "";
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        return (currentItem.uri != null ? currentItem.uri : "");
    }

    /**
     * The playback position in milliseconds, -1 until the track is prepared.
     */
    public int getPosition()
    {
        return (player != null && prepared ? player.getCurrentPosition() : -1);
    }

    /**
     * The track length in milliseconds, -1 until the track is prepared or when it has none (a live
     * stream).
     */
    public int getDuration()
    {
        return (player != null && prepared ? player.getDuration() : -1);
    }

    /**
     * Seeks the prepared track; POSITION_CHANGED follows when the seek is done.
     */
    public void seekTo(int ms)
    {
        if (player != null && prepared)
            player.seekTo(ms);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.PlaylistMode getPlaylistMode()
    {
        return (playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL);
    }

    public void setContinuePlayback(boolean continuePlayback)
    {
        this.continuePlayback = continuePlayback;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }
}
