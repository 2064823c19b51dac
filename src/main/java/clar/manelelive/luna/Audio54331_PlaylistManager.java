/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, with the action picked by names built from
 * getPrefix(). Every step goes through setStatus, which keeps the status in a field and in shared
 * preferences so the static readStatus helpers can query it from any context. Results leave as
 * local broadcasts and AudioService callbacks. The static currentPlaylist carries a loaded or
 * expanded playlist into later EXPAND and SAVE requests. CANCEL is caught in onStartCommand on the
 * main thread, which flags the running loader and expander through volatile fields.
 */
package clar.manelelive.luna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import clar.manelelive.luna.Playlist.PlaylistExpander;
import clar.manelelive.luna.Playlist.PlaylistLoader;
import clar.manelelive.luna.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio54331_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance: set after a successful load or expansion
	 * or through setCurrentPlaylist, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns the loader and expander while onStartCommand and
	 * onDestroy, on the main thread, read them to cancel work.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Mirrors the last value written by setStatus; broadcastError reads it for the STATUS extra,
	 * so setStatus must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;

	public Audio54331_PlaylistManager() {
		super("Audio54331_PlaylistManager");
	}

	/**
	 * MAX_AGE_MILLISECS of 0 is treated by loadFromFile as no age limit, so any readable saved
	 * playlist is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent loadIntent = new Intent(
			  getPrefix() + "action.LOAD", null, context, Audio54331_PlaylistManager.class
		);
		loadIntent.putExtra("clar.manelelive.luna.PlaylistManager.extra.FILENAME", fileName);
		loadIntent.putExtra("clar.manelelive.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Reads the file, then accepts it only if young enough: with maxAge 86400000 and a file
	 * written two hours earlier, age is 7200000 and the playlist is built and marked FRESH; a file
	 * three days old, or one stamped in the future so the age is negative, is marked STALE and
	 * null is returned.
	 */
	private Playlist loadFromFile(final String fileName, final long maxAgeMilliseconds) {
		this.loader = new PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// Taken before the read, so the time spent reading is not counted toward the age.
				final long now = System.currentTimeMillis();
				this.loader.read(this, fileName);
				// Cancelled or failed reads return null without a new status, leaving LOADING in
				// place for onHandleIntent to report.
				if (this.loader.isCancelled()) {
					return null;
				}
				if (this.loader.state == LoadState.FAILED) {
					return null;
				}
				final long playlistAge = now - this.loader.timestamp;
				if (maxAgeMilliseconds <= 0L || playlistAge >= 0L && playlistAge <= maxAgeMilliseconds) {
					playlist = new Playlist(this.loader, this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				} else {
					this.setStatus(PlaylistStatus.STALE);
				}
			} catch (final FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * With no stored value it answers UNKNOWN; a stored string must match a PlaylistStatus
	 * constant name for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The preferences name is the prefix without its trailing dot, and must stay identical to
		// the one used in setStatus.
		final SharedPreferences playlistPrefs = ctx.getSharedPreferences(
			  getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE
		);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(
				  playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}
		return playlistStatus;
	}

	/**
	 * The trailing dot lets action and broadcast names be built by appending, such as action.LOAD
	 * or broadcast.ERROR.
	 */
	public static String getPrefix() {
		return "clar.manelelive.luna.Audio54331.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio54331_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader into the app's private file storage; a null
	 * playlist, a null or empty name, or any IOException ends in ERROR_SAVING and an error
	 * broadcast, while success sets SAVED and broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// While the status is SAVING, onDestroy leaves this loader's state alone, so a save in
			// progress is not marked cancelled.
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				DataOutputStream dataOutputStream = null;
				this.loader.state = LoadState.RUNNING;
				try {
					dataOutputStream = new DataOutputStream(
						  new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE))
					);
					this.loader.write(dataOutputStream);
					this.loader.state = LoadState.FINISHED;
				} catch (final IOException ex) {
					this.loader.state = LoadState.FAILED;
					// Rethrown so the outer catch skips the SAVED status and the success
					// broadcast.
					throw ex;
				} finally {
					if (dataOutputStream != null) {
						try {
							// Flush before close so buffered bytes reach the file. A failure here
							// also ends in ERROR_SAVING, and the file is closed all the same.
							dataOutputStream.flush();
						} catch (final IOException ex) {
							throw ex;
						} finally {
							dataOutputStream.close();
						}
					}
				}

				this.setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(this.getPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("clar.manelelive.luna.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here keeps the shared error path below for failures only.
				return;
			} catch (final IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences playlistPrefs = this.getSharedPreferences(
			  getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE
		);
		if (playlistPrefs != null) {
			final SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(this.getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("clar.manelelive.luna.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("clar.manelelive.luna.PlaylistManager.extra.FILENAME", fileName);
		}
		if (id != null) {
			broadcastIntent.putExtra("clar.manelelive.luna.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio54331_PlaylistManager.currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so callers can use them
	 * without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return Audio54331_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = Audio54331_PlaylistManager.readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = Audio54331_PlaylistManager.readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every branch of onHandleIntent may
		// broadcast.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks a pending or running load as CANCELLED when the service is destroyed; skipped
		// while saving, since savePlaylist drives this same loader's state.
		if (
			  this.status != PlaylistStatus.SAVING &&
					this.loader != null &&
					(this.loader.state == LoadState.PENDING || this.loader.state == LoadState.RUNNING)
			  ) {
			this.loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (
			  this.expander != null &&
					(this.expander.expandState == PlaylistExpander.ExpandState.PENDING || this.expander.expandState == PlaylistExpander.ExpandState.RUNNING)
			  ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(
					  "clar.manelelive.luna.PlaylistManager.extra.FILENAME"
				);
				// An absent extra defaults to 1000 * 60 * 60 * 24 = 86400000 ms, one day;
				// createLoadIntent always sends 0 instead.
				final long maxAgeMilliseconds = intent.getLongExtra(
					  "clar.manelelive.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24
				);
				if (fileName == null || "".equals(fileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = this.loadFromFile(fileName, maxAgeMilliseconds);
				// Checked after loading because CANCEL can arrive on the main thread at any point
				// during the read; a cancel overrides even a successful result.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(this.getPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio54331_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("clar.manelelive.luna.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("clar.manelelive.luna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The STATUS extra tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
					// still LOADING when loadFromFile returned null without setting one.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(this.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("clar.manelelive.luna.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("clar.manelelive.luna.PlaylistManager.extra.FILENAME", fileName);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				// EXPAND builds a fuller playlist from the current one plus four parallel string
				// arrays from resources.
				this.setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = Audio54331_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String id = playlist.id;

					// Each id must name a string-array resource; 0 is used when the extra is
					// missing.
					final int stationFilesResId = intent.getIntExtra(
						  "clar.manelelive.luna.PlaylistManager.extra.FILES_RES_ID", 0
					);
					final int stationTitlesResId = intent.getIntExtra(
						  "clar.manelelive.luna.PlaylistManager.extra.TITLES_RES_ID", 0
					);
					final int stationDescriptionsResId = intent.getIntExtra(
						  "clar.manelelive.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
					);
					final int stationTrackTypesResId = intent.getIntExtra(
						  "clar.manelelive.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
					);

					final String fileName = intent.getStringExtra(
						  "clar.manelelive.luna.PlaylistManager.extra.FILENAME"
					);
					// An empty name turns saving off; a null name passes this test and then makes
					// savePlaylist report ERROR_SAVING.
					final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(
						  "clar.manelelive.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
					);

					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							this.expander = new PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								final String[] tracksFileNames = res.getStringArray(
									  stationFilesResId
								);
								final String[] tracksTitles = res.getStringArray(
									  stationTitlesResId
								);
								final String[] tracksDescriptions = res.getStringArray(
									  stationDescriptionsResId
								);
								final String[] tracksTypes = res.getStringArray(
									  stationTrackTypesResId
								);

								// Copying the playback fields keeps the expanded playlist at the
								// same track, position and modes.
								this.expander.currentTrack = playlist.currentTrack;
								this.expander.playlistMode = playlist.playlistMode;
								this.expander.currentPosition = playlist.currentPosition;
								this.expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = this.expander
									  .addTracks(
											tracksFileNames, tracksTitles, tracksDescriptions, tracksTypes
									  )
									  .build();
							}
						}
					}

					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
						return;
					}
					// On success the expanded playlist replaces currentPlaylist before the
					// optional save, which writes the expanded one.
					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(this.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio54331_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("clar.manelelive.luna.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfter) {
							this.savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				} else {
					// No current playlist means nothing to expand and no id to report.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(
					  "clar.manelelive.luna.PlaylistManager.extra.FILENAME"
				);
				// Writes whatever currentPlaylist holds; savePlaylist turns a null playlist into
				// ERROR_SAVING.
				this.savePlaylist(Audio54331_PlaylistManager.currentPlaylist, fileName);
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
		// effect while the worker is still busy with an earlier request; super still queues the
		// CANCEL intent, which onHandleIntent ignores.
		if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
