/*
 * Runs one audio playlist screen. It builds the playlist from resource arrays or has
 * Audio54331_PlaylistManager load or expand it, shows it in a RecyclerView, and hands playback to
 * a bound AudioService, while a bound AudioCacheService tracks downloaded copies. onStart binds
 * both services and registers three local broadcast receivers, and onStop unbinds and unregisters
 * them. Results arrive asynchronously: PlaylistManagerReceiver adopts a loaded or expanded
 * playlist and syncs it into the service, AudioServiceReceiver drives the seek bar, title and
 * play/pause buttons, and CacheSyncTask reconciles cache entries once the cache service connects.
 * Shuffle and repeat choices persist in a private preferences file and are reapplied to every
 * rebuilt playlist.
 */
package clar.manelelive.luna;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio54331 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemActionListener
{
    /**
     * Ids for the two managed dialogs. onCreateDialog builds each one once, onPrepareDialog
     * refills it on every showDialog call, and removeDialog discards the cached instance so the
     * next showDialog builds it again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_CONTEXT_RINGTONE = 1;
    /**
     * Each context-menu entry uses one of these values as its group id and the playlist position
     * as its item id. That pairing is how onContextItemSelected recovers both the action and the
     * track from a single MenuItem.
     */
    private static final int MENU_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    /**
     * Download, cache and transport groups. onContextItemSelected reads the playlist position for
     * each of them from the item id, exactly as it does for the groups above.
     */
    private static final int MENU_CONTEXT_TRACK_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_TRACK_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_TRACK_STOP_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_TRACK_PLAY = 14;
    private static final int MENU_CONTEXT_TRACK_PLAY_THEN_STOP = 15;
    private static final int MENU_CONTEXT_TRACK_PAUSE = 16;
    private static final int MENU_CONTEXT_TRACK_STOP = 17;
    private static final int MENU_CONTEXT_TRACK_RESET_INFO = 18;
    private static final int MENU_CONTEXT_TRACK_REMOVE_FROM_CACHE = 19;

    // Permission request codes for the ringtone types
    private static final int RINGTONE = 1;
    /**
     * These values are also the request codes passed to requestPermissions and matched in
     * onRequestPermissionsResult. They are not the RingtoneManager TYPE_ constants: ALARM is 3
     * while RingtoneManager.TYPE_ALARM is 4, so setAsRingtone and getRingtoneTypeName must receive
     * the mapped TYPE_ value.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    /**
     * Last text given to setTitleText. Code elsewhere compares it with the no_track string to tell
     * an idle title from a track title or error message. It is saved in the instance bundle and
     * reapplied in onCreate.
     */
    private String statusText;
    /**
     * Set only when onColorsLoaded receives a color other than opaque white, and then painted onto
     * the music controls bar.
     */
    private int layoutBackgroundColor;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when the two match, after which the activity and the service share one object.
     */
    private Playlist playlist;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1 if
     * no entry matches and is passed to ApkInfo.getAppTitle when building share text.
     */
    int classIndex = -1;
    /**
     * When true, refreshList or onServiceConnected starts track 0 if the service is idle. It is
     * cleared once acted on and reset to false in onCreate.
     */
    private boolean refreshPlaylistPending;
    /**
     * Playlist index from the launching intent's AutoPlayTrack extra; -1 means none. It is set
     * back to -1 once refreshList or onServiceConnected has dealt with it.
     */
    private int autoPlayTrack = -1;
    /**
     * Created each time the cache service connects and cancelled in onStop, so a sync never
     * outlives the started state of the activity.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the playlist comes from the PlaylistManager service (loaded from JSON or expanded)
     * rather than being built directly from the resource arrays. It decides whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;                // If true, we're retaining our state
    /**
     * Read in onCreateOptionsMenu to keep or remove the refresh item. It is saved in the bundle so
     * the choice survives recreation.
     */
    private boolean needRefreshAction;              // if true, we need a refresh action menu item
    /**
     * Remembers a refresh animation requested before the options menu existed. onCreateOptionsMenu
     * starts the animation once refreshMenuItem is found, and stopRefreshAnimation clears the
     * flag.
     */
    private boolean startProgressPending;
    /**
     * Refresh action whose expanded view serves as the progress indicator. It is null when the
     * menu is not built yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the track info dialog is meant to be visible. It is saved across recreation, and
     * in onCreate it forces an immediate playlist load with maxAge 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description in the info dialog. onSaveInstanceState captures
     * it and onPrepareDialog reapplies it.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections. It is filled by showTrackInfo or the file info listener
     * and read by onPrepareDialog, which hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null the progress dialog is up. It is
     * saved as a Parcelable, so a recreated activity reopens the dialog and starts the lookup
     * again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and nulled when its result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Only restored from the saved bundle here. isNewErrorHtml compares a stream URI against it to
     * decide whether a fresh stream lookup is needed.
     */
    volatile String lastErrorHtml;
    /**
     * The ringtone request waiting on a permission or settings result. The type is RINGTONE,
     * NOTIFICATION or ALARM and the index is a playlist position. Both return to -1 once the
     * request completes, is declined or is cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy. The bind is
     * asynchronous, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * One Toast instance reused by showToast, which changes its text and shows it again for each
     * new message.
     */
    private Toast toast = null;
    /**
     * Tint colors for the transport controls and mode indicators. Both start as white with alpha
     * 0xdf and are replaced by applyThemeColors.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBinding marks a bindService call made but not yet connected, so onStart does not bind
     * a second time. serviceBound is set on connection. onStop clears both only when the service
     * was bound.
     */
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache service binding so onStart binds it at most once and onStop unbinds it only
     * when bound.
     */
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * Views looked up lazily on first use. onStop nulls trackTitleView and seekBar, which forces a
     * fresh lookup afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Gates for the context-menu actions, checked both when the menu is built and when an entry is
     * chosen. As initialized, only share is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Flipped by the blinker task on each run so that successive runs alternately show and hide
     * the time label.
     */
    private boolean labelVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    private View trackInfoView;
    /**
     * Blinks the current-time label while playback is paused. startBlinker posts this task, and
     * stopProgressTimer removes it and leaves the label visible.
     */
    private ProgressBlinker blinker = new ProgressBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // The current flag sets the visibility before it flips, so two runs produce one
                // hidden and one shown state.
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and mirrors it into the seek bar and time label. It
     * reposts itself only while isPlaying is true, so a pause or stop ends the loop.
     * updateControls starts it.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPos = audioService.getPosition();
                    // getPosition returns -1 when there is no usable position. In that case the
                    // label reads 0:00 instead of formatting the -1.
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    // The repost happens only while playing, so there is at most one pending poll
                    // per playing stretch started by updateControls.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for one item. With title "T", artist "A" and year "Y" but no album, the
     * text is "T (A, Y)". A remote item then gets a space and its URI appended. With no title, the
     * bare URI is used. The result is always passed through the listening_to format string.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // "title (artist, album, year)"
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. A title alone stays bare.
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                // A remote item gets its URI after the title, so the shared text points at the
                // stream or file location.
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // With no title the URI stands alone. With neither a title nor a URI, an empty
                // string goes into the format.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the PlaylistManager service to read the saved JSON playlist, passing maxAge as the
     * max-age extra in milliseconds. The outcome returns later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which expands the playlist on the
     * second.
     */
    private void loadPlaylist(long maxAge)
    {
        // Have the PlaylistManager service load the playlist
        Intent intent = new Intent("clar.manelelive.luna.Audio54331.PlaylistManager.action.LOAD", null,
                this, Audio54331_PlaylistManager.class);
        intent.putExtra("clar.manelelive.luna.PlaylistManager.extra.FILENAME", "Audio54331_playlist.json");
        intent.putExtra("clar.manelelive.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info fields from a stream lookup and shows the info dialog. The UI work is posted
     * to handler so it runs on the main thread. The task and pending item are cleared first, so a
     * save or cancel afterwards sees no lookup running.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Called after we get the track info
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String separator = System.getProperty("line.separator");
                    String shoutcastInfo;
                    // StreamInfo.empty() is compared by identity, so only that shared instance, or
                    // null, counts as having no data.
                    if (info == null || info == StreamInfo.empty())
                    {
                        // No stream info available
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    else
                    {
                        // A current song title is added under the item title after a blank line.
                        // "Station" with song "S" gives "Station", two line separators, then "S".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A nonzero status reads as online. Each statistic then takes its own
                        // line, and the bitrate line has no trailing separator.
                        shoutcastInfo = (info.status != 0?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + separator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream lookups provide no artist, album or year, so those sections are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL and any
     * other mode reset the drawable and tint it with the secondary color, so the mode shows
     * through color alone.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int filter;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filter = secondaryColor;
                    break;
                case SHUFFLE:
                    filter = primaryColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service's playlist, which may be
     * separate objects. When shuffling, the service copy takes the activity's shuffle order if the
     * sizes agree, so both show the same order; otherwise it shuffles on its own. The mode is then
     * persisted, and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(final Playlist.PlaylistMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean synced = false;
                if (playlist != null)
                {
                    // Check if playlist and servicePlaylist may have gotten out of sync
                    if (playlist != null && playlist.shuffleOrder != null)
                    {
                        // Example: an activity order of 10 entries and a service list of 10 items
                        // gives a copied order. With 12 service items the order would index the
                        // wrong tracks, so the service shuffles itself instead. An empty service
                        // list also takes the copy.
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == servicePlaylist.items.size())
                        {
                            // Copied into a new list, so a later reshuffle of one playlist does
                            // not reorder the other.
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            synced = true;
                        }
                    }
                }
                if (!synced)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode, which reads this key, sees the
                // new value immediately afterwards.
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS both use the plain repeat
     * drawable and differ only in tint: secondary for OFF, primary for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            int filter;
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filter = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filter = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    filter = primaryColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the activity playlist, then persists it under
     * REPEAT_MODE, the key getRepeatMode and onPrepareOptionsMenu read back.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Both buttons report to the same clickListener, which tells them apart by its which argument:
     * BUTTON_POSITIVE versus anything else. A dismissal by cancel goes to cancelListener instead,
     * so callers clear their pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when showPause is requested and the
     * service holds this screen's playlist, so playback of another playlist always leaves the play
     * button showing here.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        // Set visibility of the play and pause buttons based on the current value of
        // showPause and the state of the audio service.
        showPause = (showPause && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null string that differs from lastErrorHtml. onPrepareDialog uses it to
     * decide whether a live stream's info must be fetched or the empty result shown.
     */
    private boolean isNewErrorHtml(String html)
    {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Second step of the ringtone flow, run once settings write access is confirmed. The request
     * is stored first because a permission result arrives later in onRequestPermissionsResult,
     * which reads pendingTrackIndex. The type doubles as the request code. If storage permission
     * is already granted, setAsRingtone runs at once with the matching RingtoneManager type.
     */
    private void requestRingtonePermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        // Without storage permission, a rationale dialog comes first when the system says one
        // should be shown; otherwise the permission is requested directly.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field. It holds the same
                                        // value as type here unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio54331.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        // Declining with the negative button drops the request so
                                        // that a later permission result cannot act on a stale
                                        // index.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // We have permission
            switch (type)
            {
                // Maps the request code to the RingtoneManager type setAsRingtone expects. An
                // unknown type does nothing but still clears the pending fields.
                case RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opaque white (0xffffffff) means no color was supplied. In that case the toolbar theme's
     * primary text color is used if the theme attribute resolves, and otherwise the field keeps
     * its previous value. The secondary color is derived from the same theme, and every transport
     * control and indicator is then tinted.
     */
    private void applyThemeColors(int primaryColor)
    {
        // onCreate passes -1, which is the same int as 0xffffffff, so the first call always takes
        // the theme path.
        if (primaryColor == 0xffffffff)
        {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeColors(this, toolbarThemeRes));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        // Secondary defaults to primary when the toolbar theme cannot be resolved.
        secondaryColor = this.primaryColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColors(this, toolbarThemeRes),
                    this.primaryColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView title = findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(this.primaryColor);
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.primaryColor);
        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.primaryColor);
    }

    /**
     * Used on API 23 and later when the app cannot write system settings. It stores the request,
     * then asks the user to open the system screen for this package. That screen's result returns
     * to onActivityResult with request code 50, which continues into requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch preferences panel for user to make change
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:clar.manelelive.luna"));
                                // Request code 50 is the value onActivityResult matches to resume
                                // the ringtone flow.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks the view up lazily and ignores the call if the layout lacks it.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Marks index i current, hands this playlist to the service and sends the play action with
     * that index. The item is checked through the adapter's playlist, so nothing is sent when the
     * adapter has no item at i or the service is not bound.
     */
    private void playTrackAt(int i)
    {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null)
            item = adapter.playlist.getItem(i);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Resets the error count and turns off continued playback before the new track starts.
            audioService.errorCount = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("clar.manelelive.luna.extra.TRACK_INDEX", i);
            startService(intent);
            // Make sure title gets set to valid value
            trackTitleView = null;
            // If not bound yet, binds with the same play intent, and onServiceConnected then
            // refreshes the controls. Otherwise they are refreshed immediately.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Validates the request, then hands the work to SetRingtoneService. External storage must be
     * mounted, the index must be valid, the item must not be a live stream, and the ringtone type
     * additionally needs a phone-capable device. Each failure shows a long toast. type must be a
     * RingtoneManager constant.
     */
    private void setAsRingtone(int index, int type)
    {
        // Storage must be mounted read-write; a read-only mount counts as unavailable here.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null)
                {
                    // Check if item is a live stream
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone can't be set on a device without phone capability
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // pass this check on any device.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Set up intent for service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist's asset folder and the
                    // RingtoneManager type.
                    intent.putExtra("clar.manelelive.luna.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("clar.manelelive.luna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("clar.manelelive.luna.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so the RINGTONE, NOTIFICATION and ALARM request codes must be
     * mapped before they reach this method.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Records the text in statusText even when the view is missing, so later comparisons and the
     * saved state stay accurate.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Adapter click callback. It starts playback of the tapped row through playTrackAt.
     */
    @Override
    public void onPlaylistItemClicked(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row being removed, is
        // ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        analyticsEventName();
        getString(R.string.Audio54331_activity_title);
    }

    /**
     * Opaque white for the background means none was provided, so the controls bar keeps its
     * layout color. The action bar text color is passed to applyThemeColors as the tint.
     */
    @Override
    protected void onColorsLoaded(int rootLayoutbackgroundColor, int actionBarTextColor)
    {
        if (rootLayoutbackgroundColor != 0xffffffff)
        {
            layoutBackgroundColor = rootLayoutbackgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(layoutBackgroundColor);
        }
        applyThemeColors(actionBarTextColor);
    }

    /**
     * Adds only the entries whose gate flags are on. Each entry carries the playlist position as
     * its item id. An invalid position or a missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Track info needs an actual item, because onContextItemSelected hands that item to the
        // info lookup.
        if (item != null)
            menu.add(MENU_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        // Ringtone also needs phone capability, which is the same test setAsRingtone applies.
        if (ringtoneAllowed && isPhoneCapable())
            menu.add(MENU_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(MENU_CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(MENU_CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(MENU_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityName()
    {
        return "Audio";
    }

    /**
     * Returns "audio_event": the lowercased "audio" followed by the suffix.
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Audio54331_activity_title);
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the four track resource arrays and
     * save it to the JSON file afterwards. A template playlist carrying the persisted shuffle and
     * repeat modes is placed in the manager's static slot before the service is started. The
     * refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        // Have the PlaylistManager service expand the playlist
        Intent intent = new Intent("clar.manelelive.luna.Audio54331.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio54331_PlaylistManager.class);
        // The key is the same one onCreate uses for the non-expandable build.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio54331/playlist_431042_271569_54331";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClass = getClass().getName();
        Audio54331_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four arrays are sent as resource ids, not contents; the manager reads them itself.
        intent.putExtra("clar.manelelive.luna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio54331_track_files);
        intent.putExtra("clar.manelelive.luna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio54331_track_titles);
        intent.putExtra("clar.manelelive.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio54331_track_descriptions);
        intent.putExtra("clar.manelelive.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio54331_track_types);
        intent.putExtra("clar.manelelive.luna.PlaylistManager.extra.FILENAME", "Audio54331_playlist.json");
        intent.putExtra("clar.manelelive.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the adapter at the current playlist, scrolls to the stored list position, then may
     * start playback. A pending autoPlayTrack plays only if the service is stopped, or paused on a
     * different playlist, so a playing track is never interrupted. Without a bound service,
     * autoPlayTrack is kept for onServiceConnected.
     */
    private void refreshList()
    {
        // Update the list to reflect a change in the playlist
        if (playlistView == null)
            return;
        // Change or create the adapter because the playlist changed
        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restore the position we were last at in the list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null)
        {
            // See if we want to automatically play a track sent to us
            if (autoPlayTrack >= 0)
            {
                // Example: the service is paused on this same playlist, so samePlaylist is true
                // and the paused track is left alone. The auto-play request is still consumed.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing to auto-play and no refresh pending, the method returns before the
                // reset below.
                if (!refreshPlaylistPending)
                    return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            refreshPlaylistPending = false;
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("clar.manelelive.luna.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Puts the bar and label back to zero; used when the service reports Stopped.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant, and it never returns
     * null, so the fallback to the playlist or service runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.playlistMode;
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, with the playlist's player state and
     * current index alongside. It runs from onPause and before a refresh. Nothing is written when
     * layoutManager is null.
     */
    private void savePlaybackState()
    {
        // Save the list position so it can be restored later
        if (layoutManager != null)
        {
            // If no items are completely visible, findFirstCompletelyVisibleItemPosition()
            // returns -1 (RecyclerView.NO_POSITION)
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: a single row taller than the screen leaves no row fully visible, and the
            // stored position becomes 0 rather than -1.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Posts the blinker task once, after its interval. The running flag blocks a second post while
     * one is pending, and stopProgressTimer clears it.
     */
    private void startBlinker()
    {
        if (blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * True when the service holds a playlist matching this screen's, whatever its player state.
     * Most UI updates are gated on it, so playback started from another screen does not drive
     * these controls.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playing = false;
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = playlist.matches(servicePlaylist);
        }
        return playing;
    }

    /**
     * Settings write access is a runtime grant only from API 23 (M); on older versions it is
     * always available.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true);
    }

    /**
     * Gives newPlaylist to the service while trying to keep the playing track selected. When the
     * activity and service playlists differ, the service's index is kept if it still points at the
     * playing item; otherwise newPlaylist is searched for an equal item, then for the first item
     * with the same URI. The service's player state carries over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hand a new playlist to the audio service, keeping the current track if possible
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                Playlist current = playlist;
                boolean same = true;
                // The same object needs no field comparison. A null activity playlist counts as
                // different.
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        same = ObjectUtils.equal(servicePlaylist.label, current.label)
                                && ObjectUtils.equal(servicePlaylist.id, current.id)
                                && ObjectUtils.equal(servicePlaylist.source, current.source)
                                && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                && ObjectUtils.equal(servicePlaylist.playlistMode, current.playlistMode)
                                && ObjectUtils.equal(servicePlaylist.refreshMode, current.refreshMode)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equal(servicePlaylist.version, current.version)
                                && ObjectUtils.equal(servicePlaylist.items, current.items)
                                && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                    }
                    else
                        same = false;
                }
                // The index search runs only when the playlists differ; when they match, the state
                // is still copied and the service still receives newPlaylist.
                if (!same)
                {
                    // When the service holds an unrelated playlist, it is left untouched and keeps
                    // playing what it has.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        // Find the playing item in the new playlist, first by item, then by URI
                        index = -1;
                        // Example: the service index is -1 and the playing item's URI appears in
                        // newPlaylist at position 4 with different letter case. The equality loop
                        // finds nothing and the URI loop sets the index to 4.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && newPlaylist.items != null)
                        {
                            for (int i = 0, n = newPlaylist.items.size(); i < n; ++i)
                            {
                                if (currentItem.equals(newPlaylist.items.get(i)))
                                {
                                    index = i;
                                    break;
                                }
                            }
                            String uri = currentItem.uri;
                            if (index == -1 && uri != null)
                            {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; ++i)
                                {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index still at -1 leaves newPlaylist's own current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // The service always receives newPlaylist at this point, and its error count restarts
            // at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * On connection the activity adopts the service. A non-empty service playlist that matches
     * ours replaces the activity's instance, so both share state and the adapter shows it. An
     * empty or missing one is given ours. A non-matching one is left alone. A pending
     * autoPlayTrack or refresh then starts playback, and the mode icons are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef. The result is null-checked before
            // use below.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // Reconnecting to a paused service restarts the time blink.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused)
            {
                startBlinker();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Switching to the service's instance keeps the current index and shuffle
                        // order identical on both sides.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced with ours, making this
                    // screen the service's source.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                }
                // See if we were started to play a specific track
                if (autoPlayTrack >= 0)
                {
                    // Unlike refreshList, this plays whatever the service state is, interrupting
                    // other playback.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPlaylistPending = false;
                }
                else if (refreshPlaylistPending)
                {
                    playTrackAt(0);
                    refreshPlaylistPending = false;
                }
            }
            // Set the icons to match the shuffle and repeat settings
            updateShuffleIcon(getShuffleMode());
            // Icons follow the stored preferences, not the service, so a mode changed elsewhere in
            // this app shows as persisted.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Background pass over the playlist that reconciles AudioCacheService entries with the files
     * on storage and with the player's state. It returns whether any entry changed so
     * onPostExecute can redraw the list. It reads the activity's fields directly, so activity must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio54331 activity;

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean saveCacheMap = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && saveCacheMap && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean saveCacheMap = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                AudioItem item;
                String uri;
                CacheItem cacheItem;
                boolean restoreSave;
                // A read-only mount still counts, because the checks below only test whether
                // cached files exist.
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                CacheItem.Status status;
                // Whether queued entries should be requested again during this pass.
                boolean downloadNew = AutoDownloadSettings.isEnabled();
                if (activity.audioService != null)
                {
                    // With another playlist running, currentItem is AudioItem.empty(), so no item
                    // in this playlist matches it as the current track.
                    boolean playlistIsRunning = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsRunning? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            // URIs are compared after normalizeUri and ignoring case, so two
                            // spellings of the same address still identify the current track.
                            boolean currentTrack =
                                    currentItem != null && item.uri != null && currentItem.uri != null &&
                                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                            AudioItem.normalizeUri(currentItem.uri));
                            if (activity.audioCacheService.isCached(uri))
                            {
                                // File is in the cache map, so see if any changes need to be made
                                cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry flagged overwrite keeps the flag only while its file
                                // still exists on mounted storage; otherwise the flag is cleared
                                // and the map marked changed.
                                if (cacheItem.overwrite)
                                {
                                    boolean overwriteRestored =
                                        (storageMounted
                                        && activity.audioCacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0
                                        && (new File(activity.audioCacheService.getPath(uri))).exists());
                                    if (!overwriteRestored)
                                    {
                                        activity.audioCacheService.setOverwrite(uri, false);
                                        saveCacheMap = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // A downloaded entry whose file is present gets the overwrite
                                    // flag. If the file is gone, its status falls back to NONE.
                                    // Either way the map counts as changed.
                                    restoreSave =
                                            (storageMounted
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && (new File(activity.audioCacheService.getPath(uri))).exists());
                                    if (restoreSave)
                                        activity.audioCacheService.setOverwrite(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    saveCacheMap = true;
                                }
                                status = cacheItem.status;
                                // Queued entries are requested again only when auto-download is
                                // on, and only for downloadable items that are not live streams.
                                if (downloadNew && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.requestDownload(item.uri);
                                }
                                else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING)
                                {
                                    // This item is marked as playing
                                    if (!playlistIsRunning || !currentTrack)
                                    {
                                        // A PLAYING or STREAMING mark on anything other than the
                                        // running playlist's current track is left over from
                                        // earlier playback, so it becomes STOPPED.
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        saveCacheMap = true;
                                    }
                                }
                            }
                            // The current track's status is set from what the service reports:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves it unchanged.
                            if (playlistIsRunning && currentTrack)
                            {
                                // The audio service is running, so fix the status to match what it's doing
                                if (activity.audioService.isPlaying())
                                {
                                    // Use a separate STREAMING status for streams
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    saveCacheMap = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    saveCacheMap = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run; playing and queued
                    // statuses are left as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            if (activity.audioCacheService.isCached(uri))
                            {
                                // File is in the cache map, so see if any changes need to be made
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.overwrite)
                                {
                                    boolean overwriteRestored =
                                            (storageMounted
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && (new File(activity.audioCacheService.getPath(uri))).exists());
                                    if (!overwriteRestored)
                                    {
                                        activity.audioCacheService.setOverwrite(uri, false);
                                        saveCacheMap = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    restoreSave =
                                            (storageMounted
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && (new File(activity.audioCacheService.getPath(uri))).exists());
                                    if (restoreSave)
                                        activity.audioCacheService.setOverwrite(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    saveCacheMap = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed on return; onPostExecute unboxes it to decide on a redraw.
            return saveCacheMap;
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do
        }
    }

    /**
     * Receives the SetRingtoneService result broadcasts registered in onStart. onReceive only
     * compares the action strings.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"clar.manelelive.luna.SetRingtoneService.RINGTONE_SET".equals(action))
                "clar.manelelive.luna.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private ProgressTracker activeTracker;

    /**
     * Reacts to PlaylistManager results. LOADED and EXPANDED adopt the manager's current playlist,
     * reapply the stored repeat and shuffle modes, sync it into the service and redraw. LOADED
     * also saves it back and refreshes the controls, while EXPANDED stops the refresh animation.
     * NOT_LOADED falls back to a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // Receives broadcasts from the PlaylistManager service
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("clar.manelelive.luna.Audio54331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service is updated only if it has
                // no playlist or one matching the old activity playlist, so playback from another
                // screen keeps its list.
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    updateService = false;
                // Modes are read from preferences so the user's choices override whatever the file
                // or the expander recorded.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot; a null result leaves
                // the current playlist in place.
                Playlist loaded = Audio54331_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the adopted playlist, with its reapplied modes, back through the
                    // manager.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinker();
                    }
                }
            }
            else if ("clar.manelelive.luna.Audio54331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("clar.manelelive.luna.Audio54331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio54331_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Stopped whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("clar.manelelive.luna.Audio54331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("clar.manelelive.luna.Audio54331.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("clar.manelelive.luna.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws on a status name that is not a constant. Only ERROR_EXPANDING
                    // has an effect: it stops the refresh animation.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
     * service holds another playlist. STATE_CHANGED sets the buttons and timers for the new state
     * and redraws the rows. The other actions update the seek position, the title text or an error
     * message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Receives broadcasts from AudioService having track state changes
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Make sure the current playlist matches the service playlist
            String action = intent.getAction();
            // Gates every action, including errors, on the service holding this screen's playlist.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("clar.manelelive.luna.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("clar.manelelive.luna.extra.STATE");
                intent.getIntExtra("clar.manelelive.luna.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or an unknown name makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state)
                {
                    // While preparing, pause is shown, the blink stops and the time resets to 0:00
                    // until playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes every control from the service; updateControls also starts
                    // the once-a-second position poll.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        break;
                    // Paused shows play and blinks the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressTimer();
                        // Any title other than no_track is blanked on stop, which removes a normal
                        // track title as well as an error message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // There's an error message showing, so clear it
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn because their play state marks depend on the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                if ("clar.manelelive.luna.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // Position pushes from the service update the bar between polls; 0 is used
                        // when the extra is missing.
                        int seekPosition = intent.getIntExtra("clar.manelelive.luna.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("clar.manelelive.luna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("clar.manelelive.luna.extra.NOW_PLAYING_TEXT");
                    // Null or empty text becomes no_track. Example: the service is stopped and
                    // statusText holds an error message; a non-empty broadcast then sets the title
                    // to "" rather than the broadcast text.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                        nowPlaying = getString(R.string.no_track);
                    else if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                    setTitleText(nowPlaying);
                }
                else if ("clar.manelelive.luna.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("clar.manelelive.luna.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title. Only a later stop blanks it, or a title
                    // update.
                    String message = intent.getStringExtra("clar.manelelive.luna.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTitleText(message);
                }
            }
        }
    }

    /**
     * On connection the cache service is moved to the shared audio_cache.dat. If a different file
     * is current, that file is saved first. This activity's own cache file is then merged in if it
     * is not yet loaded, and CacheSyncTask starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Switch the cache service to the shared cache file
            AudioCacheService cache = audioCacheService;
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0)
            {
                if (cache.cacheMap != null)
                {
                    if (!cacheFile.equals(cache.currentFile))
                    {
                        // With no current file the switch passes true; otherwise the previous file
                        // is saved before switching with false.
                        if (cache.currentFile == null || cache.currentFile.length() <= 0)
                            cache.setCurrentFile(cacheFile, true);
                        else
                        {
                            cache.save(cache.currentFile);
                            cache.setCurrentFile(cacheFile, false);
                        }
                    }
                }
                else
                    cache.setCurrentFile(cacheFile, false);
            }
            // Merge this activity's own cache file into the shared one
            cache = audioCacheService;
            // Merged only when its map is not already in memory and it is not the file in use.
            // MERGE_AND_DELETE asks the loader to fold it into the shared file and remove it.
            String activityCacheFile = "Audio54331_cache.dat";
            if (activityCacheFile.length() > 0 && AudioCacheService.getMap(activityCacheFile) == null
                    && !activityCacheFile.equals(cache.currentFile))
            {
                // Started from the cache service's context, which is the Context the intent is
                // built from.
                Intent intent = new Intent(cache, AudioCacheLoader.class);
                intent.putExtra("clar.manelelive.luna.extra.FILENAME", activityCacheFile);
                intent.putExtra("clar.manelelive.luna.extra.MERGE_AND_DELETE", true);
                cache.startService(intent);
            }
            // Bring the cache entries in line with the files and the player
            cacheTask = new CacheSyncTask();
            // The task reads the activity's playlist and services directly, so the reference is
            // set before execute.
            cacheTask.activity = Audio54331.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A disconnect drops the tracker along with the bound flag.
            activeTracker = null;
        }
    };

    /**
     * Expands the refresh action view to show progress. If the menu has not been built yet, the
     * request is kept in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    /**
     * Collapses the action view if there is one, and always drops a pending start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }

    /**
     * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE reports false, for
     * example on a tablet without telephony.
     */
    private boolean isPhoneCapable()
    {
        // Returns true if this is a phone capable device
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The group id selects the action and the item id is the playlist position set in
     * onCreateItemContextMenu. Every handled group returns true. A share, ringtone, notification
     * or alarm choice whose gate flag is off breaks out to the final return true without acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no position, so it goes to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);
        // Reused below: for stop-download it means the download is being cancelled; for pause and
        // stop it means this item is the running track.
        boolean canceling = false;
        AudioItem audioItem;
        switch (item.getGroupId())
        {
            case MENU_CONTEXT_SHARE:
                if (!shareAllowed)
                    break;
                Intent intent = null;
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        String nowPlaying = formatNowPlaying(audioItem);
                        // An empty formatted string falls back to the app title found through
                        // classIndex.
                        if (nowPlaying.length() == 0)
                        {
                            String name = ApkInfo.getAppTitle(this, classIndex);
                            nowPlaying = getString(R.string.listening_to, name);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null)
                    startActivity(intent);
                return true;
            case MENU_CONTEXT_TRACK_INFO:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        // showDialog triggers onPrepareDialog, which starts the lookup for
                        // pendingTrackInfoItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case MENU_CONTEXT_RINGTONE:
                if (!ringtoneAllowed)
                    break;
                // Settings write access is checked first, and storage permission second, inside
                // requestRingtonePermission.
                if (canWriteSettings())
                    requestRingtonePermission(RINGTONE, itemId);
                else
                    requestWriteSettingsPermission(RINGTONE, itemId);
                return true;
            case MENU_CONTEXT_NOTIFICATION_SOUND:
                if (!notificationAllowed)
                    break;
                if (canWriteSettings())
                    requestRingtonePermission(NOTIFICATION, itemId);
                else
                    requestWriteSettingsPermission(NOTIFICATION, itemId);
                return true;
            case MENU_CONTEXT_ALARM_SOUND:
                if (!alarmAllowed)
                    break;
                if (canWriteSettings())
                    requestRingtonePermission(ALARM, itemId);
                else
                    requestWriteSettingsPermission(ALARM, itemId);
                return true;
            case MENU_CONTEXT_TRACK_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Builds a play intent for the service, wraps it in a PendingIntent and
                        // hands it to the cache, which can fire it after the download. The play
                        // intent carries the playlist id, the manager prefix and a nested
                        // PendingIntent that reloads the saved playlist.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        // The player type extra is fixed at 0 here, as in every play intent this
                        // class builds.
                        Intent playIntent = new Intent("clar.manelelive.luna.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("clar.manelelive.luna.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("clar.manelelive.luna.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("clar.manelelive.luna.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("clar.manelelive.luna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio54331_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("clar.manelelive.luna.extra.TITLE", title);
                        // Fresh request codes keep each PendingIntent from matching an earlier
                        // one, since extras alone do not distinguish PendingIntents.
                        Intent loadIntent = Audio54331_PlaylistManager.createLoadIntent(this,
                                "Audio54331_playlist.json");
                        playIntent.putExtra("clar.manelelive.luna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent the download would have nothing to start, so the
                        // user is told and the action stops.
                        if (pendingPlay == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When bound, the cache is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("clar.manelelive.luna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("clar.manelelive.luna.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("clar.manelelive.luna.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("clar.manelelive.luna.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getString(R.string.Audio54331_activity_title);
                    }
                }
                return true;
            // Queues the download without autoplay, directly if the cache is bound or through a
            // DOWNLOAD intent if not.
            case MENU_CONTEXT_TRACK_DOWNLOAD:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("clar.manelelive.luna.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("clar.manelelive.luna.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("clar.manelelive.luna.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Needs the bound cache to read the status. Only QUEUED or DOWNLOADING entries are
            // cancelled, through a CANCEL intent to FileDownloader that names the URI, a timestamp
            // and the current cache file.
            case MENU_CONTEXT_TRACK_STOP_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        AudioCacheService cache = audioCacheService;
                        String from = audioItem.uri;
                        if (cache.cacheMap != null && from != null && from.length() > 0)
                        {
                            CacheItem.Status status = cache.cacheMap.getStatus(from);
                            canceling = (status == CacheItem.Status.QUEUED ||
                                status == CacheItem.Status.DOWNLOADING);
                            if (canceling)
                            {
                                Intent cancelIntent = new Intent("clar.manelelive.luna.FileDownloader.action.CANCEL", null,
                                        cache.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("clar.manelelive.luna.extra.FROM_URI", from);
                                cancelIntent.putExtra("clar.manelelive.luna.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("clar.manelelive.luna.extra.AUDIO_CACHE_FILENAME",
                                        cache.currentFile);
                                cache.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly when bound or through a DELETE intent otherwise.
            case MENU_CONTEXT_TRACK_REMOVE_FROM_CACHE:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            Intent removeIntent = new Intent("clar.manelelive.luna.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("clar.manelelive.luna.extra.FROM_URI", audioItem.uri);
                            startService(removeIntent);
                        }
                    }
                }
                return true;
            // For the current track of the running playlist, playback seeks to 0 and the saved
            // progress is zeroed. For any other track only the cached progress is zeroed, which
            // needs the cache service. The list is redrawn only if something changed.
            case MENU_CONTEXT_TRACK_RESET_INFO:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItem(itemId).uri, 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItem(itemId).uri, 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Both play entries go through playTrackAt; the service is not told to stop after the
            // track.
            case MENU_CONTEXT_TRACK_PLAY:
            case MENU_CONTEXT_TRACK_PLAY_THEN_STOP:
                playTrackAt(itemId);
                analyticsEventName();
                getString(R.string.Audio54331_activity_title);
                return true;
            // Pause and stop act only when itemId is the current track of the playlist the service
            // holds.
            case MENU_CONTEXT_TRACK_PAUSE:
                if (audioService != null && playlist != null)
                    canceling = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (canceling)
                {
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case MENU_CONTEXT_TRACK_STOP:
                if (audioService != null && playlist != null)
                    canceling = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (canceling)
                {
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Unknown groups go to the base class.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen, then obtains the playlist by one of three routes. A busy manager is left
     * to deliver its result by broadcast. A file-backed playlist is loaded through the manager.
     * Otherwise the playlist is built directly from the resource arrays. Service binding waits for
     * onStart, so playback requests are handled once the service connects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.show();
            ab.setTitle(R.string.Audio54331_activity_title);
        }
        // Inflates the controls layout into the stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
                stub.setVisibility(View.GONE);
        }
        // One click handler serves all six controls and tells them apart by view id in onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain the recycler; later code uses playlistView without null checks.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Class entries are stored relative to the package, so each is prefixed before comparing.
        // An entry "Audio54331" matches clar.manelelive.luna.Audio54331.
        if (classIndex == -1)
        {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageStart = getPackageName() + ".";
            for (int i = 0, n = classNames.length; i < n; ++i)
            {
                if (className.equals(packageStart + classNames[i]))
                {
                    classIndex = i;
                    break;
                }
            }
        }
        // True if the track info dialog was showing or pending
        boolean needLoad = false;
        // Restores the dialog, title and refresh state written by onSaveInstanceState under the
        // same keys.
        if (savedInstanceState != null)
        {
            // Restore state from bundle
            needLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needLoad;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress also counts as showing, so the playlist is loaded
            // immediately.
            if (pendingTrackInfoItem != null)
            {
                needLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // Get track to auto-play in playlist from the intent
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; only the service connection and refreshList act on it later.
        refreshPlaylistPending = false;
        // Starts a load or build only when the manager is idle; otherwise the result is left to
        // arrive through PlaylistManagerReceiver.
        if (!Audio54331_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // The playlist can be expanded, so load it from file
                needRefreshAction = true;
                // A showing or pending dialog passes maxAge 0. Other starts pass 24 * 60 * 60 *
                // 1000 = 86,400,000 ms, one day.
                if (showingTrackInfo || needLoad)
                    loadPlaylist(0);
                else
                    loadPlaylist(24 * 60 * 60 * 1000);
            }
            else
            {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The four resource arrays are handed to addTracks together, so entry i in each
                // one describes track i.
                expander.key = "Audio54331/playlist_431042_271569_54331";
                // Marked as not expandable, so the playlist is used exactly as built from the
                // arrays.
                expander.expandState = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio54331_track_files);
                String[] titles = resources.getStringArray(R.array.Audio54331_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio54331_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio54331_track_types);
                // addTracks pairs the four arrays by position.
                expander.addTracks(files, titles, descriptions, types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClass = getClass().getName();
                playlist = expander.build();
                // Shows the list right away. A pending auto-play waits here until the service
                // connects.
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; a recreated activity keeps the restored
            // values.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio54331_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show the ad if appropriate
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 is the int value of 0xffffffff, so the tint comes from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs once; their contents are refilled in onPrepareDialog each
     * time they are shown. Closing the info dialog clears showingTrackInfo so it is not reopened
     * after recreation. Cancelling the progress dialog cancels the lookup and removes the dialog
     * so the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // OK and cancel both clear the flag, so onSaveInstanceState
                                    // records the dialog as closed.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // The dialog is removed only when a lookup was running; otherwise the
                            // system's own cancel just hides it.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Pins the share action when allowed and keeps refresh only when the playlist can be
     * refreshed. A refresh animation requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        // refreshMenuItem is captured here; startRefreshAnimation can expand it only after this
        // point.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns the base class's createOptionsMenu result with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running lookup and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices act and then pass handled=false, so the base class also receives them.
     * Repeat choices act only with a playlist; without one they fall through to the base class as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved before the rebuild so refreshList can scroll back to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getString(R.string.Audio54331_activity_title);
                break;
            case R.id.share:
                String nowPlaying = "";
                // Prefers the service's now-playing text whenever it has a track, even from
                // another playlist, and appends the URI of a remote item. Otherwise the playlist's
                // current item is formatted. An empty result falls back to the app title.
                if (audioService != null && audioService.hasTrack())
                {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, statusText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                {
                    String name = ApkInfo.getAppTitle(this, classIndex);
                    nowPlaying = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            // setShuffleMode persists the choice; onPrepareOptionsMenu checks the matching radio
            // item next time.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            // Sends stop whatever playlist the service holds.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Routes the transport controls and mode indicators. Play, pause and stop act only with a
     * bound service. Previous and next skip through the service only when it holds this playlist;
     * otherwise they just move the selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent;
            switch (view.getId())
            {
                case R.id.play:
                    // Play button clicked
                    if (audioService != null)
                    {
                        // Play hands this playlist to the service and plays its current index,
                        // taking over from any other playlist. A null playlist sends index 0.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                        intent.putExtra("clar.manelelive.luna.extra.TRACK_INDEX",
                                playlist != null? playlist.getCurrentIndex() : 0);
                        intent.putExtra("clar.manelelive.luna.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        analyticsEventName();
                        getString(R.string.Audio54331_activity_title);
                    }
                    break;
                case R.id.pause:
                    // Pause button clicked
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    // Stop button clicked
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Without this playlist in the service, previous only moves the local selection
                // and redraws; nothing plays.
                case R.id.prev:
                    // Prev button clicked
                    if (isPlayingCurrentPlaylist())
                    {
                        // Playing current playlist - have audio service skip
                        intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Not playing current playlist - just move the selection
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                // Same split as previous, with the MANUAL advance type passed to the playlist.
                case R.id.next:
                    // Next button clicked
                    if (isPlayingCurrentPlaylist())
                    {
                        // Playing current playlist - have audio service skip
                        intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Not playing current playlist - just move the selection
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                case R.id.indicator_shuffle:
                    // Shuffle button clicked
                    if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // with a toast for each.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat button clicked
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause means the list position survives even when the activity is
        // destroyed without onStop.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Called on every showDialog. For the info dialog it fills each section and hides those with
     * null or empty text. For the progress dialog it starts the lookup for pendingTrackInfoItem: a
     * StreamInfoTask for live streams, an AssetInfoTask for bundled assets, and a FileInfoTask for
     * everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Skipped unless the info is meant to be visible and the dialog's view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView;
                View heading;
                View line;
                TextView text;
                // Each section has a heading, a divider line and a text view, all shown or hidden
                // together.
                titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the text has a
                        // measured height to scroll within.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                         scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Captured in a final local, because the listener and the posted runnables below need
            // it after the field is cleared.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // When isNewErrorHtml is false, for example when the URI equals lastErrorHtml,
                    // no fetch is made and the dialog shows the empty result at once.
                    boolean newHtml = isNewErrorHtml(item.uri);
                    if (!newHtml)
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        // The listener is given the activity and the item; the task receives the
                        // stream URI.
                        StreamInfoTask.Listener listener = new Audio54331_StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    // Runs when the file's tags have been read. A non-empty tag title replaces the
                    // item title. Artist, album and year are taken as given and may be null, in
                    // which case onPrepareDialog hides them.
                    FileInfoTask.Listener listener = new FileInfoTask.Listener()
                    {
                        @Override
                        public void onFileInfoRetrieved(FileInfo info)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            if (info != null)
                            {
                                if (info.title != null && info.title.length() > 0)
                                    trackInfoTitle = info.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Bundled assets are opened as file descriptors, with the playlist's folder
                    // prefixed; other URIs go to FileInfoTask as strings.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3". A null
                            // or empty folder leaves the URI unchanged.
                            String subfolder = playlist.folder;
                            if (subfolder != null && !"".equals(subfolder))
                                uri = subfolder + "/" + uri;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the package.
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(uri) });
                        }
                        catch (IOException e)
                        {
                            // On failure the dialog still opens, showing the title and description
                            // through showTrackInfo with the empty stream info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no item to look up, a posted runnable removes the progress dialog (not
                // during its own prepare call) and tells the user that no track info was found.
                if (handler != null)
                {
                    handler.post(new Audio54331_TrackInfoUnavailable(this));
                }
            }
            break;
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Every mode other than SEQUENTIAL checks the shuffle-on item.
                item = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Defaults to the off item; ONE_TRACK and ALL_TRACKS select their own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the RINGTONE, NOTIFICATION or ALARM value passed to requestPermissions.
     * On a grant, setAsRingtone runs with the stored index and the matching RingtoneManager type.
     * The pending fields are cleared in every case, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE:
                // An empty grantResults array, which the system can deliver when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For file-backed playlists, reads the manager's last status. EXPANDED runs the expansion
     * again and SAVED reloads with a one-day limit; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            // See if there's a playlist to load or expand
            PlaylistStatus playlistStatus = Audio54331_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Sets retainingConfig; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured from the live view only
     * while the info dialog is showing; otherwise TrackInfoScrollY is not written and onCreate
     * defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Save the AudioItem we're getting track info for
        if (pendingTrackInfoItem != null)
        {
            // Saved only when a lookup is running; its presence in the bundle is what makes
            // onCreate restart it.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is already bound or binding, and binds
     * the cache service if needed. Each of the three receivers is registered only if not already
     * held, so a second onStart without onStop does not register duplicates.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Read pref file to see if we want to stream or download podcasts
        playerType = PodcastPreferences.getPlayerType(this);
        // Start the audio service if necessary
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("clar.manelelive.luna.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("clar.manelelive.luna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no in-progress flag; only cacheBound guards it.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // All receivers go through LocalBroadcastManager, so only broadcasts sent within this app
        // reach them.
        if (audioReceiver == null)
        {
            // The audio service sends broadcasts for updates to the playlist and status
            IntentFilter intentFilter = new IntentFilter("clar.manelelive.luna.broadcast.STATE_CHANGED");
            intentFilter.addAction("clar.manelelive.luna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("clar.manelelive.luna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("clar.manelelive.luna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("clar.manelelive.luna.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("clar.manelelive.luna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("clar.manelelive.luna.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "clar.manelelive.luna.Audio54331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("clar.manelelive.luna.Audio54331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("clar.manelelive.luna.Audio54331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("clar.manelelive.luna.Audio54331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("clar.manelelive.luna.Audio54331.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Runs before a new bind completes, so the controls reflect whatever audioService holds
        // now; onServiceConnected refreshes them again.
        updateControls();
    }

    /**
     * Saves a file-backed playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
     * views, which onStart and later lookups restore.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio54331_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // If there is a pending cache task, cancel it
        if (cacheTask != null)
        {
            // Cancelled with interruption allowed; the task also checks isCancelled between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Only a completed bind is undone, and serviceBinding is cleared with it so the next
        // onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not the intent, so
     * the slot is set before startService.
     */
    private void savePlaylist()
    {
        // Have the PlaylistManager service save the playlist
        Intent intent = new Intent("clar.manelelive.luna.Audio54331.PlaylistManager.action.SAVE", null,
                this, Audio54331_PlaylistManager.class);
        intent.putExtra("clar.manelelive.luna.PlaylistManager.extra.FILENAME", "Audio54331_playlist.json");
        Audio54331_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Removes the pending blink and leaves the label visible. If currentTimeView has not been
     * looked up yet, the blinker's state is left unchanged.
     */
    private void stopProgressTimer()
    {
        // Stop blinking the current time label and show it
        if (blinker != null && currentTimeView != null)
        {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the controls from the service. When the service holds another playlist or is
     * missing, everything shows idle and no_track. Otherwise the bar gets the track duration and
     * position, the title refreshes if unset, polling starts while playing, and a seek listener is
     * installed.
     */
    private void updateControls()
    {
        // Update the player controls to match the audio service
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Seeking is disabled because it would move another playlist's track.
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                // Not playing the current playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopProgressTimer();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                // Playing the current playlist
                seekBar.setEnabled(true);
                // Without a track only the progress resets; the title and times keep their values.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when unset or showing no_track, so an error
                    // message from the service stays visible.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Example: a 125000 ms duration is formatted by TimeFormatter; -1 shows 0:00.
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second poll; progressRunnable keeps reposting itself while
                    // the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);
                // Installed again on every call. Only user drags seek, and only while this
                // playlist is the service's, though the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Computed once and stored in a static flag shared by all instances. The string test is false,
     * so the value is whether AdHelper.getAdConfig returns a configuration.
     */
    @Override
    protected boolean isAdsEnabled()
    {
        AndromoActivity.CachedFlag state = adState;
        if (!state.initialized)
        {
            state.value = (!"none".equals("none") ||
                         AdHelper.getAdConfig(this) != null);
            state.initialized = true;
        }
        return state.value;
    }

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    private static boolean adsEnabled = true;
    /**
     * Static, so the cached ad decision persists across activity instances in the process.
     */
    private static AndromoActivity.CachedFlag adState = new AndromoActivity.CachedFlag();

    /**
     * Loads the ad into the same container onCreate uses.
     */
    @Override
    public void showBannerAd()
    {
        super.showBannerAd();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the return from the settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // resultCode is not consulted; the outcome is read through canWriteSettings instead.
            case 50:
                if (canWriteSettings())
                {
                    // We have permission to change settings, so continue setting
                    // the ringtone by requesting write_external_storage permission
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
                else
                {
                    // We didn't receive permission to change settings, so clear
                    // out our pending ringtone request
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Ignores null or empty text. A single Toast is created lazily and reused, so each new message
     * replaces the shown text.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

}
