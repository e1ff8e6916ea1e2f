/*
 * Shows a playlist of audio tracks and drives a bound playback service and a bound cache service
 * from it. onCreate either builds the playlist at once from resource arrays or asks the playlist
 * manager service to load it, and to expand it when loading fails. The manager's answers come back
 * as local broadcasts to PlaylistManagerReceiver, which installs the playlist, syncs it with the
 * playback service and refreshes the RecyclerView. onStart binds both services and registers four
 * receivers, and onStop undoes all of it. Controls and menus send intents to the playback service,
 * whose broadcasts then update the seek bar, title and buttons. Shuffle and repeat modes live in
 * one shared preferences file that every mode getter and setter reads and writes.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio277424 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance shares one lookup; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

    /**
     * The list of tracks; its adapter is created once by refreshPlaylistView and later only gets a
     * new playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * The playlist the list shows. It is replaced when the manager broadcasts a loaded or expanded
	 * playlist, and when onServiceConnected finds the service already holding a playlist from the
	 * same source. In that case both sides share one instance.
	 */
	private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * When true, the first track is played as soon as both a playlist and the service are present,
     * and the flag is then cleared. onCreate resets it to false.
     */
    private boolean pendingResume;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindingStarted is set as soon as
     * bindService is called, so a second onStart before the connection arrives does not bind
     * again. onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindingStarted;
    private boolean cacheServiceBound;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The track-info fields hold what the info dialog shows. They are saved in onSaveInstanceState
     * and restored in onCreate, so a rotation redraws the same dialog. An empty or null optional
     * field hides its whole section in onPrepareDialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog's task runs
     * and is saved as a parcelable, so after recreation onCreate knows a fetch was cut off.
     */
    AudioItem pendingTrackItem;
	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no-track text when deciding whether to blank the title.
	 */
	private String statusText;

    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is read from the dialog in onSaveInstanceState and
     * reapplied in onPrepareDialog, and a new info load resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The stream URL last reported as malformed or unreadable. isNewStatus compares against it, so
     * that URL is not queried again and gets the plain item info instead. It is also written to
     * the saved state.
     */
    volatile String lastStatusHtml;
    /**
     * True when the track arrays describe a playlist that the manager must expand. Only then are
     * loading, saving on stop and the refresh action used.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    private boolean retainingInstance;
    /**
     * Set when startRefreshing runs before the refresh menu item exists. onCreateOptionsMenu then
     * starts the spinner, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the row index of a sound request.
     * They are held across the rationale dialog, the system permission prompt and the
     * write-settings screen, and -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheStore cacheBinding;
    /**
     * One Toast is reused, so a new message replaces the text of the one already showing instead
     * of queuing behind it.
     */
    private Toast toast = null;
	/**
	 * Both colors are overwritten by applyToolbarColors from the toolbar theme or from the palette
	 * text color. The indicators use active for "on" and inactive for "off".
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
    /**
     * These flags gate the context-menu entries and their handlers; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconShown = true;
    /**
     * Toggled on each tick of the blink runnable to alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the thread that constructs the activity, so runnables posted from task
     * callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared lookup with the "material" key to decide whether the parent
        // screen can be navigated to.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio277424_activity_title);
    }

    @Override
    protected void setContentView() {
        // Inflates the layout that holds the recycler, the music-controls stub, the seek bar and
        // the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls stub is inflated before any button lookup, the list is set
     * up before a playlist can be shown, and saved state is restored before deciding whether to
     * load, expand or build the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio277424_activity_title);

        // With NO_ID as the inflated id, the inflated view keeps the id from its own layout
        // instead of taking the stub's id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The fields are null on a fresh create. The lazy check matches updatePlayPauseButtons,
        // which looks the buttons up the same way when they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip a layout pass when the adapter only changes item
        // contents.
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
  
		// -1 marks "not yet resolved". The resolved id is used later to put the app name into
		// share text.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}

		// Becomes true when the activity was recreated in the middle of a track-info fetch. Like
		// an open info dialog, it makes the playlist load ask for a maximum age of 0.
		boolean pendingTrackInfo = false;
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState; a missing key yields
			// false, null or the given default of 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			 lastStatusHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				pendingTrackInfo = true;
			}

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the title text back in the controls at once, before the service reconnects and
			// reports it again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		pendingResume = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so this branch decides the source only when it is idle.
		if (!Audio277424_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio277424_track_types, R.array.Audio277424_track_files);
		    if (playlistExpandable) {
   			    needRefreshAction = true;
				// A saved playlist up to one day old is acceptable. While track info is showing or
				// pending, the load asks for a maximum age of 0 instead.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || pendingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
				
			} else {
				// A plain playlist is built synchronously from the resource arrays. Assets sit
				// under the given folder, and the modes come from the stored preferences so the
				// list matches what the indicators show.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio277424/playlist_762079_574534_277424";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio277424_track_files,
						R.array.Audio277424_track_titles, R.array.Audio277424_track_descriptions,
						R.array.Audio277424_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.playlistMode = getPlaylistMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes these flags; after recreation the values restored
			// above stand.
			if (savedInstanceState == null) {
			    playlistExpandable = Playlist.isExpandable(this, R.array.Audio277424_track_types, R.array.Audio277424_track_files);
		        needRefreshAction = playlistExpandable;
			}
			// If an expansion is already running, the refresh spinner is shown. When the menu does
			// not exist yet this only sets startProgressWhenReady.
			if (Audio277424_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        ContentAds.attach(this, adContainer);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Color.WHITE means "take the colors from the toolbar theme" in applyToolbarColors.
		applyToolbarColors(Color.WHITE);

    }

    /**
     * Color.WHITE is treated as "no color given", and the text color then comes from the toolbar
     * theme; any other value is used as is. The inactive color is derived from the active one
     * through the theme, and with no toolbar theme it equals the active color. Transport buttons,
     * title and times get the active color, while the shuffle and repeat indicators start with the
     * inactive one. For example, a palette text color passed from onToolbarSwatchReady is used
     * directly, so active and inactive differ only if the theme supplies the inactive color.
     */
    private void applyToolbarColors(int toolbarTextColor) {
	
		if (toolbarTextColor == Color.WHITE) {
			int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
	    	if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarThemeId));
	    	}
		} else {
	    	activeColor = toolbarTextColor;
		}
		inactiveColor = activeColor;
    	int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
    	if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, toolbarThemeId), activeColor);
    	}
      
		// Views are found again here instead of using the fields, because this also runs from
		// onToolbarSwatchReady and the fields may not be set yet.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
    		playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
    		pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
    		trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
    		timeCurrent.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
    		prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
    		nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Both indicators start inactive. updateShuffleIndicator and updateRepeatIndicator recolor
		// them when a mode is on.
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
    		shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
    		repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
    		timeTotal.setTextColor(activeColor);
		}

    }  // end applyToolbarColors(int)

	/**
	 * Background color from the toolbar palette; it is stored only when it is not white.
	 */
	private int toolbarBackgroundColor;
	
	/**
	 * A white background is ignored, so the controls keep the layout's own background, but the
	 * text color is applied in every case. applyToolbarColors then reads the theme again only when
	 * that text color is also white.
	 */
	@Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != Color.WHITE) {
			toolbarBackgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyToolbarColors(textColor);
		
    }  // end onToolbarSwatchReady(int, int)

	private static String getEventName() {
		// Lower-cases the activity type and appends "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Every bind and receiver registration here is undone in onStop, so each visible period holds
     * exactly one set. The guards keep a second onStart from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindingStarted) {
			serviceBindingStarted = true;
			// The same service is also started with startService on play, so binding here only
			// attaches to it. BIND_AUTO_CREATE creates it if nothing is running.
			bindService(new Intent("com.nortetec.Sholawat.Nissa.Sabyan.audio.action.START", null, this, AudioService.class)
					.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.PLAYER_TYPE", 0), 
				playbackConnection, Context.BIND_AUTO_CREATE);
		}

        if (!cacheServiceBound) {
            bindService(new Intent("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop sets them back to null, so each start
        // registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.STATE_CHANGED");
            filter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.POSITION_CHANGED");
            filter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.TRACK_CHANGED");
            filter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerLocalReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerLocalReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // All five playlist manager outcomes go to one receiver, which tells them apart by
            // action.
            IntentFilter filter = new IntentFilter("com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerLocalReceiver(playlistReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // Downloaded and already-cached results both go to AudioCacheServiceReceiver, which
            // only acts when the AUTOPLAY extra is set.
            IntentFilter filter = new IntentFilter("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerLocalReceiver(audioCacheServiceReceiver, filter);
        }

		// On a first start audioService is still null, so this only disables the seek bar;
		// onServiceConnected calls it again once the service arrives.
		updateSeekBar();

    }  // end onStart

    /**
     * Runs only when coming back from the stopped state, and only for an expandable playlist. The
     * manager's status decides the step: EXPANDED starts a new expansion, SAVED loads the saved
     * copy with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

		if (playlistExpandable) {
			ContentAds.refresh();

			PlaylistStatus status = Audio277424_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
			    loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}

		}

    }  // end onRestart

    @Override
    protected void onResume() {
        super.onResume();
    }  // end onResume

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }  // end onBackPressed

    @Override
    protected void onPause() {
        // The list position is saved on every pause, so refreshPlaylistView can scroll back to it
        // when the playlist is shown again.
        super.onPause();

		saveListState();

		retainingInstance = false;

    }  // end onPause

    @Override
    protected void onUserLeaveHint() {
	}  // end onUserLeaveHint

    /**
     * The expandable playlist is saved unless the manager is already saving or expanding. Then the
     * cache sync is cancelled, both services are unbound and all receivers are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio277424_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task dereferences the cache service, so it is cancelled before the services are
        // unbound.
        if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // A null titleView makes the next updateSeekBar take the title from the service again. A
        // null seekBar makes resetSeekBar look the view up again.
        titleView = null;
        seekBar = null;
    
		// Removes the spinner view from the refresh item and clears startProgressWhenReady, so a
		// stopped screen does not restart it later.
		stopRefreshing();

    }  // end onStop

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the task keeps its late result from posting dialog work for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
	}  // end onDestroy

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Records that the instance is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();

    }  // end onRetainCustomNonConfigurationInstance

    /**
     * Written keys mirror the reads in onCreate. The info dialog's scroll position is captured
     * only while that dialog is showing and its view exists, otherwise the last stored offset is
     * kept in the field but not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

    }  // end onSaveInstanceState(Bundle)

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }  // end onRestoreInstanceState(Bundle)

    /**
     * Gives the manager a playlist template carrying the asset folder, the stored modes and this
     * class's name through a static setter, which must happen before startService. The intent then
     * passes the resource ids of the track arrays and the JSON file name, and asks for saving
     * after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs
     * until then.
     */
    private void expandPlaylist() {

		Intent expandPlaylistIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio277424_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio277424/playlist_762079_574534_277424";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio277424_PlaylistManager.setCurrentPlaylist(builder.build());
			
        expandPlaylistIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277424_track_files);
        expandPlaylistIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277424_track_titles);
        expandPlaylistIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277424_track_descriptions);
        expandPlaylistIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277424_track_types);
		expandPlaylistIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILENAME", "Audio277424_playlist.json");
		expandPlaylistIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        startRefreshing();

    }  // end expandPlaylist()

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the row saved by saveListState, with 0 as the default, and handles a pending autoplay.
     */
    private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277424));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is private to this activity. It is a different store from the named
			// file that holds the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
    				layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending autoplay starts the first track only when the service is stopped, or is
			// paused on a playlist from another source. A pause on this same playlist is left
			// alone so it can be resumed.
			if (pendingResume && playlist != null && audioService != null) {
				boolean sameSource = playlist.hasSameSource(audioService.getPlaylist());
				if ((audioService.isStopped() || (audioService.isPaused() && !sameSource))) {
					playTrackAt(0);
				}
				pendingResume = false;
			}
		}
	}  // end refreshPlaylistView()

	/**
	 * Marks the row as current first, so the list shows it even if nothing can be played. Playback
	 * starts only when the adapter returns an item and the service is bound. The service then gets
	 * this playlist, a zero resume position and a play intent with the index. The startService
	 * call keeps playback alive beyond the binding.
	 */
	private void playTrackAt(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setRestoring(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.TRACK_INDEX", itemIndex);
			startService(playIntent);
			// A null titleView makes updateSeekBar set the title from the service's new
			// now-playing text.
			titleView = null;
			// If the binding was lost, the play intent itself is used to bind again, and
			// onServiceConnected then refreshes the seek bar. Otherwise the seek bar is refreshed
			// here.
			if (!serviceBound) {
				serviceBindingStarted = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}  // end playTrackAt(int)

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes, such as a click on a row without a position, are ignored.
		if (index >= 0) {
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();

		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores its enum
	 * name under REPEAT_MODE. getRepeatMode reads that name back, which is how the menu checks and
	 * the repeat button learn the current mode. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.nortetec.Sholawat.Nissa.Sabyan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
		
	}  // end setRepeatMode(Playlist.RepeatMode, String)

	/**
	 * The local playlist is reshuffled when shuffle is chosen. The service's playlist is shuffled
	 * too only when it is a different instance, since when onServiceConnected made them the same
	 * object a second shuffle would reorder it twice. The mode name is stored under PLAYLIST_MODE
	 * for getPlaylistMode.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				boolean differentPlaylists = (playlist != null) ? !servicePlaylist.isSameInstance(playlist) : true;
				if (differentPlaylists) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.nortetec.Sholawat.Nissa.Sabyan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
		
	}  // end setPlaylistMode(Playlist.PlaylistMode, String)

	/**
	 * The stored preference wins and defaults to OFF when nothing is stored. Enum valueOf returns
	 * a constant or throws, so the fallbacks to the playlist, the service and OFF apply only when
	 * the preferences object itself is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.nortetec.Sholawat.Nissa.Sabyan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode: the stored PLAYLIST_MODE name wins and defaults to SEQUENTIAL,
	 * and the fallbacks apply only when there is no preferences object.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.nortetec.Sholawat.Nissa.Sabyan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first completely visible row. NO_POSITION, which occurs for an empty list or when
	 * no row is fully visible, is stored as 0. The playlist's player state and current index are
	 * saved alongside it in the same commit.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
			
		}
	}  // end saveListState()

    /**
     * The share item is pinned to the toolbar with its icon, or removed when the icon is not
     * wanted. The refresh item is kept only when needRefreshAction is set, and a refresh that
     * started before the menu existed gets its spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconShown) {
    		MenuItem shareMenuItem = menu.findItem(R.id.share);
    		if (shareMenuItem != null) {
    			shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		    if (shareMenuItem != null) {
        			shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         	        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
    		    }
    		}
        } else {
			menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);            
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }  // end onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the radio checks follow the stored modes even after
        // the toolbar buttons changed them.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem((getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId;
				// The switch maps each repeat mode to its radio item, and any other value falls
				// back to the "off" item.
				switch (mode) {
					case OFF: 
              			menuId = R.id.repeat_mode_off;
	   					break;
					case ONE_TRACK: 
               			menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS: 
            			menuId = R.id.repeat_mode_all;
						break;
					default: 
             			menuId = R.id.repeat_mode_off;
					 	break;
				}
                MenuItem repeatItem = repeatMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }  // end onPrepareOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            // The repeat items count as handled only when a playlist exists; otherwise the
            // selection falls through to the superclass.
            case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
                break;
            case R.id.repeat_mode_single:
				if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
                break;
            case R.id.repeat_mode_all:
				if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
       			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
                break;
			// The scroll position is saved before expanding, because the new playlist is shown
			// through refreshPlaylistView, which scrolls back to it.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
    
				getEventName();
				getActivityTitleForAnalytics();

				itemHandled = true;
				break;
			case R.id.stop:
            	// Stop goes to the service as an intent, so it also reaches playback started by a
            	// different screen.
            	if (audioService != null) {
               		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				itemHandled = true;
				break;
			// With a track in the service, the share text is the now-playing text (unless it is
			// the no-track text) followed by the item's URL when the item is a URL. Example:
			// now-playing "Song" and URL "u" give the listening-to text for "Song", a space and
			// "u". Without a track, the playlist's current item is used. An empty result becomes
			// the listening-to text with the app name.
			case R.id.share:
				String stringToShare = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						stringToShare = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (stringToShare.length() > 0) {
							stringToShare += " ";
						}
						stringToShare += currentItem.filename;
					}
				} else {
					// -1 means the playlist has no current item, which leaves the share text empty
					// here.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						stringToShare = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				String stringForIntent = stringToShare;
				if (stringToShare.length() == 0) {
					stringForIntent = getString(R.string.listening_to, 
						AppInfo.getName(this, appNameResId));
				} 

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(Intent.EXTRA_TEXT, stringForIntent);
				startActivity(shareIntent);
				itemHandled = true;
				break;
        }
        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }  // end onOptionsItemSelected

    /**
     * True only when the bound service plays a playlist from the same source as this one. The
     * transport controls, the seek bar and the service receiver all check it, so broadcasts about
     * another screen's playlist are ignored.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null
				&& playlist.hasSameSource(audioService.getPlaylist()));
		}

    /**
     * Encodes the action in the group id and the row index in the item id, and
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (only with a phone
     * radio), 2 notification sound, 3 alarm and 4 share. Invalid indexes add nothing.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }  // end populateContextMenu(ContextMenu, int)

    /**
     * The item id carries the row index from populateContextMenu, so -1 skips every case and goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemHandled = false;
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
						// Setting a system sound needs the write-settings permission first and
						// storage access second. Without the first, requestWriteSettings opens the
						// settings screen, and onActivityResult resumes the chain.
						if (canWriteSettings()) {
                    		ensureStoragePermission(1, itemIndex);
						} else {
							requestWriteSettings(1, itemIndex);
						}
                    }
                    itemHandled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
						if (canWriteSettings()) {
                        	ensureStoragePermission(2, itemIndex);
						} else {
							requestWriteSettings(2, itemIndex);
						}
                    }
                    itemHandled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
						if (canWriteSettings()) {
                        	ensureStoragePermission(3, itemIndex);
						} else {
							requestWriteSettings(3, itemIndex);
						}
                    }
                    itemHandled = true;
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
						if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								// buildNowPlayingText wraps the item's title, artist, album, year
								// and URL in the listening-to text. The empty check keeps the
								// app-name text as a fallback.
								String stringToShare = buildNowPlayingText(audioItem);
								if (stringToShare.length() == 0) {
									stringToShare = getString(R.string.listening_to, 
										AppInfo.getName(this, appNameResId));
                                 }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
							} else {
                    			Toast.makeText(this, R.string.error_could_not_get_selected_item, 
										Toast.LENGTH_LONG).show();
							}
						} else {
                    		Toast.makeText(this, R.string.error_no_playlist, 
									Toast.LENGTH_LONG).show();
                        }
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
                    itemHandled = true;
                    break;
                case 6:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							// The item is stored first because onPrepareDialog for the progress
							// dialog reads pendingTrackItem to choose and start the matching info
							// task.
							audioItem.type.isLive();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
                   		}
					}
                    itemHandled = true;
                    break;
                // Live streams and items that cannot be cached are skipped. With the service
                // bound, the download is started on it directly; otherwise a DOWNLOAD intent
                // starts the service with the URL and AUTOPLAY set. AudioCacheServiceReceiver
                // later plays the row when a result arrives with AUTOPLAY set.
                case 11:
                    // Download to cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
                            	audioCacheService.downloadAudio(audioItem.filename, false, true);
							} else {
							    Intent downloadIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI", audioItem.filename);
								downloadIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUTOPLAY", true);
								startService(downloadIntent);
                        	}
				
							getEventName();
							getActivityTitleForAnalytics();

                        }
                    }
                    itemHandled = true;
                    break;
                // Same as group 11, but with autoplay off, so the file is only stored in the
                // cache.
                case 12:
                    // Download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
                            	audioCacheService.downloadAudio(audioItem.filename, false, false);
							} else {
							    Intent downloadIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI", audioItem.filename);
								downloadIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUTOPLAY", false);
								startService(downloadIntent);
                        	}
                        }
                    }
                    itemHandled = true;
                    break;
                // Cancelling needs the bound service; without it nothing happens, yet the item
                // still counts as handled.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.filename);
                        }
                    }
                    itemHandled = true;
                    break;
                case 14:
                    playTrackAt(itemIndex);
				
					getEventName();
					getActivityTitleForAnalytics();

                    itemHandled = true;
                    break;

				case 15:
                    playTrackAt(itemIndex);
				
					getEventName();
					getActivityTitleForAnalytics();

                    itemHandled = true;
                    break;

				// Pauses only when the row is the current track of a service playlist from this
				// source, so a row from another list cannot pause unrelated playback.
				case 16:
					// Pause
            		if (audioService != null && playlist != null) {
						boolean pausing = false;
						if (playlist.hasSameSource(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
								pausing = true;
						}
                		if (pausing) {
							audioService.resumePosition = 0;
							audioService.setRestoring(false);
		           			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					itemHandled = true;
					break;

				// Same guard as pause. Resetting the resume position first means a later play
				// starts from the beginning.
				case 17:
					// Stop
            		if (audioService != null && playlist != null) {
						boolean stopping = false;
						if (playlist.hasSameSource(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
								stopping = true;
						}
                		if (stopping) {
							audioService.resumePosition = 0;
							audioService.setRestoring(false);
		           			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					itemHandled = true;
					break;

				// For the row that is playing, the service seeks to 0 and the cached progress is
				// zeroed. For any other row only the cached progress is zeroed, which needs the
				// bound cache service. The list is redrawn only when something changed, so rows
				// show the new progress.
				case 18:
					// Reset the start position
            		if (audioService != null && playlist != null) {
						boolean restarting = false;
						if (playlist.hasSameSource(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
								restarting = true;
						}
						boolean refreshListView = false;
               			if (restarting) {
							audioService.resumePosition = 0;
							audioService.setRestoring(false);
							audioService.seekTo(0);
							refreshListView = true;
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getFilename(itemIndex), 0);
							}
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getFilename(itemIndex), 0);
								refreshListView = true;
							}
						}
						if (refreshListView) {
            				RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					itemHandled = true;
					break;
				
				// Deletes through the bound service when there is one, else through a DELETE
				// intent that starts it.
				case 19:
                    // Delete cache file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
							if (audioCacheService != null) {
                            	audioCacheService.deleteCachedFile(audioItem.filename);
							} else {
							    Intent cacheIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI", audioItem.filename);
								startService(cacheIntent);
                        	}
                        }
                    }
                    itemHandled = true;
                    break;

            }
        }
        if (!itemHandled) {
            return super.onContextItemSelected(item);
        }

        return itemHandled;
    }  // end onContextItemSelected

    /**
     * Records the request so that an asynchronous answer knows what to do. With storage granted,
     * the sound is set at once with the RingtoneManager type for codes 1, 2 and 3, and the pending
     * values are cleared. Otherwise a rationale dialog comes first when the system asks for one,
     * and its OK sends the system request with the same code. The answer arrives in
     * onRequestPermissionsResult, which uses pendingTrackIndex.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int dialogAction) {
                            switch (dialogAction) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio277424.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }  // end ensureStoragePermission(int, int)

    /**
     * Both buttons share one listener, which tells them apart by the button constant; cancelling
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Only codes 1 to 3 belong to this activity, and others go to the superclass. An empty grant
     * array, as after an interrupted request, does nothing. The pending values are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
            case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
            case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }  // end onRequestPermissionsResult(int, String[], int[])

	/**
	 * OK opens the system screen that lets the user allow this package to modify system settings.
	 * The result comes back to onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS, which
	 * re-checks and continues with the storage step. Cancel or dismissal clears the pending
	 * request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int dialogAction) {
                    switch (dialogAction) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                    		Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    	    				settingsIntent.setData(Uri.parse("package:com.nortetec.Sholawat.Nissa.Sabyan"));
        					startActivityForResult(settingsIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
	}  // end requestWriteSettings(int, int)

    /**
     * Before API 23 this permission is granted at install, so only newer versions need the runtime
     * check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
   }  // end canWriteSettings()

    /**
     * The task callback can arrive off the main thread, so the dialog work is posted to the
     * handler. Example: item title "A" and stream song title "B" give "A", two line separators and
     * "B"; an empty song title leaves just "A". A nonzero status picks the online text, followed
     * by listener counts and bitrate, one per line.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamStats loadResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // StreamStats.none() is compared by reference. That result, and null, give
                    // only the item's own title and no stream section.
                    if (loadResult != null && loadResult != StreamStats.none()) {
                        String newLine = System.getProperty("line.separator");
                        String description = loadResult.getSongTitle();
						if (description.length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + description;
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (loadResult.status != 0 ? 
							getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
							+ newLine + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) 
							+ newLine + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) 
							+ newLine + getString(R.string.metadata_max_listeners, loadResult.maxListeners) 
							+ newLine + getString(R.string.metadata_bitrate, loadResult.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Marking the dialog as showing before showDialog lets onPrepareDialog fill
                    // it, and lets onSaveInstanceState capture it.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.filename);

				}
			});
        }
    } // end onTrackInfoLoaded(AudioItem, StreamStats)

    /**
     * True for a non-null URL that differs from the last one that failed to parse or read.
     */
    private boolean isNewStatus(String url) {
        return (url != null && !url.equals(lastStatusHtml));
    } // end isNewStatus(String)

    /**
     * Ids for the managed dialogs and the request code for the write-settings screen, which
     * onActivityResult checks.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Managed dialogs are created once per id and then reused, so onPrepareDialog fills them on
     * every showDialog. The info view is kept in trackInfoView for that and for saving the scroll
     * offset. OK and cancel clear showingTrackInfo, so a later recreation does not reopen the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
						    public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
							}
						})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
							public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                        	}
                    	})
                    .create();
                break;
            // Cancelling the progress dialog also cancels its task and forgets the pending item,
            // so no info dialog pops up afterwards.
            case DIALOG_TRACK_INFO_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                            	pendingTrackItem = null;
                            	removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        	}
						}
					});
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    } // end onCreateDialog(int)

    /**
     * For the info dialog, each optional field shows its heading, divider and text when non-empty
     * and hides all three otherwise. For the progress dialog, preparing it is what starts the
     * fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title is replaced by the no-title text, so the title line never
                    // shows blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out; an
						// earlier scroll would be clamped to the old content height.
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
                				@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Three paths: a live stream is queried for stream statistics through its URL, an
            // asset is read through the asset manager, and any other item is read as a file. A
            // null item just dismisses the progress dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A URL that failed before skips the network and goes straight to the item's
                    // own info through StreamStats.none().
                    if (isNewStatus(item.filename)) {
                        pendingTrackItem = item;
                        UrlTrackInfoTask.LoadListener statusListener = 
                                new UrlTrackInfoTask.LoadListener() {
                            @Override
                            public void onTrackInfoLoaded(StreamStats loadResult) {
                                Audio277424.this.onTrackInfoLoaded(item, loadResult);
                            }
                            @Override
                            public void onLoadError(String streamUrl, int errorType) {
                                // Only malformed or unreadable responses record the URL, so
                                // isNewStatus stops querying it.
                                if (errorType == UrlTrackInfoTask.ERROR_MALFORMED || errorType == UrlTrackInfoTask.ERROR_UNREADABLE) {
                                    lastStatusHtml = streamUrl;
                                }
                            }
                        };
                        UrlTrackInfoTask statusTask = new UrlTrackInfoTask(statusListener);
                        trackInfoTask = statusTask;
                        statusTask.execute(new String[] {item.filename});
                    } else {
                        onTrackInfoLoaded(item, StreamStats.none());
                    }
                } else {
                    pendingTrackItem = item;
                    // One listener serves both the asset and the file task. A null result falls
                    // back to the item's own title and description.
                    ExpandListener listener = new ExpandListener() {
                        @Override
                        public void onExpanded(final ExpandResult trackInfo) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        if (trackInfo != null) {
											StringBuilder sb = new StringBuilder();
        									sb.append(trackInfo.title);
                                        	trackInfoTitle = sb.toString();
                               				trackInfoArtist = trackInfo.artist;
                               				trackInfoAlbum = trackInfo.album;
                               				sb = new StringBuilder();
                               				// A missing year gives an empty string, and an
                               				// empty string hides the year section.
                               				if (trackInfo.year != null) {
                                   				sb.append(trackInfo.year);
                               				}
                               				trackInfoYear = sb.toString();
                               				trackInfoShoutcast = "";
                               				trackInfoDescription = item.description;
                            			} else {
                                			// Use the metadata we already have if we failed to get any from the track
											StringBuilder sb = new StringBuilder();
       										sb.append(item.title);
                                			trackInfoTitle = sb.toString();
                                			trackInfoArtist = "";
                                			trackInfoAlbum = "";
                                			trackInfoYear = "";
                                			trackInfoShoutcast = "";
                                			trackInfoDescription = item.description;
                            			}
                            			trackInfoScrollY = 0;
                            			showingTrackInfo = true;
                            			showDialog(DIALOG_TRACK_INFO);
                        			}
                    			});
                        	}
                    	}
                	};
                	// Asset names are relative to playlist.folder when there is one. For example,
                	// folder "A/B" and file "x.mp3" open "A/B/x.mp3".
                	if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    	trackInfoTask = assetTask;
						try {
 							String filename = item.filename;
							if (playlist != null && playlist.folder != null 
								&& !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + filename;
							}
							// openFd works only for assets stored uncompressed in the package, and
							// an IOException here drops back to the item's own metadata.
							AssetFileDescriptor afd = getAssets().openFd(filename);
                        	assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
                			e.printStackTrace();
                        	trackInfoTask = null;
                        	pendingTrackItem = null;
                			if (handler != null) {
                    			handler.post(new Runnable() {
                        			@Override
                        			public void run() {
                            			removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            			trackInfoTitle = item.title;
                            			trackInfoDescription = item.description;
                            			trackInfoArtist = "";
                            			trackInfoAlbum = "";
                            			trackInfoYear = "";
                            			trackInfoShoutcast = "";
                            			trackInfoScrollY = 0;
                            			showingTrackInfo = true;
                            			showDialog(DIALOG_TRACK_INFO);
                        			}
								});
							}
                  		}
                	} else {
						FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                    	trackInfoTask = fileTask;
                    	fileTask.execute(new String[] {item.filename});
					}
				}
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
        			});
				}
			}
        }

    }  // end onPrepareDialog(int, Dialog)

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed and a request is pending,
		// the storage step follows; otherwise the pending request is dropped.
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
		    	pendingRequestCode = -1;
		    	pendingTrackIndex = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }  // end onActivityResult

    /**
     * A device without a telephony manager is treated as having a phone; only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in this order: external storage mounted, a playlist, a valid item, not a live stream,
     * and a phone radio when the type is ringtone. Only then does SetRingtoneService get the item,
     * the playlist's asset folder and the sound type.
     */
    private void setTrackAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }  // end setTrackAsSound(int, int)

    /**
     * Any type other than the three RingtoneManager constants throws; every caller here passes one
     * of the three.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;

    }  // end getSoundTypeName

    /**
     * Example: title "T", artist "A", no album, year "Y" give "T (A, Y)"; with no details it is
     * just "T". URL items get a space and the URL appended. Without a title the filename is used
     * alone. The result is always placed inside the listening-to text.
     */
    private String buildNowPlayingText(AudioItem item) {
		String stringToShare = "";
		if (item != null) {
			String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                stringToShare = trackName;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
					stringToShare = trackName + " (";
					if (haveArtist) {
						stringToShare += artist;
						if (haveAlbum) {
							stringToShare += ", " + album;
                        }
						if (haveYear) {
 							stringToShare += ", " + year;
                        }
					} else if (haveAlbum) {
						stringToShare += album;
						if (haveYear) {
							stringToShare += ", " + year;
                        }
					} else if (haveYear) {
						stringToShare += year;
					}
					stringToShare += ")";
				}
				if (item.isUrl()) {
					if (stringToShare.length() > 0) {
						stringToShare = stringToShare + " ";
					}
					stringToShare = stringToShare + item.filename;
				}
			} else {
				String filename = item.filename;
               	if (filename != null && filename.length() > 0) {
					stringToShare = item.filename;
				} else {
					stringToShare = "";
				}
			 }
		}
		return getString(R.string.listening_to, stringToShare);

	}  // end buildNowPlayingText(AudioItem)

    /*
     * Called when the user clicks one of the playlist controls.
     *
     * @param    view    A reference to the view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and sends the current index, or 0 when there is
        // no playlist. Previous and next go to the service only while it plays this list.
        // Otherwise they just move the playlist cursor and redraw the rows without starting
        // playback.
        if (view != null) {
            int controlId = view.getId();
            if (controlId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();

                }
            } else if (controlId == R.id.pause) {
			
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (controlId == R.id.stop) {
			
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
				}

            } else if (controlId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (controlId == R.id.next) {
					if (isPlaylistActive()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceSource.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    	if (adapter != null) {
							adapter.notifyDataSetChanged();
                        }
                    } else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (controlId == R.id.indicator_shuffle) {
					// The shuffle button toggles between sequential and shuffle, and the toast
					// confirms the new state.
					if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				} else if (controlId == R.id.indicator_repeat) {
					// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
					// OFF.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF: 
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK: 
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS: 
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
				}
			}
		}  // end onClick

		/**
		 * When the refresh item does not exist yet, the spinner request is remembered and
		 * onCreateOptionsMenu starts it.
		 */
		private void startRefreshing() {
			if (refreshMenuItem != null) {
    			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
				startProgressWhenReady = false;
			} else {
				startProgressWhenReady = true;
			}
		}
	
		private void stopRefreshing() {
			if (refreshMenuItem != null) {
    			MenuItemCompat.setActionView(refreshMenuItem, null);
			}
			startProgressWhenReady = false;
		}
	
		/**
		 * Looks the seek bar up again on every call because onStop drops it. The bar is enabled
		 * only while the service plays this list, and its maximum is the track duration. A
		 * position or duration of -1 means unknown and is shown as 0:00. While playing,
		 * progressUpdater is scheduled one second later.
		 */
		private void updateSeekBar() {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
			if (seekBar != null) {
				if (audioService != null && isPlaylistActive()) {
					seekBar.setEnabled(true);
					if (audioService.hasTrack()) {
						seekBar.setMax(audioService.getDuration());
						if (titleView == null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1) {
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
						int duration = audioService.getDuration();
						if (duration != -1) {
							setTotalTimeText(TimeFormatter.format(duration));
						} else {
							setTotalTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						seekBar.setProgress(0);
					}
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only drags by the user seek, so progress set by code or broadcasts
							// does not loop back into the service. The time text follows the thumb
							// even when the playlist is not active.
							if (fromUser) {
								if (audioService != null) {
									if (isPlaylistActive()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
				            	}
            				}
						}
	      	              	@Override
        	            	public void onStartTrackingTouch(SeekBar seekBar) {
            	        	}
       			        	@Override
            			    public void onStopTrackingTouch(SeekBar seekBar) {
            		     	}
       			    	});

       			    	updatePlayPauseButtons(audioService.isPlaying());
       			    	
					}  else {
						seekBar.setEnabled(false);
				   	}
            	}

				}  // end updateSeekBar()

				/**
				 * maxAge is in milliseconds. The answer arrives
				 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
				 * expandPlaylist.
				 */
				private void loadPlaylist(long maxAge) {
					Intent loadPlaylistIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.action.LOAD", null,
						this, Audio277424_PlaylistManager.class);
			
        			// The file name matches the one used by savePlaylist and expandPlaylist, so
        			// all three act on the same saved playlist.
        			loadPlaylistIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILENAME", "Audio277424_playlist.json");
					loadPlaylistIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
			
        			startService(loadPlaylistIntent);

				}  // end loadPlaylist(long)

				/**
				 * The current playlist goes to the manager through the static setter before the
				 * SAVE intent is sent, since the intent itself carries only the file name.
				 */
				private void savePlaylist() {
					Intent savePlaylistIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.action.SAVE", null,
						this, Audio277424_PlaylistManager.class);
			
        			savePlaylistIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILENAME", "Audio277424_playlist.json");

					Audio277424_PlaylistManager.setCurrentPlaylist(playlist);
			
        			startService(savePlaylistIntent);

				}  // end savePlaylist()

				/**
				 * Exactly one of the two buttons is visible. Pause shows only when playing and the
				 * service's playlist is this one, so playback from another list still shows play
				 * here.
				 */
				private void updatePlayPauseButtons(final boolean playing) {
					final boolean showPause = (playing && isPlaylistActive());
					if (playButton == null) {
						playButton = (ImageButton) findViewById(R.id.play);
					}
					if (playButton != null) {
						if (showPause) {
							playButton.setVisibility(View.GONE);
	        			} else {
	        				playButton.setVisibility(View.VISIBLE);
            			}
            		}
	            			
				    if (pauseButton == null) {
				        pauseButton = (ImageButton) findViewById(R.id.pause);
				    }
				    if (pauseButton != null) {
			    	    if (showPause) {
				            pauseButton.setVisibility(View.VISIBLE);
				        } else {
		    			    pauseButton.setVisibility(View.GONE);
						}
					}
				
				}  // updatePlayPauseButtons(boolean)
				
				/**
				 * Shuffle shows the active color and sequential the inactive one; any other mode
				 * looks like sequential.
				 */
				private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
					ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
					if (shuffleIndicator != null) {
       					switch (mode) {
           					case SEQUENTIAL:
					        	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	   				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			        	    break;
            	    		case SHUFFLE:
               			 		shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                		    	break;
               	    		default:
					        	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	   				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			            	    break;
		    	    	}
					}
		    	}  // end updateShuffleIndicator()
		
				/**
				 * One-track repeat has its own icon. All-tracks repeat uses the normal icon in the
				 * active color, and off uses it in the inactive color.
				 */
				private void updateRepeatIndicator(Playlist.RepeatMode mode) {
					ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
			    	if (repeatIndicator != null) {
				    	switch (mode) {
				        	case OFF:
					        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	   				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			            	    break;
		    	    		case ONE_TRACK:
			        	    	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            	   				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			     	           	break;
	    		    		case ALL_TRACKS:
		    					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    				repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
            	   				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			        	        break;
				        	default:
			        	    	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	   				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            	    			break;
				       	}
					}
				}  // end updateRepeatIndicator()

				/**
				 * Refreshes both indicators from the stored preferences, which stay the source of
				 * truth for the modes.
				 */
				private void updateModeIndicators() {
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
				}

				// Shows the current time again and stops it from blinking.
				private void stopBlinking() {
					// Both the controller and the view must exist; setting the view visible
					// afterwards keeps it from being left hidden by the last blink tick.
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
				}

				/**
				 * Called when playback is paused, so the time alternates between shown and hidden.
				 */
				private void startBlinking() {
					if (blinkController != null) {
						blinkController.start();
					}
				}

				/**
				 * Zeroes the bar and the time text, looking the bar up again if onStop dropped it.
				 */
				private void resetSeekBar() {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
				}

				private boolean isCacheFilePresent(String filename) {
					// False without a bound cache service or with an empty name; otherwise true
					// when the service's path for the name exists on disk.
					return audioCacheService != null && filename != null && filename.length() > 0
							&& new File(audioCacheService.getFilePath(filename)).exists();
				}

				// Hands the given playlist to the service, keeping the service's current track selected in it.
				private void syncServicePlaylist(Playlist newPlaylist) {
					if (audioService != null && newPlaylist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.trace();
							// When the service holds a playlist from another source, the method
							// returns before handing anything over, so a different screen's
							// playback is left alone.
							if (!servicePlaylist.isSameAs(playlist)) {
								if (!servicePlaylist.hasSameSource(newPlaylist)) {
									return;
								}
								// The service's own index is trusted only if its item matches the
								// service's current item. Otherwise the current item is searched
								// in the new list, first as an item, then by filename. Example:
								// service index 3 pointing at a different item than the one
								// playing leads to a lookup, and a result of -1 leaves the new
								// list's index unchanged.
								int index = servicePlaylist.getCurrentIndex();
								if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
									AudioItem currentItem = audioService.getCurrentItem();
									if (currentItem != null) {
										index = newPlaylist.indexOf(currentItem);
										if (index == -1) {
											index = newPlaylist.indexOf(currentItem.filename);
										}
									} else {
										index = -1;
									}
								}
								if (newPlaylist.isValidIndex(index)) {
									newPlaylist.setCurrentIndex(index);
								}
							}
							// The new playlist takes the service's playback state, so rows show
							// playing or paused correctly.
							newPlaylist.playerState = audioService.getState();
						}
						audioService.setPlaylist(newPlaylist);
						audioService.resumePosition = 0;
					}
				}
			
			    private void showToast(String message) {
			        // Null or empty messages are ignored; otherwise the single toast gets the new
			        // text and is shown again.
			        if (message != null && message.length() > 0) {
			            if (toast == null) {
			                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			            }
			            if (toast != null) {
			                toast.setText(message);
			                toast.show();
			            }
			        }

				}  // end showToast(String)

	    		/**
	    		 * Both time setters find their view once and keep it.
	    		 */
	    		private void setTotalTimeText(String message) {
					if (totalTimeView == null) {
		        		totalTimeView = (TextView) findViewById(R.id.time_total);
				    }
				    if (totalTimeView != null) {
				        totalTimeView.setText(message);
				    }
				}
			
			    private void setCurrentTimeText(String message) {
				    if (currentTimeView == null) {
				        currentTimeView = (TextView) findViewById(R.id.time_current);
	    			}
		    		if (currentTimeView != null) {
				        currentTimeView.setText(message);
			    	}

				}  // end setCurrentTimeText(String) 

				/**
				 * statusText is updated even when the view is missing, so the title survives
				 * recreation through the saved state.
				 */
				private void setTrackTitle(String message) {
					statusText = message;
		    		if (titleView == null) {
			    	    titleView = (TextView) findViewById(R.id.track_title);
				    }
				    if (titleView != null) {
				        titleView.setText(message);
	    			}

				}  // end setTrackTitle(String) 

			    /**
			     * -1 until onCreate resolves the app name resource.
			     */
			    int appNameResId = -1;
			    private PlayerType playerType = PlayerType.STREAM;
			    private int displayRotation = -1;

			    public class SetRingtoneReceiver extends BroadcastReceiver {
			        @Override
			        public void onReceive(Context context, Intent intent) {
			            String action = intent.getAction();
			            if (!"com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			                "com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.ERROR".equals(action);
			            }
			        }
			    }

			    /**
			     * A loaded or expanded playlist replaces the current one and gets the stored
			     * modes, since the copy from the manager may carry other ones. updateService is
			     * decided before the swap. The service is not touched when it is unbound or plays
			     * a list from another source. NOT_LOADED starts an expansion, ERROR with
			     * ERROR_EXPANDING stops the spinner, and SAVED needs no action.
			     */
			    public class PlaylistManagerReceiver extends BroadcastReceiver {
			        @Override
			        public void onReceive(Context context, Intent intent) {
			            boolean updateService = true;
			            String action = intent.getAction();
			            if ("com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			                // The null check short-circuits, so updateService is false whenever no
			                // service is bound, and the later setPlaylist call is never reached
			                // with a null service.
			                if (audioService == null
			                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist)) {
			                    updateService = false;
			                }
			                Playlist.RepeatMode repeatMode = getRepeatMode();
			                Playlist.PlaylistMode playlistMode = getPlaylistMode();
			                Playlist loadedPlaylist = Audio277424_PlaylistManager.getCurrentPlaylist();
			                if (loadedPlaylist != null) {
			                    playlist = loadedPlaylist;
			                    playlist.repeatMode = repeatMode;
			                    playlist.playlistMode = playlistMode;
			                    syncServicePlaylist(playlist);
			                    refreshPlaylistView();
			                    updateModeIndicators();
			                    // The freshly loaded playlist is saved back at once through the
			                    // manager.
			                    savePlaylist();
			                    if (updateService) {
			                        audioService.setPlaylist(playlist);
			                        audioService.resumePosition = 0;
			                    }
			                    updateSeekBar();
			                    // The time view blinks when the service sits paused on this
			                    // playlist.
			                    if (audioService != null && isPlaylistActive()
			                            && audioService.getState() == AudioService.PlaybackState.Paused) {
			                        startBlinking();
			                    }
			                }
			            } else if ("com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			                    .equals(action)) {
			                expandPlaylist();
			            } else if ("com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			                    .equals(action)) {
			                if (audioService == null
			                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist)) {
			                    updateService = false;
			                }
			                Playlist.RepeatMode repeatMode = getRepeatMode();
			                Playlist.PlaylistMode playlistMode = getPlaylistMode();
			                Playlist expandedPlaylist = Audio277424_PlaylistManager.getCurrentPlaylist();
			                if (expandedPlaylist != null) {
			                    playlist = expandedPlaylist;
			                    playlist.repeatMode = repeatMode;
			                    playlist.playlistMode = playlistMode;
			                    syncServicePlaylist(playlist);
			                    refreshPlaylistView();
			                    updateModeIndicators();
			                    if (updateService) {
			                        audioService.setPlaylist(playlist);
			                        audioService.resumePosition = 0;
			                    }
			                }
			                // The spinner stops even when the manager returned no playlist.
			                stopRefreshing();
			            } else if (!"com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.PLAYLIST_SAVED"
			                    .equals(action)
			                    && "com.nortetec.Sholawat.Nissa.Sabyan.Audio277424.PlaylistManager.broadcast.ERROR".equals(action)) {
			                String statusName = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.STATUS");
			                if (statusName != null) {
			                    // The status travels as an enum name and is turned back into
			                    // PlaylistStatus here.
			                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
			                    switch (status) {
			                        case ERROR_EXPANDING:
			                            stopRefreshing();
			                            break;
			                        default:
			                            break;
			                    }
			                }
			            }
			        }
			    }

			    // A download asked to play (group 11) plays its row once its file is in the cache.
			    public class AudioCacheServiceReceiver extends BroadcastReceiver {
			        @Override
			        public void onReceive(Context context, Intent intent) {
			            // The row is found by its URL; a URL not in this playlist gives -1 and is
			            // ignored.
			            if (playlist != null && intent.getBooleanExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUTOPLAY", false)) {
			                int index = playlist.indexOf(intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI"));
			                if (index != -1) {
			                    playTrackAt(index);
			                }
			            }
			        }
			    }

			    /**
			     * Ignores every broadcast unless the service plays this playlist. State changes
			     * update the title, buttons, blinking and seek bar, and then redraw the rows so
			     * their icons follow. Position changes move the bar, text changes set the title,
			     * and errors show their message as the title.
			     */
			    public class AudioServiceReceiver extends BroadcastReceiver {
			        @Override
			       	public void onReceive(Context context, Intent intent) {
			            String action = intent.getAction();
						if (isPlaylistActive()) {
				        	if ("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.STATE_CHANGED".equals(action)) {
								String stateName = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.STATE");
								intent.getIntExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.PLAYER_TYPE", 0);
			                	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
			                	switch (state) {
			                    	case Preparing:
			                        	if (audioService != null) {
											setTrackTitle(audioService.getNowPlayingText());
										}
           	                 			updatePlayPauseButtons(true);
			                        	stopBlinking();
			                        	if (seekBar != null) {
			                            	seekBar.setProgress(0);
			                        	}
			                        	setCurrentTimeText("0:00");
										break;
			                    	case Stopped:
			                        	resetSeekBar();
	                		            updatePlayPauseButtons(false);
			                        	stopBlinking();
										// A stop blanks the title unless it already shows the
										// no-track text.
										if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
											setTrackTitle("");
										}
			                        	break;
			                    	case Playing:
			                        	updateSeekBar();
			                        	updatePlayPauseButtons(true);
			                        	stopBlinking();
			                    		break;
			                    	case Paused:
			                        	updatePlayPauseButtons(false);
			                        	startBlinking();
										break;
			                    	default:
			                    		break;
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else if ("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.POSITION_CHANGED".equals(action)) {
			                if (seekBar != null) {
			                    int seekPosition = intent.getIntExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.SEEK_POSITION", 0);
			                    seekBar.setProgress(seekPosition);
			                    setCurrentTimeText(TimeFormatter.format(seekPosition));
				            }
			    		} else if ("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			                String text = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.NOW_PLAYING_TEXT");
			                // An empty text becomes the no-track text. A non-empty text that
			                // arrives while stopped is blanked when the current title is not the
			                // no-track text.
			                if (text != null && text.length() != 0) {
			                	if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
           							text = "";
   		            			}
            				} else {
            					text = getString(R.string.no_track);
            				}
               				setTrackTitle(text);

						} else if (!"com.nortetec.Sholawat.Nissa.Sabyan.broadcast.TRACK_CHANGED".equals(action)
								&& "com.nortetec.Sholawat.Nissa.Sabyan.broadcast.ERROR".equals(action)) {
							String message = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.ERROR_MESSAGE");
							if (message != null) {
								setTrackTitle(message);
							}
						}
					}
			    }  // end onReceive
			 }

			/**
			 * Each tick flips the current-time view between visible and invisible; startBlinking
			 * and stopBlinking start and stop it.
			 */
			private BlinkController blinkController = new BlinkController(new Runnable() {
			    @Override
			    public void run() {
					if (currentTimeView != null) {
						if (blinkOn) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
			   	    		currentTimeView.setVisibility(View.INVISIBLE);
			   	    	}
						blinkOn = !blinkOn;
			   	    }
			    }
			});

			// Updates the seek bar and the current time once a second while playing.
			private Runnable progressUpdater = new Runnable() {
			    @Override          
			    public void run() {
	    	        // Reschedules itself one second later only while the service reports playing,
	    	        // so it ends on its own after pause or stop.
	    	        if (audioService != null) {
       			        if (seekBar != null) {
        		            int trackMillisecs = audioService.getPosition();
			                if (trackMillisecs != -1) {
	        		            seekBar.setProgress(trackMillisecs);
       			         	    setCurrentTimeText(TimeFormatter.format(trackMillisecs));
			                } else {
    		                    seekBar.setProgress(trackMillisecs);
       			        	   	setCurrentTimeText("0:00");
	    		            }
	        		        if (audioService.isPlaying()) {
       		    	         	seekBar.postDelayed(progressUpdater, 1000);
				            }

						}
            		}
        		}

			};

			/**
			 * On connect the service comes out of the binder, the seek bar is refreshed and a
			 * paused service starts the blink. An empty service receives this playlist. A service
			 * playlist from the same source is adopted, so both sides and the adapter share one
			 * instance. A pending autoplay then starts track 0.
			 */
			private ServiceConnection playbackConnection = new ServiceConnection() {
    			@Override
    			public void onServiceConnected(ComponentName name, IBinder service) {
        			ServiceBinder binder = (ServiceBinder) service;
        			audioService = (AudioService) binder.serviceRef.get();
        			serviceBound = true;
				
        			updateSeekBar();
			
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
    					startBlinking();
                	}
                	if (playlist != null && audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.resumePosition = 0;
							audioService.setRestoring(false);
                    	} else {
		             		if (playlist.hasSameSource(servicePlaylist)) {
                        		playlist = servicePlaylist;
								audioService.resumePosition = 0;
								audioService.setRestoring(false);
			                	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
            	        		}
                    		}
						}
                		if (pendingResume) {
							playTrackAt(0);
							pendingResume = false;
						}
					}

					updateModeIndicators();
		
				}

    			@Override
	    		public void onServiceDisconnected(ComponentName name) {
        			serviceBound = false;
    			}
			};

			/**
			 * On connect the service is told which cache file this screen uses, then a
			 * CacheSyncTask reconciles the cache entries with the playlist in the background.
			 */
			private ServiceConnection cacheConnection = new ServiceConnection() {
    			@Override
    			public void onServiceConnected(ComponentName name, IBinder service) {
        			ServiceBinder binder = (ServiceBinder) service;
        			audioCacheService = (AudioCacheService) binder.serviceRef.get();
        			cacheServiceBound = true;
			
       				audioCacheService.requestCacheFile("Audio277424_cache.dat");

       				cacheSyncTask = new CacheSyncTask();
       				cacheSyncTask.activity = Audio277424.this;
       				cacheSyncTask.execute();

  				}

    			@Override
	    		public void onServiceDisconnected(ComponentName name) {
					cacheServiceBound = false;
					cacheBinding = null;
				}
			};

				/**
				 * Runs off the main thread over every playlist row. A row marked cached loses
				 * availability unless shared storage is on and its file exists, so with shared
				 * storage off every cached row is marked unavailable. Queued rows are downloaded
				 * again when queued downloads are enabled. Playing or streaming marks on rows that
				 * are not the player's current item become STOPPED. The current item then gets
				 * STREAMING, PLAYING or PAUSED. The return value says whether anything changed.
				 */
				final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
			        Audio277424 activity;
			
			        @Override
			        protected Boolean doInBackground(Void... params) {
						boolean changed;
			            if (activity.playlist != null && activity.audioCacheService != null) {
    			            boolean sharedStorage = CacheSettings.isSharedStorageEnabled();
        			        boolean queuedDownloads = CacheSettings.isQueuedDownloadEnabled();
            				if (activity.audioService != null) {
								boolean forThisActivity = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                	    		// When the service plays another list, an empty item is used, so
                	    		// no row matches the player.
                	    		AudioItem itemInPlayer = forThisActivity ? activity.audioService.getCurrentItem() : AudioItem.empty();
                				int count = activity.playlist.size();
                				changed = false;
                				// Checking isCancelled on each pass lets onStop end the loop
                				// early.
                				for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                		    		AudioItem audioItem = activity.playlist.getItem(trackIndex);
                    				if (audioItem != null) {
                        				String filename = audioItem.filename;
                        				boolean itemIsInPlayer = audioItem.matches(itemInPlayer);
                        				if (activity.audioCacheService.contains(filename)) {
                            				CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                            				if (cacheItem.cached && !(sharedStorage && activity.isCacheFilePresent(filename))) {
												activity.audioCacheService.setAvailable(filename, false);
												changed = true;
											}
                            				CacheItem.CacheState cacheState = cacheItem.state;
                            				if (queuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                				if (audioItem.isCacheable() && !audioItem.type.isLive()) {
													activity.audioCacheService.downloadAudio(audioItem.filename, false, false);
												}
                            				} else if ((cacheState == CacheItem.CacheState.PLAYING 
													|| cacheState == CacheItem.CacheState.STREAMING)
													&& (!forThisActivity || !itemIsInPlayer)) {
                                    			activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
												changed = true;
											}
                        				}
                            			// This runs for the player's row whether or not the cache
                            			// knows its file.
                            			if (forThisActivity && itemIsInPlayer) {
                                			if (activity.audioService.isPlaying()) {
                                    			if (activity.audioService.isStreaming()) {
                                        			activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
													changed = true;
												} else {
                                        			activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
													changed = true;
                                    			}
                                			} else if (activity.audioService.isPaused()) {
                                    			activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
												changed = true;
                                			}
                            			}
                    				}
                				}
            				} else {
                				// Without a playback service only the availability check is done.
                				int count = activity.playlist.size();
                				changed = false;
                				for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                		    		AudioItem audioItem = activity.playlist.getItem(trackIndex);
                    				if (audioItem != null) {
                        				String filename = audioItem.filename;
                       					if (activity.audioCacheService.contains(filename)
												&& activity.audioCacheService.getItem(filename).cached
												&& !(sharedStorage && activity.isCacheFilePresent(filename))) {
											activity.audioCacheService.setAvailable(filename, false);
											changed = true;
                        				}
                    				}
                				}
            				}
                		} else {
                    		if (activity.playlist != null) {
								AudioCacheService cacheService = activity.audioCacheService;
							}
							changed = false;
            			}
            			return new Boolean(changed);
					}

			    	@Override
			    	protected void onPostExecute(Boolean resultChanged) {
						// The rows are redrawn on the main thread, and only when the sync changed
						// something and was not cancelled.
						if (!isCancelled() && resultChanged && activity.recyclerView != null) {
			                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            			    if (adapter != null) {
                   		    	adapter.notifyDataSetChanged();
                    		}
                		}
                	}

					@Override
					protected void onCancelled() {
					}
				}
		  
		}  // end Audio277424.java
