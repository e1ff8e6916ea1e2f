/*
 * Background service for one playlist: LOAD reads it from a file with Playlist.PlaylistLoader,
 * EXPAND rebuilds the current playlist with tracks from string-array resources through
 * Playlist.PlaylistBuilder, and SAVE writes it to a file. The result is kept in a static field for
 * the whole process and announced by a broadcast that carries the filename, the playlist id or the
 * status name. The running job's loader and builder are kept in fields so that CANCEL, caught on
 * the main thread, and onDestroy can mark them cancelled. The job checks this after its work and
 * reports a cancelled status instead of its result.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step's status
 * is written to shared preferences so other components can read it through getStatus.
 */
public class Audio277424_PlaylistManager extends IntentService {
	/**
	 * setStatus stores the status name under this file and key, and getStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.action.LOAD";
	/**
	 * EXTRA_LOAD_FILENAME, EXTRA_SAVE_FILENAME and BC_EXTRA_FILENAME hold the same key string, so
	 * one filename extra serves load, expand-then-save and broadcasts.
	 */
	static final String EXTRA_LOAD_FILENAME = "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age for LOAD; zero or less turns the staleness check off.
	 */
	private static final String EXTRA_LOAD_MAX_AGE_MILLISECS = "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.action.EXPAND";
	/**
	 * The four string-array resource ids that EXPAND reads and passes to addTracks.
	 */
	private static final String EXTRA_EXPAND_FILES_RES_ID = "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_EXPAND_TITLES_RES_ID = "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When true, EXPAND also saves the expanded playlist to the file named by the shared filename
	 * extra.
	 */
	private static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.action.SAVE";
	private static final String EXTRA_SAVE_FILENAME = "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILENAME";
	private static final String ACTION_CANCEL = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.action.CANCEL";
	/**
	 * All broadcasts use the default category. LOADED and SAVED carry the filename, EXPANDED the
	 * playlist id, NOT_LOADED the status and filename, and ERROR the status plus whichever of
	 * filename and id is known.
	 */
	private static final String BC_PLAYLIST_LOADED = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BC_PLAYLIST_NOT_LOADED = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BC_EXTRA_STATUS = "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.STATUS";
	static final String BC_EXTRA_FILENAME = "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILENAME";
	private static final String BC_PLAYLIST_EXPANDED = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BC_PLAYLIST_SAVED = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BC_ERROR = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.ERROR";
	static final String BC_EXTRA_PLAYLIST_ID = "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Static, so the playlist outlives this service instance and is shared with the rest of the
	 * process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status;
	/**
	 * Never reset in this class, so once set it marks every later LOAD or EXPAND this instance
	 * handles as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio277424_PlaylistManager() {
		// The name labels the worker thread. Status starts UNKNOWN here but reaches preferences
		// only at the first setStatus.
		super("Audio277424_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * LOAD and EXPAND set the current playlist from the worker thread; EXPAND and SAVE start from
	 * whatever it holds.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
    public void onDestroy() {
		// A save in progress is not cancelled on destroy; only loads and expansions are.
		if (status != PlaylistStatus.SAVING) {
			// A loader that is still loading, or still saving under a status that has since moved
			// on, is marked cancelled by writing its state directly.
			if ((playlistLoader != null) && (playlistLoader.isLoading()
					|| playlistLoader.isSaving())) {
				playlistLoader.state =
					Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			// Only a pending or running expansion is cancelled, so a finished one keeps its
			// result.
			if (playlistExpander.isPending() ||
					playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
        super.onDestroy();
    }

	@Override
    public int onStartCommand(final Intent intent,
			int flags, int startId) {
        // Cancel is intercepted here on the main thread because the worker queue would reach it
        // only after the current job. The intent still goes to super, and onHandleIntent ignores
        // it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
			// Marking both workers lets the running job notice: LOAD checks isCancelled after
			// opening, EXPAND after building.
			if (playlistLoader != null) {
				playlistLoader.state =
					Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
        	// stopSelf asks the service to stop, which later leads to onDestroy.
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
				// Default maximum age is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result, so a playlist loaded before a cancel is
					// discarded.
					if (cancelled ||
							(playlistLoader != null) && playlistLoader.isCancelled() ||
							(playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BC_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so a receiver
							// calling getCurrentPlaylist sees it.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(BC_EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra carries whatever loadPlaylist last set, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent =
							new Intent();
						broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(BC_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(BC_EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when the filename is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist srcPlaylist =
					currentPlaylist;
				Playlist expandedPlaylist = null;
				// With no current playlist the request ends in ERROR_EXPANDING and an error
				// broadcast with neither filename nor id.
				if (srcPlaylist != null) {
					final String playlistId = srcPlaylist.id;
					// A missing resource id stays 0, and getStringArray(0) throws
					// Resources.NotFoundException out of this handler.
					final int filesResId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
					// Same key as EXTRA_LOAD_FILENAME, read here as the file to save to.
					final String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false);
					// A cancel received before this point stops the job before any resource is
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						expandedPlaylist = null;
						return;
					} else {
						expandedPlaylist = null;
						if (srcPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder is stored in the field before addTracks runs, so
								// CANCEL and onDestroy can cancel it mid-build.
								playlistExpander = new Playlist.PlaylistBuilder(
									srcPlaylist.id, srcPlaylist.name);
								if (playlistExpander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									Playlist.PlaylistBuilder builder = playlistExpander;
									// Only the id, the name and these four details come from the
									// source. Its tracks are not handed to the builder, so the
									// result holds only the tracks from the arrays.
									builder.description = srcPlaylist.description;
									builder.album = srcPlaylist.album;
									builder.artist = srcPlaylist.artist;
									builder.artwork = srcPlaylist.artwork;
									expandedPlaylist = builder.addTracks
										(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel from ACTION_CANCEL or onDestroy overrides a playlist that has
					// already been built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as current, under the same
							// id, before the broadcast goes out.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(BC_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving starts only after the expanded playlist is published. Status then
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Status is set here and again inside savePlaylist; a null current playlist or a
				// missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist srcPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
				savePlaylist(srcPlaylist, filename);
			}
			// ACTION_CANCEL is handled in onStartCommand
		}
	}

	/**
	 * Returns the playlist only when the file opens, neither fails nor is cancelled, and is fresh
	 * enough; otherwise it returns null and leaves the reason in status. A cancelled open sets no
	 * status, so LOADING stays until onHandleIntent records CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before open, so a cancel from the main thread can reach it during
		// the read.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before open, so the time spent opening does not add to the age.
				long timeNow = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() &&
						!playlistLoader.hasFailed()) {
					// Example: a file written 30 hours ago gives an age of 108000000 ms, which
					// exceeds the 24-hour default, so the result is STALE. A negative age, meaning
					// a modification time in the future, also counts as stale.
					long age = timeNow - playlistLoader.lastModified;
					// Example: with maxAgeMillis 0 the age is ignored and the playlist is always
					// read.
					if (maxAgeMillis > 0) {
						// Example: a file modified one hour ago has an age of 3600000 ms, within
						// the default 86400000, so it is read and marked FRESH.
						if ((age < 0L) || (age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistLoader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Used by SAVE and by EXPAND with saving. On success it broadcasts PLAYLIST_SAVED with the
	 * filename; on any failure it broadcasts ERROR with the filename if known.
	 */
	private void savePlaylist(final Playlist srcPlaylist, final String filename) {
		if ((srcPlaylist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any earlier loader, so a later cancel or destroy refers to this save.
			playlistLoader = new Playlist.PlaylistLoader(srcPlaylist);
			if (playlistLoader == null) {
				return;
			}
			try {
				// This method does not check for cancellation after save returns; only an
				// IOException leads to ERROR_SAVING.
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BC_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(BC_EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached when the playlist or filename is invalid or when saving throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so getStatus in other components sees the new value as soon
		// as this returns. Blocking is acceptable on the worker thread.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if nothing is stored. valueOf throws IllegalArgumentException for a stored
	 * name that is no longer a PlaylistStatus constant, so renaming constants breaks previously
	 * saved values.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// The stored value outlives the process, so a job ended by process death leaves its
		// in-progress status until the next setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the stored status rather than a service instance, so any component can
	 * call them.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Callers set the status first, since the extra takes the field's current value.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BC_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always sent. Filename and playlist id are added only when non-null.
		intent.putExtra(BC_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(BC_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(BC_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

}
