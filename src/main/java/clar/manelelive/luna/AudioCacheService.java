/*
 * Keeps the audio cache for the current file: an AudioCacheMap from download URIs to local files,
 * plus a static registry of maps by file name. Clients send commands through onStartCommand or
 * call methods directly via the binder. Those commands start the helper services FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and four local receivers turn the
 * helpers' replies into AudioCache.broadcast.* events. A download moves through QUEUED,
 * DOWNLOADING and DOWNLOADED (or CANCELLED or ERROR) and keeps the service in the foreground while
 * activeDownloads is above zero; when the last one ends, the cache is saved if it changed.
 * savingFile and loadingFile let only one save and one load per file name be in flight, and
 * lastChangeTime against lastSaveTime decides whether a save is needed. onCreate must run before
 * anything broadcasts, since it sets broadcastManager and attaches the status listener.
 */
package clar.manelelive.luna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements ProgressTracker through setProgress and setStatus, which pass straight to the current
 * map and do nothing once onDestroy has cleared it.
 */
public class AudioCacheService
	extends Service
	implements ProgressTracker
{
	/* private static data */

	/**
	 * Optional registry to keep AudioCacheMaps by filename between file switches.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry = null;

	/* private members */

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Each receiver below is created and registered only when its field is null, and is
	 * unregistered and nulled in onDestroy, so a receiver is never registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Set from System.currentTimeMillis() on every status change from the current map and after
	 * each load. hasChanged() compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Starts at 0 and only moves forward when AudioCacheSaver reports SAVED for the file in
	 * savingFile.
	 */
	private long lastSaveTime;
	/**
	 * Name of the file whose save is in flight, or "" when none is. startSave refuses a second
	 * save of the same name until SAVED, CANCELLED or ERROR clears it.
	 */
	private String savingFile;
	/** When the save of savingFile started. SAVED makes it lastSaveTime. */
	private long savingTime;
	/**
	 * Name of the file being loaded, or "" when none is. loadFile ignores a repeated request for
	 * that name, and the loader receiver clears it on LOADED for the current file, CANCELLED,
	 * FILE_NOT_FOUND or ERROR.
	 */
	private String loadingFile;
	/**
	 * When not empty, each saver reply (SAVED, CANCELLED or ERROR) for the pending save starts
	 * loading this file and then empties the field, so a load waits for the save to finish.
	 */
	private String pendingLoadFile = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads started by download() and not yet ended. Each start adds one, each
	 * tracked end subtracts one, and on reaching zero the service saves if needed and leaves the
	 * foreground; it is clamped so it never goes below 0.
	 */
	private int activeDownloads;
	/**
	 * Keys being downloaded, created on first use and reset to null whenever it becomes empty, so
	 * null and empty both mean nothing is downloading.
	 */
	private Set<String> downloadingKeys;

	/**
	 * Listener for AudioCacheMap deletion events: broadcasts DELETED or ERROR.
	 */
	private AudioCacheMap.DeleteListener mapListener = ( key, path, deleted ) -> {
		// Called by the map with the outcome of removing a file. Success sends DELETED with key
		// and path; failure sends ERROR with a message that contains the path.
		if ( deleted ) {
			broadcastDeleted( key, path );
		}
		else {
			broadcastError( key, getString( R.string.unable_to_delete_file, path ) );
		}
	};

	/**
	 * Optional second listener, called after the STATUS_CHANGE broadcast when it is not null.
	 */
	private ProgressTracker.StatusListener listener;

	/**
	 * The map for currentFile. It is null only after onDestroy, which is why public methods check
	 * for null before using it.
	 */
	AudioCacheMap cacheMap;
	/**
	 * "" until setCurrentFile runs. SAVE_CACHE and LOAD_CACHE fall back to it when they are given
	 * no file name.
	 */
	String currentFile = "";
	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	LocalBroadcastManager broadcastManager;

///////////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////
	public AudioCacheService()
	{
		// Field initializers run after super() and before the rest of this body, so mapListener is
		// already set when the first map is built here. The status listener is attached later, in
		// onCreate.
		super();

		/* initialize members */

		cacheMap = new AudioCacheMap( mapListener );

		/* initialize private members */

		lastSaveTime = 0;
		lastChangeTime = 0;
		notificationManager = null;
		notificationBuilder = null;
		activeDownloads = 0;
		// Null here means no keys are being downloaded; trackDownload creates the set on demand.
		downloadingKeys = null;
	}

///////////////////////////////////////////////////////////////////////////////
// onBind()
////////////////////////////////////
	@Override
	public IBinder onBind( Intent intent )
	{
		// Binds clients to this service instance, so they call its methods directly instead of
		// sending intents.
		IBinder binder = new ServiceBinder<AudioCacheService>( this );

		return binder;
	}

///////////////////////////////////////////////////////////////////////////////
// onCreate()
////////////////////////////////////
	@Override
	public void onCreate()
	{
		IntentFilter filter;

		super.onCreate();

////////////////////////////////////////////////////////
		/* get a broadcast manager instance and register */
		/* to receive various status updates             */
////////////////////////
		broadcastManager	= LocalBroadcastManager.getInstance( this );
		// Kept for channel creation and for the progress updates posted from
		// FileDownloaderReceiver.
		notificationManager	= (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
////////////////////////////////////////////////////////////
		/* on API 26+ create the notification channel used */
		/* by the download notification                    */
////////////////////////////////////////////////////////////////
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id "audio_cache" must match the one used in getNotificationBuilder. Low
			// importance, hidden on the lock screen, with no badge, lights or vibration, so
			// download progress stays quiet.
			NotificationChannel channel = new NotificationChannel( "audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel(channel);
		}
////////////////////////
		/* ensure statusListener is wired */
////////////////////////////////////////////////////////////////////////////////
		if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
			// A null map or the static EMPTY map is replaced with a real one, so the status
			// listener set below is never written into the static EMPTY instance.
			cacheMap = new AudioCacheMap( mapListener );
		}
		// The constructor wires only the delete listener, so status changes reach statusListener
		// only from this point on.
		cacheMap.statusListener = statusListener;
////////////////////////////////////////

		if ( downloaderReceiver == null ) {
			// Progress and outcome broadcasts from FileDownloader. The same receiver decides
			// whether each one belongs to the current file.
			filter = new IntentFilter( "clar.manelelive.luna.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "clar.manelelive.luna.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "clar.manelelive.luna.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "clar.manelelive.luna.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "clar.manelelive.luna.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null ) {
				broadcastManager.registerReceiver( downloaderReceiver, filter );
			}
		}
		// Outcomes of AudioCacheSaver; only a reply whose file name matches savingFile is acted
		// on.
		if ( saverReceiver == null ) {
			filter = new IntentFilter( "clar.manelelive.luna.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "clar.manelelive.luna.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "clar.manelelive.luna.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {
				broadcastManager.registerReceiver( saverReceiver, filter );
				// No save is in flight when the receiver starts.
				savingFile = "";
			}
		}
		// Outcomes of AudioCacheLoader, including the MERGE_AND_DELETE variants.
		if ( loaderReceiver == null ) {
			filter = new IntentFilter( "clar.manelelive.luna.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "clar.manelelive.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "clar.manelelive.luna.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "clar.manelelive.luna.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) {
				broadcastManager.registerReceiver( loaderReceiver, filter );
				loadingFile = "";
			}
		}
		// Outcomes of AudioCacheUpdater, which records a finished download into a file that is not
		// the current one.
		if ( updaterReceiver == null ) {
			filter = new IntentFilter( "clar.manelelive.luna.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "clar.manelelive.luna.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "clar.manelelive.luna.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null ) {
				broadcastManager.registerReceiver( updaterReceiver, filter );
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
// onDestroy()
////////////////////////////////////
	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so the reply to the final save started below is no longer
		// handled by this instance and lastSaveTime stays as it was.
		if ( downloaderReceiver != null ) {
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		if ( saverReceiver != null ) {
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFile = "";
		}
		if ( loaderReceiver != null ) {
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFile = "";
		}
		if ( updaterReceiver != null ) {
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		/* ensure cache is saved before destruction */
		saveIfChanged();

		// The map can stay in the static registry after the service dies, so its listeners are
		// cleared to stop callbacks into this destroyed service; setCurrentFile attaches them
		// again when the map is reused.
		if ( cacheMap != null ) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// Cleared after saveIfChanged, because startSave needs a non-null map to start the save.
		cacheMap = null;

		super.onDestroy();
	}

///////////////////////////////////////////////////////////////////////////////
// onLowMemory()
////////////////////////////////////
	@Override
	public void onLowMemory()
	{
		// Releases nothing itself; the cache map stays in memory.
		super.onLowMemory();
	}

///////////////////////////////////////////////////////////////////////////////
// onStartCommand()
////////////////////////////////////
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		/* executed with startService() for deferred messaging */
		String action = intent.getAction();

		// START does no work here; it only makes sure the service is running.
		if ( action.equals( "clar.manelelive.luna.AudioCache.action.START" ) ) {
		}
		else if ( action.equals( "clar.manelelive.luna.AudioCache.action.SAVE_CACHE" ) ) {
			String filename = intent.getStringExtra( "clar.manelelive.luna.extra.FILENAME" );
			// An empty or missing FILENAME falls back to currentFile. If both are empty, startSave
			// does nothing.
			if ( ( filename == null || filename.length() == 0 ) && currentFile != null && currentFile.length() > 0 ) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED left out (false), the cache is saved every time; with true, it
			// is saved only if hasChanged().
			boolean onlyIfChanged = intent.getBooleanExtra( "clar.manelelive.luna.extra.ONLY_IF_CHANGED", false );
			if ( !onlyIfChanged || hasChanged() ) {
				save( filename );
			}
		}
		else if ( action.equals( "clar.manelelive.luna.AudioCache.action.LOAD_CACHE" ) ) {
			String filename = intent.getStringExtra( "clar.manelelive.luna.extra.FILENAME" );
			if ( ( filename == null || filename.length() == 0 ) && currentFile != null && currentFile.length() > 0 ) {
				filename = currentFile;
			}
			// Same fallback to currentFile as SAVE_CACHE; loadFile ignores an empty name or one
			// already being loaded.
			loadFile( filename );
		}
		else if ( action.equals( "clar.manelelive.luna.AudioCache.action.SET_ITEM" ) ) {
		}
		else if ( action.equals( "clar.manelelive.luna.AudioCache.action.DOWNLOAD" ) ) {
			// Each of these extras may be missing: a null URI makes download return false, and the
			// booleans default to false.
			String fromUri = intent.getStringExtra( "clar.manelelive.luna.extra.FROM_URI" );
			boolean overwrite = intent.getBooleanExtra( "clar.manelelive.luna.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "clar.manelelive.luna.extra.AUTOPLAY", false );
			PendingIntent autoplayIntent = intent.getParcelableExtra( "clar.manelelive.luna.extra.AUTOPLAY_INTENT" );
			download( fromUri, overwrite, autoplay, autoplayIntent );
		}
		else if ( action.equals( "clar.manelelive.luna.AudioCache.action.DELETE" ) ) {
			// The key to delete travels in the FROM_URI extra, the same extra the DOWNLOAD command
			// uses for its key.
			String key = intent.getStringExtra( "clar.manelelive.luna.extra.FROM_URI" );
			delete( key );
		}

		// The system does not restart the service after killing it, because every command here is
		// tied to a client that sent it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved( Intent intent ) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Returning true tells the system to call onRebind on the next bind instead of onBind.
	 */
	@Override
	public boolean onUnbind( Intent intent )
	{
		/* returning true ensures onRebind() is called */
		return true;
	}

///////////////////////////////////////////////////////////////////////////////
// registerMap()
////////////////////////////////////
	/**
	 * Register an AudioCacheMap for a given key (e.g., filename).
	 */
	public static void registerMap( String key, AudioCacheMap map )
	{
		// Null or empty keys are ignored. The registry is created on first use, and a null map
		// removes the entry, because ConcurrentHashMap does not accept null values.
		if ( key != null && key.length() > 0 ) {
			if ( cacheRegistry == null )
				cacheRegistry = new ConcurrentHashMap<>();
			if ( cacheRegistry != null ) {
				if ( map != null )
					cacheRegistry.put( key, map );
				else
					cacheRegistry.remove( key );
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
// getMap()
////////////////////////////////////
	/**
	 * Retrieve a previously registered AudioCacheMap by key, or null if none.
	 */
	public static AudioCacheMap getMap( String key )
	{
		// Returns null for an empty key, before any registration, or when nothing is registered
		// under the name.
		if ( key != null && key.length() > 0 && cacheRegistry != null ) {
			return cacheRegistry.get( key );
		}
		return null;
	}

///////////////////////////////////////////////////////////////////////////////
// isNotFound()
////////////////////////////////////
	/**
	 * Check if the given filename is marked as not found in preferences.
	 */
	static boolean isNotFound( Context context, String filename )
	{
		// Reads "notfound_" plus the file name from the private "AudioCacheService" preferences,
		// defaulting to false for names that were never marked.
		boolean returnVal = false;
		if ( filename.length() > 0 ) {
			SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if ( prefs != null ) {
				returnVal = prefs.getBoolean( "notfound_" + filename, false );
			}
		}
		return returnVal;
	}

///////////////////////////////////////////////////////////////////////////////
// saveIfChanged()
////////////////////////////////////
	/**
	 * Persist the cache if it has been modified since the last save.
	 * Checks hasChanged() first and delegates to startSave().
	 */
	private void saveIfChanged()
	{
		// Always saves under currentFile using the current map, so an empty currentFile or a null
		// map leaves startSave with nothing to do.
		if ( hasChanged() ) {
			System.currentTimeMillis();
			startSave( currentFile, cacheMap );
		}
	}

///////////////////////////////////////////////////////////////////////////////
// startSave()
////////////////////////////////////
	/**
	 * Launch AudioCacheSaver as a foreground service to persist a map to disk.
	 */
	private void startSave( String filename, AudioCacheMap map )
	{
		// Skips an empty name, a null map, or a name whose save is already in flight. A save of a
		// different name replaces savingFile, so the earlier save's reply no longer matches; for
		// example, saving "a" and then "b" makes the SAVED reply for "a" be ignored.
		if ( filename != null && filename.length() > 0 && map != null && !filename.equals( savingFile ) ) {
			Intent intent = new Intent( this, AudioCacheSaver.class );
			// The intent carries only the file name, so the map is put into the static registry
			// under that name before the saver starts.
			registerMap( filename, map );
			intent.putExtra( "clar.manelelive.luna.extra.FILENAME", filename );
			savingFile = filename;
			// Recorded at start, not at completion, so a change made while the save runs stays
			// newer than lastSaveTime and is saved again.
			savingTime = System.currentTimeMillis();
			// On API 26 and later, a service started this way has to call startForeground soon
			// after it starts.
			ContextCompat.startForegroundService( this, intent );
		}
	}

/////////////////////////////////////////
	/* mark the given filename as not found in preferences */
///////////////////////////////////////////
	private static void markNotFound( Context context, String filename )
	{
		// Null or empty names are skipped. apply() writes asynchronously, and isNotFound reads the
		// same key.
		if ( filename != null && filename.length() > 0 ) {
			SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putBoolean( "notfound_" + filename, true );
					editor.apply();
				}
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
// hasChanged()
////////////////////////////////////
	/**
	 * Check if the cache has been modified since the last save to disk.
	 */
	private boolean hasChanged()
	{
		// Both times come from System.currentTimeMillis(). For example, a change at 1000 and a
		// confirmed save started at 1500 give false, and a later status change at 1600 gives true.
		// lastSaveTime is the time the confirmed save started, so a change made while the save was
		// in flight still counts as unsaved.
		return lastChangeTime > lastSaveTime;
	}

///////////////////////////////////////////////////////////////////////////////
// getNotificationBuilder()
////////////////////////////////////
	/**
	 * Get or create the shared foreground notification builder for downloads.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so later calls to setContentText and setProgress change this same
		// builder. The channel id matches the one created in onCreate.
		if ( notificationBuilder == null ) {
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
				.setContentTitle( getString(R.string.status_downloading) )
				.setCategory( Notification.CATEGORY_SERVICE )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.setTicker( "" )
				.setOnlyAlertOnce( true )
				.setOngoing( true )
				.setShowWhen( false );
		}
		return notificationBuilder;
	}

///////////////////////////////////////////////////////////////////////////////
// trackDownload()
////////////////////////////////////
	/* remember a key as being downloaded */
	private void trackDownload( String key )
	{
		// The set stores each key once, so tracking a key again has no effect.
		if ( downloadingKeys == null ) {
			downloadingKeys = new android.support.v4.util.ArraySet<>();
		}
		downloadingKeys.add( key );
	}

	/* broadcast a generic error */
///////////////////////////////////////just notify the UI///////////////////////////////
	final void notifyError()
	{
		// Sends the ERROR action with an empty FILE extra and no ERROR_MESSAGE, for failures that
		// are not tied to one key.
		final Intent intent = new Intent();
		intent.setAction( "clar.manelelive.luna.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "clar.manelelive.luna.extra.FILE", "" );
		broadcastManager.sendBroadcast( intent );
	}

	/* save the current cache map under the given filename */
	final void save( String filename )
	{
		// Goes through startSave, so the same-name and empty-name guards apply here too.
		startSave( filename, cacheMap );
	}

///////////////////////////////////////////////////////////////////////////////
//
// setProgress (public)
//
//////////////////////////////////////
	public final void setProgress( final String key, final int value )
	{
		// Ignored after onDestroy has cleared cacheMap.
		if ( cacheMap != null ) {
			cacheMap.setProgress( key, value );
		}
	}

	public final void setStatus( final String key, final CacheItem.Status value )
	{
		// Ignored after onDestroy has cleared cacheMap.
		if ( cacheMap != null ) {
			cacheMap.setStatus( key, value );
		}
	}

	final void broadcastDownloaded( final String from_uri, final String to_path )
	{
		// Sent both for downloads into the current file and when the updater reports a download
		// saved into another file.
		final Intent intent = new Intent();
		intent.setAction( "clar.manelelive.luna.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "clar.manelelive.luna.extra.FROM_URI", from_uri );
		intent.putExtra( "clar.manelelive.luna.extra.TO_PATH", to_path );
		broadcastManager.sendBroadcast( intent );
	}

///////////////////////////////////////////////////////////////////////////////
// setCurrentFile()
////////////////////////////////////
	/**
	 * Switch the active cache to a different file, using the registry to
	 * persist and restore maps across file switches.
	 */
	final void setCurrentFile( final String filename, final boolean mergeDownloadFlags )
	{
		// Reuses the registered map for the file if there is one; otherwise creates an empty map,
		// registers it, and starts loading it from disk.
		AudioCacheMap map = getMap( filename );
		// When the LOADED reply for this file arrives, the loader receiver calls this method
		// again, and the registry lookup then takes the else branch.
		if ( map == null ) {
			cacheMap = new AudioCacheMap( mapListener );
			cacheMap.statusListener = statusListener;
			registerMap( filename, cacheMap );
			loadFile( filename );
		}
		else {
			// Listeners are attached again because onDestroy clears them on maps that stay in the
			// registry.
			map.deleteListener = mapListener;
			map.statusListener = statusListener;
			// With merging requested, the entries of the map being left are merged into the map
			// being switched to before it replaces cacheMap; merging a map with itself is skipped.
			if ( mergeDownloadFlags && cacheMap != null && map != cacheMap ) {
				map.mergeFrom( cacheMap );
			}
			cacheMap = map;
		}
		// Assigned last, after the load has started in the branch above, so later replies compare
		// against the new name.
		currentFile = filename;
	}

	/**
	 * Download an item unless it is already being downloaded or, without
	 * overwrite, already present in the cache (then ALREADY_IN_CACHE is broadcast).
	 * Returns true if the item is handled, false if no download could be started.
	 */
///////////////////////////////////////////////////////////////////////////////
// download()
////////////////////////////////////
	final public boolean download( final String key,
								   final boolean overwrite,
								   final boolean autoplay,
								   final PendingIntent autoplayIntent )
	{
		/* already downloading */
		if ( isDownloading( key ) ) {
			// A key that is already tracked counts as handled, so no second download is started
			// for it.
			return true;
		}

		/* can't download if we don't have a current cache */
		if ( cacheMap == null || key == null || key.length() <= 0 ) {
			// No download without a map or a key.
			return false;
		}

		// check if download is necessary
		// it is if overwrite OR not present
		// it isn't if present and not overwrite
		if ( ! overwrite && cacheMap.contains( key ) ) {
			// A key that is known but whose file is missing on disk falls through and is
			// downloaded again.
			String toPath = cacheMap.resolvePath( key );
			File toFile = new File( toPath );
			// The file exists, so it is reported as already cached and nothing is fetched.
			if ( toFile.exists() ) {
				/* mark item as ready */
				cacheMap.setStatus( key, CacheItem.Status.READY );

				// broadcast that file is already in cache
				Intent downloadIntent = new Intent();
				downloadIntent.setAction( "clar.manelelive.luna.AudioCache.broadcast.ALREADY_IN_CACHE" );
				downloadIntent.addCategory( Intent.CATEGORY_DEFAULT );
				downloadIntent.putExtra( "clar.manelelive.luna.extra.FROM_URI", key );
				downloadIntent.putExtra( "clar.manelelive.luna.extra.TO_PATH", toPath );
				broadcastManager.sendBroadcast( downloadIntent );

				return true;
			}
		}

		/* if auto-download disabled, don't download into cache */
		if ( !AutoDownloadSettings.isEnabled() ) {
			// Checked after the cache lookup, so files already cached are reported even with
			// auto-download off, but nothing new is fetched.
			return false;
		}

		/* mark as queued */
		cacheMap.setStatus( key, CacheItem.Status.QUEUED );

		File toFile;

		/* ensure directory exists before download */
		toFile = new File( cacheMap.getDirectory() );
		// Creates the cache directory and any missing parents; an existing directory is fine.
		toFile.mkdirs(); /* synchronous, returns boolean */

		// The path is generated, recorded in the map, and then read back through resolvePath for
		// TO_PATH, so the downloader writes where the map points.
		String toPath = cacheMap.generatePath( key );

		/* record the mapped path */
		cacheMap.setPath( key, toPath );

		Intent intent = new Intent( this, FileDownloader.class );

		/* required parameters */
		intent.putExtra( "clar.manelelive.luna.extra.FROM_URI", key );
		intent.putExtra( "clar.manelelive.luna.extra.TO_PATH", cacheMap.resolvePath( key ) );

		/* optional parameters */
		intent.putExtra( "clar.manelelive.luna.extra.ACCEPT_HEADER", "audio/*" );
		intent.putExtra( "clar.manelelive.luna.extra.AUTOPLAY", autoplay );
		// The receiver compares this name with currentFile (isCurrent) to tell whether a reply
		// belongs to the cache being shown.
		intent.putExtra( "clar.manelelive.luna.extra.AUDIO_CACHE_FILENAME", currentFile );
		intent.putExtra( "clar.manelelive.luna.extra.TIMESTAMP", System.currentTimeMillis() );
		if ( autoplayIntent != null ) {
			intent.putExtra( "clar.manelelive.luna.extra.AUTOPLAY_INTENT", autoplayIntent );
		}
		intent.putExtra( "clar.manelelive.luna.extra.OVERWRITE", false );

		/* reject HTML responses */
		ArrayList<String> unacceptable = new ArrayList<String>();
		// The downloader is given text/html as a MIME type it must not accept.
		unacceptable.add( "text/html" );
		intent.putStringArrayListExtra( "clar.manelelive.luna.extra.UNACCEPTABLE_MIME_TYPES", unacceptable );

		// startForeground for any download that starts, so every count has its result
		Notification notification = getNotificationBuilder()
			.setContentText( "" )
			.build();
		// Raised before startForeground and lowered once by the receiver that sees the download
		// end. For example, two downloads make it 2; the first DOWNLOADED makes it 1 and the
		// service stays in the foreground; the second makes it 0, which saves and calls
		// stopForeground.
		activeDownloads += 1;
		// Uses the same notification id as the progress updates, so each notify() replaces this
		// notification instead of adding a new one.
		startForeground( R.id.audio_download_notification, notification );

		/* start the service which starts the download, parameters are in intent */
		startService( intent );
		// From here on isDownloading(key) is true until a terminal broadcast removes the key.
		trackDownload( key );

		return true;
	}

	/**
	 * Start loading a cache map from disk for the given file.
	 */
///////////////////////////////////////////////////////////////////////////////
// loadFile()
////////////////////////////////////
	final void loadFile( final String filename )
	{
		// Null, empty, or already-loading names are skipped, so two loads of one file are never in
		// flight together.
		if ( filename == null || filename.length() <= 0 || filename.equals( loadingFile ) ) {
			return;
		}
		Intent intent = new Intent( this, AudioCacheLoader.class );
		intent.putExtra( "clar.manelelive.luna.extra.FILENAME", filename );
		loadingFile = filename;
		startService( intent );

		// A direct load of the pending file counts as that pending load.
		if ( filename.equals( pendingLoadFile ) )
			pendingLoadFile = "";
	}

	/**
	 * Used both by the map's delete listener and by delete().
	 */
	final void broadcastDeleted( final String key, final String toPath )
	{
		final Intent intent = new Intent();
		intent.setAction( "clar.manelelive.luna.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "clar.manelelive.luna.extra.FROM_URI", key );
		intent.putExtra( "clar.manelelive.luna.extra.TO_PATH", toPath );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Writes the per-key flag that DOWNLOADED sets to true and a delete resets to false.
	 */
	public final void setOverwrite( final String key, final boolean overwrite )
	{
		if ( cacheMap != null ) {
			cacheMap.setFlag( key, overwrite );
		}
	}

	/**
	 * Unlike notifyError, it names the key in FILE and includes a message.
	 */
	final void broadcastError( final String key, final String errorMessage )
	{
		final Intent intent = new Intent();
		intent.setAction( "clar.manelelive.luna.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "clar.manelelive.luna.extra.ERROR_MESSAGE", errorMessage );
		intent.putExtra( "clar.manelelive.luna.extra.FILE", key );

		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Safe with a null key or no tracked downloads.
	 */
	final boolean isDownloading( final String key )
	{
		return downloadingKeys != null && key != null && downloadingKeys.contains( key );
	}

	/**
	 * Request download of a URL if not already cached.
	 * Thin wrapper around download().
	 */
//////////////////////////////////////////////////////////////////////////////
// requestDownload()
/////////////////////////////////////////////////////////////////////////////
	public final boolean requestDownload( final String key )
	{
		// Never overwrites, does not autoplay, and passes no PendingIntent.
		return download( key, false, false, null );
	}

	/**
	 * Delete a cached file from disk and reset the item to READY.
	 * Bypassed if auto-download is disabled.
	 */
///////////////////////////////////////////////////////////////////////////////
// delete()
////////////////////////////////////
	final public boolean delete( final String key )
	{
		// Returns true whenever the key is in the map and auto-download is on, even if its path is
		// empty or the file is already gone, and before the asynchronous delete has finished.
		boolean returnVal = false;

		if ( cacheMap != null && key != null && key.length() > 0 ) {
			/* if auto-download disabled, don't delete from cache */
			if ( AutoDownloadSettings.isEnabled() ) {
				if ( cacheMap.contains( key ) ) {
					// A path that is null or empty leaves the item as it is.
					final String path = cacheMap.resolvePath( key );
					if ( path != null && path.length() > 0 ) {
						final File file = new File( path );
						if ( file.exists() ) {
							// The result goes to this map, since onDestroy() may clear cacheMap first
							final AudioCacheMap map = cacheMap;
							// The file is deleted off the caller's thread; the callback then
							// resets the item through the captured map.
							new FileDeleteTask(
								new FileDeleteTask.DeleteCallback() {
									@Override
									public void onResult( boolean success ) {
										if ( success ) {
											/* reset for redownload */
											map.setFlag( key, false );
											/* reset status */
											map.setStatus( key, CacheItem.Status.READY );
											// Success resets the flag so a later download()
											// fetches the file again, sets READY, and sends the
											// same DELETED broadcast that the map's listener
											// sends.
											AudioCacheService.this.broadcastDeleted( key, path );
										}
										else {
											AudioCacheService.this.broadcastError( key,
												AudioCacheService.this.getString( R.string.unable_to_delete_file, path ) );
										}
									}
								}
							).execute( path );
						}
						else {
							/* reset flag */
							cacheMap.setFlag( key, false );
							/* reset status to READY */
							cacheMap.setStatus( key, CacheItem.Status.READY );
						}
					}
					// Reached both when the file is removed and when it was missing and the item
					// was just reset.
					returnVal = true;
				}
			}
		}

		return returnVal;
	}

	/**
	 * Look up a CacheItem for the given filename.
	 * Returns an empty item if the cache is not loaded.
	 */
//////////////////////////////////////////////////////////////////////////////
// getItem()
/////////////////////////////////////////////////////////////////////////////
	public final CacheItem getItem( final String filename )
	{
		CacheItem item;

		if ( cacheMap != null ) {
			// The lookup is left to the map, with no null or empty check on the name here.
			item = cacheMap.getItem( filename );
		}
		else {
			// With no map after onDestroy, callers get an empty item instead of null.
			item = CacheItem.empty();
		}

		return item;
	}

	/**
	 * Check if a key is cached in the current cache map.
	 */
////////////////////////////////////////////////////////////////////////////////////////
// isCached()
///////////////////////////////////////////////////////////////////////////////////////
	public final boolean isCached( final String filename )
	{
		boolean returnVal = false;

		if ( cacheMap != null ) {
			// Uses the map's isCachedKey, which the downloader receiver also uses to accept
			// replies for files other than the current one.
			returnVal = cacheMap.isCachedKey( filename );
		}

		return returnVal;
	}

	/**
	 * Check if the current cache map contains an entry for the given key.
	 */
////////////////////////////////////////////////////////////////////////////////////////
// isPresent()
///////////////////////////////////////////////////////////////////////////////////////
	public final boolean isPresent( final String filename )
	{
		// Uses contains, the same test download() and delete() use; false when there is no map.
		return cacheMap != null ? cacheMap.contains( filename ) : false;
	}

	/**
	 * Get the local file path for a cached filename.
	 * Returns empty string if the cache is not loaded.
	 */
////////////////////////////////////////////////////////////////////////////////////////
// getPath()
///////////////////////////////////////////////////////////////////////////////////////
	public final String getPath( final String filename )
	{
		// An empty string when there is no map; otherwise the path comes from resolvePath.
		String returnVal = "";

		if ( cacheMap != null ) {
			returnVal = cacheMap.resolvePath( filename );
		}

		return returnVal;
	}

	/**
	 * Sent only after a load has been applied, either to the current file or by a merge.
	 */
	final void broadcastLoaded( final String filename )
	{
		final Intent intent = new Intent();
		intent.setAction( "clar.manelelive.luna.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "clar.manelelive.luna.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Shared by cancelled saves and cancelled loads, so listeners get one CANCELLED action for
	 * both.
	 */
	final void broadcastCancelled( final String filename )
	{
		final Intent intent = new Intent();
		intent.setAction( "clar.manelelive.luna.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "clar.manelelive.luna.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}

///////////////////////////////////////////////////////////////////////////////
// AudioCacheSaverReceiver (inner class)
//////////////////////////////////////////////////////
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Every branch acts only when the file name matches savingFile, so a reply to a save
			// that has since been replaced does nothing.
			String action = intent.getAction();
			String filename;

			if ( "clar.manelelive.luna.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
				filename = intent.getStringExtra( "clar.manelelive.luna.extra.FILENAME" );
				// A save replaced by a save of another file no longer matches here, so its
				// completion leaves lastSaveTime unchanged.
				if ( filename != null && filename.equals( savingFile ) ) {
					/* commit succeeded; update the time of our last commit */
					lastSaveTime = savingTime;
					/* re-broadcast cache save event */
					Intent newIntent = new Intent();
					newIntent.setAction( "clar.manelelive.luna.AudioCache.broadcast.SAVED" );
					newIntent.addCategory( Intent.CATEGORY_DEFAULT );
					newIntent.putExtra( "clar.manelelive.luna.extra.FILENAME", filename );
					broadcastManager.sendBroadcast( newIntent );

					/* reset state */
					savingFile = "";

					// A load that waited for this save starts only after savingFile is cleared.
					if ( pendingLoadFile != null && pendingLoadFile.length() > 0 ) {
						loadFile( pendingLoadFile );
						pendingLoadFile = "";
					}
				}
			}
			else if ( "clar.manelelive.luna.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
				filename = intent.getStringExtra( "clar.manelelive.luna.extra.FILENAME" );
				// A cancelled save leaves lastSaveTime unchanged, so hasChanged() stays true and a
				// later saveIfChanged tries again.
				if ( filename != null && filename.equals( savingFile ) ) {
					/* re-broadcast cache commit event */
					broadcastCancelled( filename );

					/* reset state */
					savingFile = "";

					if ( pendingLoadFile != null && pendingLoadFile.length() > 0 ) {
						loadFile( pendingLoadFile );
						pendingLoadFile = "";
					}
				}
			}
			else if ( "clar.manelelive.luna.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
				filename = intent.getStringExtra( "clar.manelelive.luna.extra.FILENAME" );
				// A failed save is reported without a message, and lastSaveTime stays the same, so
				// the change is still pending.
				if ( filename != null && filename.equals( savingFile ) ) {
					/* re-broadcast cache commit failure */
					notifyError();

					/* reset state */
					savingFile = "";

					if ( pendingLoadFile != null && pendingLoadFile.length() > 0 ) {
						loadFile( pendingLoadFile );
						pendingLoadFile = "";
					}
				}
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
// AudioCacheUpdaterReceiver (inner class)
//////////////////////////////////////////////////////
	/**
	 * Receives SAVED/CANCELLED/ERROR broadcasts from AudioCacheUpdater after
	 * it writes a downloaded file into the target AudioCacheMap.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Reached when FileDownloaderReceiver passed a finished download to AudioCacheUpdater
			// because it belonged to another file.
			if ( "clar.manelelive.luna.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
				String key = intent.getStringExtra( "clar.manelelive.luna.extra.KEY" );
				if ( key != null && key.length() > 0 ) {
					String toPath = intent.getStringExtra( "clar.manelelive.luna.extra.PATH" );

					/* handle autoplay */
					boolean autoplay = intent.getBooleanExtra( "clar.manelelive.luna.extra.AUTOPLAY", false );
					if ( autoplay ) {
						PendingIntent autoplayIntent = intent.getParcelableExtra( "clar.manelelive.luna.extra.AUTOPLAY_INTENT" );
						if ( autoplayIntent != null ) {
							try {
								autoplayIntent.send();
							}
							catch ( PendingIntent.CanceledException e ) {
								/* unable to notify originator, ignore */
							}
						}
					}

					// Only a key still tracked here adds to the count. If FileDownloaderReceiver
					// already removed the key and lowered the count, this only repeats the
					// broadcast, so each download is counted down once.
					if ( isDownloading( key ) ) {
						if ( downloadingKeys != null ) {
							downloadingKeys.remove( key );
							if ( downloadingKeys.isEmpty() ) {
								downloadingKeys = null;
							}
						}
						broadcastDownloaded( key, toPath );

						activeDownloads -= 1;
						if ( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
					else {
						// Listeners still learn where the file went, even when another path
						// handled the download count.
						broadcastDownloaded( key, toPath );
					}
				}
			}
			else if ( "clar.manelelive.luna.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
				// A cancelled update only stops tracking and counts down; no broadcast goes to
				// listeners.
				String key = intent.getStringExtra( "clar.manelelive.luna.extra.KEY" );
				if ( key != null && key.length() > 0 ) {
					if ( isDownloading( key ) ) {
						if ( downloadingKeys != null ) {
							downloadingKeys.remove( key );
							if ( downloadingKeys.isEmpty() ) {
								downloadingKeys = null;
							}
						}
						activeDownloads -= 1;
						if ( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
			else if ( "clar.manelelive.luna.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
				// A failed update also only stops tracking and counts down, with no error
				// broadcast.
				String key = intent.getStringExtra( "clar.manelelive.luna.extra.KEY" );
				if ( key != null && key.length() > 0 ) {
					if ( isDownloading( key ) ) {
						if ( downloadingKeys != null ) {
							downloadingKeys.remove( key );
							if ( downloadingKeys.isEmpty() ) {
								downloadingKeys = null;
							}
						}
						activeDownloads -= 1;
						if ( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
// AudioCacheLoaderReceiver (inner class)
//////////////////////////////////////////////////////
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			String filename;

			boolean mergeAndDelete;

			// LOADED has two forms. Normal: apply the loaded map to the current file.
			// MERGE_AND_DELETE: fold a map loaded from another file into the current cache and
			// retire that file.
			if ( "clar.manelelive.luna.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
				filename = intent.getStringExtra( "clar.manelelive.luna.extra.FILENAME" );
				if ( filename != null && filename.length() > 0 ) {
					mergeAndDelete = intent.getBooleanExtra( "clar.manelelive.luna.extra.MERGE_AND_DELETE", false );
					if ( mergeAndDelete ) {
						AudioCacheMap map = null;

						// Merging a file into itself is skipped, leaving map null, so nothing is
						// broadcast for it.
						if ( filename.length() > 0 && !filename.equals( currentFile ) ) {
							map = getMap( filename );
							// Proceeds only if a map for the file is in the registry; otherwise
							// nothing changes.
							if ( map != null ) {
								/* attach listeners before publishing the map */
								map.deleteListener = mapListener;
								map.statusListener = statusListener;
								if ( map != cacheMap && cacheMap != null ) {
									// The current map's entries are merged into the map that was
									// loaded, which then becomes the current cache.
									map.mergeFrom( cacheMap );
								}
								/* become the new cache */
								cacheMap = map;
								/* register under the current file and delete obsolete source */
								registerMap( currentFile, cacheMap );
								// The old file's path in the app's private files directory,
								// removed off the caller's thread; the callback does nothing.
								final File fromFile = getFileStreamPath( filename );
								final String obsoletePath = fromFile.getAbsolutePath();
								if ( fromFile.exists() ) {
									new FileDeleteTask(
										new FileDeleteTask.DeleteCallback() {
											@Override
											public void onResult( boolean success ) {
												/* nothing to do on completion */
											}
										}
									).execute( obsoletePath );
								}
								// Marked so isNotFound(filename) is true from now on, and its
								// registry entry is dropped, so the old name no longer resolves to
								// this map.
								markNotFound( AudioCacheService.this, filename );
								if ( filename.length() > 0 && cacheRegistry != null ) {
									cacheRegistry.remove( filename );
								}
							}
						}

						/* record a change so this map is saved at the (merged contents of) current filename */
						if ( map != null ) {
							// Marks a change, so the next saveIfChanged writes the merged map
							// under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded( filename );
						}
					}
					else {
						// A plain LOADED for a file that is no longer current is ignored, and
						// loadingFile stays set in that case.
						if ( filename.equals( currentFile ) ) {
							// The registry now holds a map for this file, so setCurrentFile takes
							// that map and merges the entries of the map being replaced into it.
							setCurrentFile( filename, true );

							/* reset state */
							if ( filename.equals( pendingLoadFile ) ) {
								pendingLoadFile = "";
							}

							// Counts the load as a change, so the loaded and merged map is saved
							// again.
							lastChangeTime = System.currentTimeMillis();

							/* notify listeners */
							broadcastLoaded( filename );

							/* free loadingFile for another load cycle */
							loadingFile = "";
						}
					}
				}
			}
			else if ( "clar.manelelive.luna.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
				filename = intent.getStringExtra( "clar.manelelive.luna.extra.FILENAME" );
				// Only the load in flight is reported as cancelled, and loadingFile is freed for
				// another attempt.
				if ( filename != null && filename.equals( loadingFile ) ) {
					broadcastCancelled( filename );

					/* reset state */
					loadingFile = "";
				}
			}
			else if ( "clar.manelelive.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
				filename = intent.getStringExtra( "clar.manelelive.luna.extra.FILENAME" );
				// In merge mode a missing source file is only recorded as not found, with no error
				// broadcast.
				mergeAndDelete = intent.getBooleanExtra( "clar.manelelive.luna.extra.MERGE_AND_DELETE", false );
				if ( mergeAndDelete ) {
					/* persist a not-found marker */
					markNotFound( AudioCacheService.this, filename );
				}
				else {
					if ( filename != null && filename.equals( loadingFile ) ) {
						/* broadcast an error for activity to display... */
						notifyError();

						/* reset state */
						loadingFile = "";
					}
				}
			}
			else if ( "clar.manelelive.luna.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
				filename = intent.getStringExtra( "clar.manelelive.luna.extra.FILENAME" );
				mergeAndDelete = intent.getBooleanExtra( "clar.manelelive.luna.extra.MERGE_AND_DELETE", false );
				// Errors during a merge are not reported; only the plain load in flight shows an
				// error.
				if ( ! mergeAndDelete ) {
					if ( filename != null && filename.equals( loadingFile ) ) {
						/* broadcast an error for activity to display... */
						notifyError();

						/* reset state */
						loadingFile = "";
					}
				}
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////
// FileDownloaderReceiver (inner class)
//////////////////////////////////////////////////////
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			String fromUri = "";
			String toPath = "";
			String filename;
			long progressBytes;
			long totalBytes;

			boolean isCurrent;

			// download() puts the current file name in this extra, so isCurrent is true for
			// replies to downloads started for the file still being shown.
			filename = intent.getStringExtra( "clar.manelelive.luna.extra.AUDIO_CACHE_FILENAME" );
			isCurrent = filename != null && filename.equals( currentFile );

			if ( "clar.manelelive.luna.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
				fromUri = intent.getStringExtra( "clar.manelelive.luna.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 ) {
					// Replies are accepted for the current file, or for keys the current map
					// treats as cached, which covers downloads started before a file switch.
					if ( isCurrent || cacheMap.isCachedKey( fromUri ) ) {
						/* confirm/update QUEUED → DOWNLOADING transition */
						toPath = intent.getStringExtra( "clar.manelelive.luna.extra.TO_PATH" );
						cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADING );
						// Tracks the key even if this instance did not start the download. The set
						// ignores duplicates, and activeDownloads is not changed here.
						trackDownload( fromUri );

						/* broadcast DOWNLOADING status */
						final Intent downloadingIntent = new Intent();
						downloadingIntent.setAction( "clar.manelelive.luna.AudioCache.broadcast.DOWNLOADING" );
						downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );
						downloadingIntent.putExtra( "clar.manelelive.luna.extra.FROM_URI", fromUri );
						downloadingIntent.putExtra( "clar.manelelive.luna.extra.TO_PATH", toPath );
						broadcastManager.sendBroadcast( downloadingIntent );
					}
				}
			}
			if ( "clar.manelelive.luna.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
				fromUri = intent.getStringExtra( "clar.manelelive.luna.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || cacheMap.isCachedKey( fromUri ) ) {
						toPath = intent.getStringExtra( "clar.manelelive.luna.extra.TO_PATH" );

						/* mark DOWNLOADED before any decrement */
						cacheMap.setFlag( fromUri, true );
						cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADED );

						/* handle autoplay */
						boolean isAutoplay = intent.getBooleanExtra( "clar.manelelive.luna.extra.AUTOPLAY", false );
						if ( isAutoplay ) {
							PendingIntent autoplayIntent = intent.getParcelableExtra( "clar.manelelive.luna.extra.AUTOPLAY_INTENT" );
							if ( autoplayIntent != null ) {
								try {
									autoplayIntent.send();
								}
								catch ( PendingIntent.CanceledException e ) {
									/* unable to notify originator, ignore */
								}
							}
						}

						// Computed before the key is removed below, because isDownloading would be
						// false afterwards; isCurrent counts the download even if its key was
						// never tracked.
						boolean tracked = isCurrent || isDownloading( fromUri );

						// The key is dropped whether or not it was counted, so a later updater
						// SAVED for it only broadcasts.
						if ( downloadingKeys != null ) {
							downloadingKeys.remove( fromUri );
							if ( downloadingKeys.isEmpty() ) {
								downloadingKeys = null;
							}
						}

						/* broadcast DOWNLOADED status */
						broadcastDownloaded( fromUri, toPath );

						if ( tracked ) {
							activeDownloads -= 1;
							if ( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}

					/* if not currently shown and filename is valid, update cache */
					if ( !isCurrent ) {
						toPath = intent.getStringExtra( "clar.manelelive.luna.extra.TO_PATH" );
						if ( filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
							 toPath != null && !toPath.isEmpty() ) {
							// An explicit component plus the SET_DOWNLOADED action. All of the
							// downloader's extras are copied first, then KEY, PATH and the file
							// name are set.
							Intent updaterIntent = new Intent(
								"clar.manelelive.luna.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class );
							if ( intent != null ) {
								updaterIntent.putExtras( intent.getExtras() );
							}
							updaterIntent.putExtra( "clar.manelelive.luna.extra.AUDIO_CACHE_FILENAME", filename );
							updaterIntent.putExtra( "clar.manelelive.luna.extra.KEY", fromUri );
							updaterIntent.putExtra( "clar.manelelive.luna.extra.PATH", toPath );
							// Runs as a foreground-capable service, like the saver.
							ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
						}
					}
				}
			}
			else if ( "clar.manelelive.luna.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
				fromUri = intent.getStringExtra( "clar.manelelive.luna.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || cacheMap.isCachedKey( fromUri ) ) {
						// Both byte counts default to 0 when they are missing.
						progressBytes = intent.getLongExtra( "clar.manelelive.luna.extra.PROGRESS_BYTES", 0L );
						totalBytes = intent.getLongExtra( "clar.manelelive.luna.extra.TOTAL_BYTES", 0L );
						String fileName = "";
						toPath = intent.getStringExtra( "clar.manelelive.luna.extra.TO_PATH" );

						if ( toPath != null ) {
							// Uses the text after the last '/' or, failing that, the last '\\';
							// for example "/data/cache/a.mp3" shows "a.mp3". Without a separator
							// the whole path is shown.
							int slash = toPath.lastIndexOf( '/' );
							if ( slash < 0 ) {
								slash = toPath.lastIndexOf( '\\' );
							}
							fileName = ( slash >= 0 ) ? toPath.substring( slash + 1 ) : toPath;
						}
						// Fills a determinate bar: for example 500000 of 2000000 bytes shows a
						// quarter.
						Notification notification = getNotificationBuilder()
							.setContentText( fileName )
							.setProgress( (int)totalBytes, (int)progressBytes, false )
							.build();
						// Same id as in startForeground, so this replaces the foreground
						// notification.
						notificationManager.notify( R.id.audio_download_notification, notification );
					}
				}
			}
			else if ( "clar.manelelive.luna.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
				fromUri = intent.getStringExtra( "clar.manelelive.luna.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || cacheMap.isCachedKey( fromUri ) ) {
						// The status is set only for keys the current map accepts, but the count
						// below is lowered for any tracked key.
						cacheMap.setStatus( fromUri, CacheItem.Status.CANCELLED );
					}
					// Taken before the key is removed, for the same reason as in the DOWNLOADED
					// branch. It is outside the map check, so a download ends here after a file switch.
					boolean tracked = isCurrent || isDownloading( fromUri );
					if ( tracked ) {
						if ( downloadingKeys != null ) {
							downloadingKeys.remove( fromUri );
							if ( downloadingKeys.isEmpty() ) {
								downloadingKeys = null;
							}
						}
						activeDownloads -= 1;
						if ( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
			else if ( "clar.manelelive.luna.FileDownloader.broadcast.ERROR".equals( action ) ) {
				fromUri = intent.getStringExtra( "clar.manelelive.luna.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || cacheMap.isCachedKey( fromUri ) ) {
						// Uses the downloader's message when there is one; otherwise sends the
						// generic error without a message.
						cacheMap.setStatus( fromUri, CacheItem.Status.ERROR );
						String errorMessage = intent.getStringExtra( "clar.manelelive.luna.extra.ERROR_MESSAGE" );
						if ( errorMessage != null && errorMessage.length() > 0 ) {
							broadcastError( fromUri, errorMessage );
						}
						else {
							notifyError();
						}
					}
					// Taken before the key is removed, for the same reason as in the DOWNLOADED
					// branch. It is outside the map check, so a download ends here after a file switch.
					boolean tracked = isCurrent || isDownloading( fromUri );
					if ( tracked ) {
						if ( downloadingKeys != null ) {
							downloadingKeys.remove( fromUri );
							if ( downloadingKeys.isEmpty() ) {
								downloadingKeys = null;
							}
						}
						activeDownloads -= 1;
						if ( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	}

	/** Forwards fine-grained status from the current AudioCacheMap to the Activity. */
/////// records the change and broadcasts STATUS_CHANGE.
	private ProgressTracker.StatusListener statusListener = new ProgressTracker.StatusListener()
	{
		// Every status change from the current map goes through here.
		@Override
		public void onStatusChanged( String key, CacheItem.Status status )
		{
			// Updating the time makes hasChanged() true until a save that starts later is
			// confirmed.
			lastChangeTime = System.currentTimeMillis();

			final Intent intent = new Intent();
			intent.setAction( "clar.manelelive.luna.AudioCache.broadcast.STATUS_CHANGE" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			// The status is sent by its enum name, so receivers can turn it back with valueOf.
			intent.putExtra( "clar.manelelive.luna.extra.STATUS", status.name() );
			intent.putExtra( "clar.manelelive.luna.extra.FILE", key );

			broadcastManager.sendBroadcast( intent );

			if ( listener != null ) {
				// The optional listener is called after the broadcast.
				listener.onStatusChanged( key, status );
			}
		}
	};
}
