/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome by broadcast. onHandleIntent dispatches by action: a load reads a cache
 * file through Playlist.PlaylistLoader and checks its age, an expand rebuilds the static cached
 * playlist from four string-array resources through Playlist.PlaylistBuilder and can save the
 * result, and a save writes the cached playlist out. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, which the static helpers read back. A cancel
 * request is caught in onStartCommand on the main thread, where it flags cancellation and marks
 * the current loader and builder.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio277427_PlaylistManager extends IntentService {
    /**
     * Request actions, matched against the intent action in onStartCommand and onHandleIntent; an
     * intent with any other action is ignored.
     */
    private static final String ACTION_LOAD =
            "com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE =
            "com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.action.SAVE";

    /**
     * Result actions, each sent with CATEGORY_DEFAULT; loaded and expanded results carry no
     * playlist, so receivers read it through getCachedPlaylist.
     */
    public static final String BCAST_PLAYLIST_LOADED =
            "com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED =
            "com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_SAVED =
            "com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCAST_PLAYLIST_EXPANDED =
            "com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_ERROR =
            "com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Replaced on each load and each save, and read from the main thread in onStartCommand and
     * onDestroy, so it is volatile like the builder and the flag below.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so any later load or expand handled by this same instance is reported
     * as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all requests and readable from outside the service; it is written by successful
     * load and expand broadcasts and by setCachedPlaylist, and it is the input to every expand and
     * save.
     */
    private static Playlist cachedPlaylist;

    private static final String PREFS_NAME = "com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * The in-memory copy of the stored status; the not-loaded and error broadcasts put its name
     * into EXTRA_STATUS, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio277427_PlaylistManager() {
        super("Audio277427_PlaylistManager");
    }

    static void setCachedPlaylist(Playlist list) {
        cachedPlaylist = list;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is recorded as in progress the loader is left alone, so a stopping service
        // does not cancel a save, though a running builder is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                // Cancel any loading or saving
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            // Cancel any expanding
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel can
            // reach a load or expand that is already busy on the worker thread; the intent still
            // reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename gives ERROR_LOADING; broadcastError leaves out a
                // null filename but passes an empty one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because the main thread may have cancelled the loader
                // meanwhile; a builder left from an earlier expand in this instance also counts.
                if (cancelled || ((loader != null) && loader.isCancelled()) || 
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers STALE, NOT_FOUND and ERROR_LOADING, and the status set in
                // loadPlaylist travels with the broadcast; on success the status is already FRESH.
                if (playlist == null) {
                    // Load failed.
                    broadcastNotLoaded(filename);
                } else {
                    broadcastLoaded(playlist, filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expand works only on the static cached playlist, so an earlier load or
                // setCachedPlaylist must have filled it; otherwise the else branch below reports
                // ERROR_EXPANDING with neither filename nor id.
                Playlist inputPlaylist = this.cachedPlaylist;
                if (inputPlaylist != null) {
                    String id = inputPlaylist.id;
                    // Missing ids default to 0, which names no resource, and getStringArray throws
                    // Resources.NotFoundException for it, so callers must supply all four.
                    int resourceIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resourceIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resourceIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resourceIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // A null filename passes this test, so with the flag set savePlaylist still
                    // runs and then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfter = true;
                    }
                    Playlist outputPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        outputPlaylist = null;
                        return;
                    } else {
                        outputPlaylist = expandPlaylist(inputPlaylist, resourceIdFiles, 
                                resourceIdTitles, resourceIdDescriptions, resourceIdTrackTypes);
                    }
                    // A cancelled builder outweighs any result it returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(outputPlaylist);
                        // The save runs after EXPANDED has been broadcast, so the status moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(outputPlaylist, filename);
                        }
                    } else {
                        // Expand failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null cached playlist or filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(cachedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // NOP
            }
        }
    }

    /**
     * Loads a playlist from a cache file. A cached file older than maxAge is
     * marked stale and no playlist is returned for it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Record the time
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                boolean loadFailed = loader.isCancelled() || loader.hasFailed();
                if (!loadFailed) {
                    // Check age
                    long delta = currentTime - loader.lastModified;
                    // With one day, 86,400,000 ms, a file modified two days earlier gives a delta
                    // of 172,800,000, above the limit, so the status is STALE and null is
                    // returned; a negative delta, from a modification time ahead of the clock, is
                    // stale too.
                    if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Builds an expanded playlist from the given string-array resources.
     */
    private Playlist expandPlaylist(Playlist input, int resourceIdFiles, 
            int resourceIdTitles, int resourceIdDescriptions, int resourceIdTrackTypes) {
        Playlist playlist = null;
        Resources res = getResources();
        if (res != null) {
            // Stored in the field so that onStartCommand and onDestroy can cancel this builder
            // while it runs; it gets the input's id and name, and the other metadata is copied
            // below.
            expander = new Playlist.PlaylistBuilder(input.id, input.name);
            if (expander != null) {
                String[] files = res.getStringArray(resourceIdFiles);
                String[] titles = res.getStringArray(resourceIdTitles);
                String[] descriptions = res.getStringArray(resourceIdDescriptions);
                String[] trackTypes = res.getStringArray(resourceIdTrackTypes);

                expander.description = input.description;
                expander.album = input.album;
                expander.artist = input.artist;
                expander.artwork = input.artwork;

                // The four arrays go to the builder together; the built playlist keeps the input's
                // id, which the caller uses for later broadcasts.
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist to a cached file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Anything missing is reported as ERROR_SAVING before a loader is made.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The field is replaced by a loader that wraps the playlist, so a cancel in onStartCommand
        // marks this save's loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The field is set first because the broadcasts read it; commit() writes synchronously, so the
     * stored status is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Gives UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException for a
     * stored name that is not a constant of the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These read the last stored status, which stays in preferences after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return ((stat == PlaylistStatus.LOADING) || 
                (stat == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return ((stat == PlaylistStatus.SAVING) || 
                (stat == PlaylistStatus.EXPANDING));
    }
    
    /**
     * The playlist goes into the static cache before sending, so a receiver can fetch it at once;
     * the intent carries only the filename.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            this.cachedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Receivers learn the cause only from the status name, such as STALE or NOT_FOUND.
     */
    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        if (filename != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Like the loaded broadcast, it caches the playlist first and sends just its id.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            this.cachedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The status name is always sent; callers pass at most one of filename and playlist id, and a
     * null one is left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
