/*
 * Drives a screen that lists audio tracks in a RecyclerView and controls their playback through a
 * bound AudioService, which it commands with intents. The service reports back through local
 * broadcasts, and inner receivers turn those into updates of the seek bar, time labels, title and
 * play/pause buttons. A second bound service, AudioCacheService, keeps a record per track; once it
 * connects, an AsyncTask reconciles those records with the playlist and the current playback.
 * Expandable playlists are loaded, expanded and saved by the playlist manager service, which
 * passes its result through a static cached playlist and answers by broadcast. Context-menu items
 * share a track, show its info in a dialog filled by a lookup task, or set it as a ringtone after
 * a write-settings step and a storage-permission step.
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

/**
 * Listens for the control buttons, for row taps and for row context menus. The playlist, both
 * bound services and all of their connection state are held in the fields below.
 */
public class Audio277427 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	public Audio277427() {
		super();
	}

	// Context menu groups
	private static final int RINGTONE_GROUP = 1;
	/**
	 * Each context-menu item carries its group id, and its item id is the row position.
	 * onContextItemSelected switches on the group and uses the item id as the playlist index.
	 */
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int CACHE_AUDIO_FILE_GROUP = 11;
	private static final int BACKGROUND_CACHE_AUDIO_FILE_GROUP = 12;
	private static final int REMOVE_CACHED_AUDIO_FILE_GROUP = 13;
	private static final int START_AUDIO_FILE_GROUP = 14;
	private static final int RESUME_AUDIO_FILE_GROUP = 15;
	private static final int PAUSE_AUDIO_FILE_GROUP = 16;
	private static final int STOP_AUDIO_FILE_GROUP = 17;
	private static final int REWIND_AUDIO_FILE_GROUP = 18;
	private static final int ALLOW_DELETE_FILE_GROUP = 19;

	// Dialogs
	static final int STREAM_INFO_DIALOG = 2;
	/**
	 * Dialog ids for showDialog. PROGRESS_DIALOG is shown while a track-info lookup runs, and
	 * onPrepareDialog starts that lookup. STREAM_INFO_DIALOG shows the result.
	 */
	static final int PROGRESS_DIALOG = 3;

	// Permission request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * These codes serve both as runtime-permission request codes and as values of
	 * pendingPermRequest. onRequestPermissionsResult maps each one to a RingtoneManager type.
	 * REQUEST_WRITE_SETTINGS is used only as the activity-result code of the system settings
	 * screen.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.ERROR".equals(action)) {
			}
		}		
	}
	/**
	 * Mirrors the playback service's broadcasts in this screen's controls, covering state,
	 * position, now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If there is no playlist don't do anything
			if (isPlayingPlaylist() == false) {
				return;
			}

			if ("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.STATE");
				intent.getIntExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.PLAYER_TYPE", 0);
				
				// valueOf needs the STATE extra to hold the exact name of a PlaybackState
				// constant. A missing or unknown name throws here.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Stopped:
					// onStop nulls seekBar, so it may need to be looked up again before it can be
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
					// The blinker toggles the current-time view between visible and invisible.
					// Stopping it at any point can leave the view hidden, so visibility is set
					// back to VISIBLE explicitly.
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// If the current text is the "no track" text do not
					// overwrite it.
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						// While preparing, the title is taken from the service's now-playing text,
						// and the controls are reset to 0:00 before any position arrives.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayButtons(true);
					
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					// updateSeekBar reads the duration and position from the service, and it
					// starts the once-a-second progress updater when the service reports playing.
					updateSeekBar();

					updatePlayButtons(true);
					
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayButtons(false);
					
					// While paused, the current time flashes, driven by the blinker's runnable.
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}

				// Update the list in case an item has changed state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updateSeekBar sets from getDuration. TimeFormatter turns it into the text of
					// the time label.
					int position = intent.getIntExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.NOW_PLAYING_TEXT");
				// A missing or empty now-playing text shows the no_track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// When the service is stopped and the current title is not the no_track text,
					// the incoming text is replaced by an empty string. For example, a stopped
					// player showing "Song A" ends with a blank title.
					if (audioService != null 
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						// If the current text is the "no track" text do not
						// overwrite it.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							nowPlayingText = "";
						}
					}
				}
				
				setTrackTitle(nowPlayingText);
			} else if ("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}		
	}
	/**
	 * Registered in onStart for the cache service's DOWNLOADED and ALREADY_IN_CACHE actions.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		public AudioCacheServiceReceiver() {
			super();
		}
		// A download asked to play (CACHE_AUDIO_FILE_GROUP) plays its row once its file is in the cache.
		@Override
		public void onReceive(Context context, Intent intent) {            
			if (playlist != null && intent.getBooleanExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUTOPLAY", false) == true) {
				// The row is found by the FROM_URI string. indexOf gives -1 when the downloaded
				// file is not in this playlist, and then nothing plays.
				int index = playlist.indexOf(intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI"));
				if (index != -1) {
					playTrackAt(index);
				}
			}
		}		
	}
	/**
	 * Handles the playlist manager's answers. A load or an expansion replaces the playlist, a
	 * failed load starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		public PlaylistManagerReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {            
			String action = intent.getAction();

			if ("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {	
			    
				// This is computed before the playlist field is replaced. It is true when the
				// service has no playlist, or when the service's playlist shares a source with
				// this screen's current playlist.
				boolean preservePlaybackPosition = audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
				
				// The modes come from shared preferences and are read before the swap, so the
				// user's stored choice overrides whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				// The manager hands over its result through its static cached playlist, not
				// through the intent. A null result leaves the screen as it was.
				Playlist incomingPlaylist = Audio277427_PlaylistManager.getCachedPlaylist();
				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					
					// Override loaded value
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					
					// The field is assigned first, so syncServicePlaylist compares the service's
					// list with this same new instance.
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// After a load, the list is written back through the manager. savePlaylistFile
					// also places this instance in the manager's cache.
					savePlaylistFile();
					
					// Set the new playlist on the audio service if it is the
					// same as the old one
					if (preservePlaybackPosition) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// updateSeekBar enables the bar only if the new playlist matches the service's
					// playlist. The blinker is restarted below, because a paused player would
					// otherwise show a steady time.
					updateSeekBar();	
					
					if (audioService != null && 
						isPlayingPlaylist() == true) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}					
						}
					}
				}
			} else if ("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was delivered, so the list is rebuilt by expansion.
				// expandPlaylist also starts, or defers, the refresh animation.
				expandPlaylist();
			}  else if ("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This repeats the load path, except that nothing is saved here. expandPlaylist
				// asks the manager to save after expanding. The refresh animation is stopped even
				// when no playlist arrived.
				boolean preservePlaybackPosition = audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist incomingPlaylist = Audio277427_PlaylistManager.getCachedPlaylist();
				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
	
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
	
					// Set the new playlist on the audio service if it is the
					// same as the old one
					if (preservePlaybackPosition) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {		
			} else if ("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf needs the status extra to name a PlaylistStatus constant. Only
					// ERROR_EXPANDING changes anything, by stopping the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	// Hands the given playlist to the audio service, keeping the current
	// track and playback state of the playlist the service already has.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.trace();
				// Callers assign the playlist field before calling, so this compares the service's
				// list with newPlaylist itself. When the two are the same, only the player state
				// is copied.
				if (servicePlaylist.isSameAs(playlist) == false) {
					// A service playlist from a different source is left alone, and newPlaylist is
					// not handed to the service.
					if (servicePlaylist.hasSameSource(newPlaylist) == false) {
						return;
					}
					// The service list's own index is kept while its item still matches the
					// service's current item. Otherwise the active item is searched for in
					// newPlaylist, first as an item and then by filename. For example, if index 3
					// holds b.mp3 while c.mp3 plays, c.mp3 is looked up and may be found at 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							index = newPlaylist.indexOf(activeItem);
							if (index == -1) {
								index = newPlaylist.indexOf(activeItem.filename);
							}
						} else {
							index = -1;
						}
					}
					
					// Set the index on the new playlist
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the rows of the new list show the service's
				// current state.
				newPlaylist.playerState = audioService.getState();
			}
			// This is also reached when the service had no playlist. resumePosition is reset to 0
			// each time a list is handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private ServiceConnection playbackServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The bound service instance is taken from the binder's serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			// The controls are filled as soon as the service connects, before any broadcast
			// arrives.
			updateSeekBar();
			
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}					
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();	
				// A service with no playlist, or with an empty one, takes this screen's list.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The audio service doesn't have a playlist or its playlist doesn't have 
					// any items stored in it so use this activity's playlist.							
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setRestoring(false);
				} else {
					// When the sources match, the screen adopts the service's instance, so both
					// share one list and one current index, and the adapter is pointed at it.
					if (playlist.hasSameSource(servicePlaylist) == true) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setRestoring(false);
					    
					    // Update the adapter to use the new list
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// If set, immediately play the first item
				if (pendingPlaylistRestore == true) {
				    playTrackAt(0);
				    pendingPlaylistRestore = false;
				}
			}

			// The indicators show the modes stored in preferences.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// A new AudioTask is created and started on every connection. onStop cancels it and
			// drops it.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestCacheFile("Audio277427_cache.dat");
			// The task reads its activity field, so it is set before execute.
			audioTask = new AudioTask();
			audioTask.activity = Audio277427.this;
			audioTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// pendingDialogHelper is dropped together with the connection.
			pendingDialogHelper = null;
		}
	};

	/**
	 * Runs off the UI thread to bring the cache service's per-track records in line with the
	 * playlist and with what the playback service is doing. It returns a Boolean that tells
	 * whether any record changed.
	 */
	final class AudioTask extends AsyncTask {
		Audio277427 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			
			if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
	
					// Both cache settings are read once per run.
					boolean keepCachedAudio = CacheSettings.isSharedStorageEnabled();
					boolean autoDownloadAudio = CacheSettings.isQueuedDownloadEnabled();
					
					if (activity.audioService != null) {
						// The service's current item counts only when the service plays this
						// playlist. Otherwise an empty item stands for it, so that no row is taken
						// as active.
						boolean ourPlaylistPlaying = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
						
						AudioItem activeItem; 
						if (ourPlaylistPlaying == true) {
							activeItem = activity.audioService.getCurrentItem();       
						} else {
							activeItem = AudioItem.empty();
						}
				
						int playlistSize = activity.playlist.size();
						for (int i = 0; i < playlistSize; i++) {
							if (isCancelled() == true) {
								break;
							}
							
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String uri = item.filename;
								boolean itemIsActive = item.matches(activeItem);
								
								if (activity.audioCacheService.contains(uri) == true) {
									CacheItem cacheItem = activity.audioCacheService.getItem(uri);
									// A record still marked cached is marked unavailable when
									// shared storage is off or its file no longer exists. For
									// example, with shared storage on and the file deleted,
									// setAvailable(uri, false) runs and changed becomes true. The
									// null and empty uri checks are tested before getFilePath.
									if (cacheItem.cached == true && 
											(keepCachedAudio == false || 
													activity.audioCacheService == null || 
													uri == null || 
													uri.length() == 0 || 
													new File(activity.audioCacheService.getFilePath(uri)).exists() == false)) {				
										activity.audioCacheService.setAvailable(uri, false);
										changed = true;
									}
									
									CacheItem.CacheState cacheState = cacheItem.state;
									// With queued download enabled, a QUEUED record starts
									// downloading. Live items and items that are not cacheable are
									// skipped.
									if (autoDownloadAudio == true && 
										cacheState == CacheItem.CacheState.QUEUED) {
										if (item.isCacheable()) {
											if (item.type.isLive() == false) {
												activity.audioCacheService.downloadAudio(item.filename, false, false);
											}
										}
									} else if (cacheState == CacheItem.CacheState.PLAYING || 
											cacheState == CacheItem.CacheState.STREAMING) {
										// If the item is playing in another activity but
										// the current track isn't this item then the state
										// has to have changed.
										if (ourPlaylistPlaying == false || itemIsActive == false) {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
								
								// The active row takes its state from the service: STREAMING or
								// PLAYING while playing, depending on isStreaming, and PAUSED
								// while paused. A stopped active row keeps what the earlier steps
								// gave it.
								if (ourPlaylistPlaying == true) {
									if (itemIsActive == true) {
										if (activity.audioService.isPlaying() == true) {									
											if (activity.audioService.isStreaming() == true) {
												activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
												changed = true;
											} else {
												activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
												changed = true;
											}
										} else if (activity.audioService.isPaused() == true) {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
											changed = true;
										}
									} 
								}
							}
						}
					} else {
						// No playback service is bound, so only the availability check runs for
						// each row.
						int playlistSize = activity.playlist.size();
						for (int i = 0; i < playlistSize; i++) {							
							if (isCancelled() == true) {
								break;
							}
							
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String uri = item.filename;
	
								if (activity.audioCacheService.contains(uri) == true) {
									CacheItem cacheItem = activity.audioCacheService.getItem(uri);
									if (cacheItem.cached == true && 
											(keepCachedAudio == false || 
													activity.audioCacheService == null || 
													uri == null || 
													uri.length() == 0 || 
													new File(activity.audioCacheService.getFilePath(uri)).exists() == false)) {				
										activity.audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								}
							}
						}					
					}
				}
			}

			// The result is boxed here and unboxed in onPostExecute.
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}		
		
		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the run was not cancelled and a record changed.
			if (isCancelled() == false) {
				if (((Boolean)result).booleanValue() == true) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private static boolean sRetryEnabled = true;
	/**
	 * Static, so every instance of this screen shares one lookup object.
	 */
	private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();
	
	@Override
	protected boolean isParentReachable() {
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio277427_activity_title);
	}

	// Track info dialog
	private View trackInfoView;
	/**
	 * Saved and restored through the instance state, so the info dialog reopens at the same scroll
	 * offset after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is parcelled under "GettingTrackInfo" so that a
	 * lookup interrupted by recreation is started again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewStatus: a live item whose filename equals this value is not fetched again,
	 * and its info shows without any stream statistics.
	 */
	volatile String lastBadHtml;

	/**
	 * Chooses between a list loaded or expanded by the manager and one built directly from the
	 * resource arrays. It is saved across recreation.
	 */
	private boolean playlistExpandable;
	private boolean pendingPlaylistRestore;
	
	boolean showingTrackInfo;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is created, and also when the refresh item was removed.
	 * startRefreshAnimation defers its work while it is null.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Replaced when the manager broadcasts a playlist, and by the service's own instance when both
	 * share a source.
	 */
	private Playlist playlist;
	
	private PlayerType playbackType = PlayerType.STREAM;
	
	private SeekBar seekBar;	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The value -1 means the app name resource has not been resolved yet. onCreate resolves it
	 * once.
	 */
	int appNameResId = -1;
	/**
	 * Records a refresh animation that was requested before the menu existed. onCreateOptionsMenu
	 * replays it, and it survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	// Permission request values
	private int pendingPermRequest = -1;
	private int pendingPermArg = -1;

	// Indicator swatch 
	private int accentColor = 0xdfffffff; // The default is almost opaque
	private int toolbarSwatchColor;
	/**
	 * Colour for the shuffle and repeat indicators when they are inactive. applyThemeColor derives
	 * it from the accent.
	 */
	private int iconColor = 0xdfffffff; // The default is almost opaque

	// Playback service variables
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from calling bindService again while an earlier bind has not connected yet.
	 * onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * The last title passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track text.
	 */
	private String statusText;

	// Toast
	private Toast toast = null;

	// Handles context menu display
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	AudioCacheStore pendingDialogHelper;

	// Broadcasts
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Audio Cache task
	private AudioTask audioTask;

	// Blinking of the current time while paused
	private boolean blinkOn = false;
	/**
	 * The no-argument Handler is tied to the looper of the thread that creates the activity, the
	 * main thread, so runnables posted from lookup tasks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Each run toggles the current-time view between visible and invisible. BlinkController
	 * decides when the runs happen.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int bodyColor) {
		// The value -1 means no toolbar colour was found, and the music controls keep their
		// background.
		if (toolbarColor != -1) {
		    toolbarSwatchColor = toolbarColor;
			View musicControls = (LinearLayout)findViewById(R.id.music_controls);
		    if (musicControls != null) {
		        musicControls.setBackgroundColor(toolbarSwatchColor);
		    }
		}
		
		applyThemeColor(bodyColor);
	}
	
    /**
     * A bodyColor of -1 means the accent is taken from the toolbar theme's text colour. If that
     * theme attribute resolves to 0, the accent keeps its earlier value. iconColor is the theme's
     * inactive variant of the accent and colours the idle indicators.
     */
    private void applyThemeColor(int bodyColor) {
	    if (bodyColor == -1) {
	        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
	        if (toolbarTheme != 0) {
	            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
	        }
	    } else {
	        accentColor = bodyColor;	            
	    }

	    iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
    	    iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, toolbarTheme), accentColor);
        }
        ImageView playButtonView = (ImageView)findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the fields of the same name, so the field views are not cached here.
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButtonView = (ImageView)findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonView = (ImageView)findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleButtonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButtonView != null) {
	        shuffleButtonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButtonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButtonView != null) {
	        repeatButtonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }
    
    /**
     * Yields audio_event.
     */
    private static String buildEventName() {
		return "Audio".toLowerCase(java.util.Locale.getDefault()) + "_event";
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio277427_activity_title);

	    // The controls are inflated into the stub. With NO_ID as the inflated id, the inflated
	    // root keeps the id from its own layout.
	    ViewStub playbackViewStub = (ViewStub)findViewById(R.id.music_controls);
	    if (playbackViewStub != null) {
	    	playbackViewStub.setLayoutResource(R.layout.music_controls);
	    	playbackViewStub.setInflatedId(View.NO_ID);
	    	View playbackView = playbackViewStub.inflate();
	    	if (playbackView == null) {
	    		playbackViewStub.setVisibility(View.GONE);
			}
	    }

        // These lookups come after the stub is inflated, so buttons inside the inflated layout can
        // be found.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
    		playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
        }

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
        
		// The layout must contain the recycler. The code below uses recyclerView without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}

		boolean restoringTrackInfo;
		// restoringTrackInfo is true when a lookup was pending or the info dialog was open. In
		// that case the saved playlist is loaded with an age limit of 0 instead of one day.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before the service binds.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		pendingPlaylistRestore = false;

		// Only when the manager is not loading or expanding does this build or load one. Expandable lists
		// come from the saved file. Others are built directly from the resource arrays.
		if (Audio277427_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, 
										R.array.Audio277427_track_types, 
										R.array.Audio277427_track_files);
			if (playlistExpandable == true) {
				needRefreshAction = true;

				// One day, or 0 while a track-info dialog is being restored.
				long maxPlaylistAge = 0;
				if (showingTrackInfo == false && 
					restoringTrackInfo == false) {
					maxPlaylistAge = DateUtils.DAY_IN_MILLIS;				
				}

				loadPlaylistFile(maxPlaylistAge);
			} else {				
				// A non-expandable list is built synchronously from the resource arrays. The
				// folder is later put in front of asset names when the info dialog opens an asset.
				Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
				plBuilder.folder = "Audio277427/playlist_762079_574534_277427";
				plBuilder = plBuilder.addTracks(this, 	
											R.array.Audio277427_track_files,
											R.array.Audio277427_track_titles,
											R.array.Audio277427_track_descriptions,
											R.array.Audio277427_track_types);
				plBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				plBuilder.playlistMode = getPlaylistMode();
				plBuilder.repeatMode = getRepeatMode();
				plBuilder.activityClassName = getClass().getName();
				
				playlist = plBuilder.build();
				
				refreshAdapter();
			}
		} else {
			// While the manager is busy, expandability is recomputed only on a fresh start. After
			// recreation it comes from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
											R.array.Audio277427_track_types, 
											R.array.Audio277427_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The playlist the manager holds stands until its result arrives.
			playlist = Audio277427_PlaylistManager.getCachedPlaylist();
			refreshAdapter();

			// If the service is expanding on its own thread, 
			// then show the progress indicator.
			if (Audio277427_PlaylistManager.isExpanding(this)) {		
				// startRefreshAnimation defers the animation through startProgressWhenReady,
				// because the menu does not exist yet in onCreate.
				startRefreshAnimation();
			}
		}
		
		// While this screen is shown, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ContentAds.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
		    displayRotation = display.getRotation();
		}
		
		// The colours start from the toolbar theme until onToolbarSwatchReady supplies swatch
		// colours.
		applyThemeColor(-1);
	}

    @Override
	protected void onStart() {
	    super.onStart();

		// Store the player type
		playbackType = PodcastPreferences.getPlayerType(this);
		
		// Connect to the playback service unless it is bound or
		// a bind has already been requested.
		if (serviceBound == false) {
			if (serviceBindRequested == false) {
				serviceBindRequested = true;
				// The bind uses the START action with PLAYER_TYPE 0. BIND_AUTO_CREATE creates the
				// service if it is not running.
				Intent serviceIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.audio.action.START", null, this, AudioService.class);
				serviceIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, 
						playbackServiceConnection, 
						Context.BIND_AUTO_CREATE);
			}
		}
		
		// The cache service is bound whenever it is not bound. Each connection then starts a new
		// AudioTask.
		if (cacheServiceBound == false) {
			bindService(new Intent("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Attach the broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {            		
				registerLocalReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {            		
				registerLocalReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {            		
				registerLocalReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerLocalReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// If the service has not connected yet, this only disables the seek bar. The connection
		// callback fills the bar later.
		updateSeekBar();				
	}
	
    @Override
	protected void onRestart() {
    	super.onRestart();

    	// Check whether the playlist was expanded or saved in the meantime.
		if (playlistExpandable == true) {
			ContentAds.refresh();

			// A playlist expanded while the screen was stopped is taken again through
			// expandPlaylist. A playlist that was only saved is reloaded from the file.
			PlaylistStatus status = Audio277427_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// One day, the same age limit used in onCreate.
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
    }
    
	@Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    @Override
	protected void onPause() {
    	// The list position, the player state and the current index are saved on every pause, and
    	// refreshAdapter reads them back.
    	super.onPause();
    	
    	// Save the position of the list
    	saveListState();
    	
    	// Clear the retain flag
		retainingConfig = false;
    }
    
	@Override
	protected void onUserLeaveHint() {
	}
    
    @Override
	protected void onStop() {
        super.onStop();
        
		// Only expandable lists are saved, and only when the manager is not saving or expanding.
		if (playlistExpandable == true) {
			if (Audio277427_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylistFile();
			}
		}

        // If we are running a background task stop it
        if (audioTask != null) {
        	// cancel(true) may interrupt the task. The task also checks isCancelled before each
        	// row.
        	audioTask.cancel(true);
        	audioTask = null;
        }
    
        // Disconnect from the playback service
    	if (serviceBound == true) {
    		// The flags are cleared so that the next onStart binds again.
    		unbindService(playbackServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
    	}

    	if (cacheServiceBound == true) {
    		unbindService(cacheServiceConnection);
    		cacheServiceBound = false;
    	}

    	// Stop receiving service broadcasts
    	if (audioServiceReceiver != null) {            		
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
    	if (setRingtoneReceiver != null) {            		
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
    	
    	if (playlistManagerReceiver != null) {            		
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
    	if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

    	// Clearing trackTitleView makes the next updateSeekBar write the service's now-playing
    	// text again, because it sets the title only while this field is null.
    	trackTitleView = null;
    	seekBar = null;

    	stopRefreshAnimation();
    }

    @Override
	protected void onDestroy() {
        super.onDestroy();
        
		// A lookup still running is cancelled, and the pending item is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

        audioService = null;
    }
    
	// Called if the configuration is changing
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is shown.
		// onCreate reads 0 when the key is absent.
		if (showingTrackInfo == true && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {		
	    super.onRestoreInstanceState(savedInstanceState);
	}
    
	/**
	 * Seeds the manager with a list built without tracks, then asks it to expand the resource
	 * arrays and save the result to the json file. The answer arrives as PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	private void expandPlaylist() {
		// Start an async request to expand the playlist,
		// which includes all tracks.

		Intent servIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.action.EXPAND", 
									null,
									getApplicationContext(), 
									Audio277427_PlaylistManager.class);

		Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
		plBuilder.folder = "Audio277427/playlist_762079_574534_277427";
		plBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		plBuilder.playlistMode = getPlaylistMode();
		plBuilder.repeatMode = getRepeatMode();
		plBuilder.activityClassName = getClass().getName();
		
		// Store the partial playlist in the playlist manager
		Playlist localPlaylist = plBuilder.build();
		// Until the broadcast arrives, this seed list is what the manager's cache holds, and
		// onCreate's loading branch would show it.
		Audio277427_PlaylistManager.setCachedPlaylist(localPlaylist);
		
		servIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277427_track_files);
		servIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277427_track_titles);
		servIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277427_track_descriptions);
		servIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277427_track_types);
		servIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILENAME", "Audio277427_playlist.json");
		servIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(servIntent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards. It then
	 * scrolls to the listIndex that saveListState stored, which defaults to 0.
	 */
	private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
		        recyclerView.setAdapter(new PlaylistAdapter(this, 
		        											this,
		        											this, 
										            		playlist, 
										            		R.layout.audio_list_row_audio277427));
            } else {
        		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.setPlaylist(playlist);
        		}
            }
	    	
		    // Set the last position stored in the preferences
		    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		    if (preferences != null) {
			    int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}			

			// A pending restore plays the first track when the service is stopped, or when it is
			// paused on a list from another source. The flag is cleared either way.
			if (pendingPlaylistRestore == true && playlist != null && audioService != null) {
				boolean playlistIsSame = playlist.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && playlistIsSame == false)) {
					 playTrackAt(0);
				}
				pendingPlaylistRestore = false;
			}
		}
	}
	
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Sets the current index, hands the playlist to the service and sends the play action with
	 * TRACK_INDEX. Nothing is sent when the adapter has no item at that index or the service has
	 * not connected.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = (AudioItem)adapter.getItem(trackIndex);
		}
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setRestoring(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null,
						Audio277427.this, 
						audioService.getClass());
				
				serviceIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);
				
				// Clear the title in order to handle stream errors correctly
				trackTitleView = null;
				
				// audioService can still be set while serviceBound is false. The bind then reuses
				// the play intent.
				if (serviceBound == false) {
	        		serviceBindRequested = true;
	        		bindService(serviceIntent, 
	        				playbackServiceConnection, 
	        				Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
	        }	
		}
	}

	/**
	 * Applies the mode to the service, to the playlist and to the indicator, then stores its name
	 * in the shared preferences file that getRepeatMode reads. commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
    		audioService.setRepeatMode(newMode);
        }
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
    	updateRepeatIndicator(newMode);

    	// Store the mode so that we can restore it the
    	// next time the app is used.
	    SharedPreferences preferences = getSharedPreferences("com.nortetec.Sholawat.Nissa.Sabyan.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Choosing SHUFFLE shuffles again each time. The service's list is shuffled only when it is a
	 * different instance, so a shared instance is not shuffled twice.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode newMode, String toastMessage) {
		if (playlist != null) {
	    	playlist.playlistMode = newMode;
	    	if (newMode == Playlist.PlaylistMode.SHUFFLE) {
	    		playlist.shuffle();
	    	}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
		    servicePlaylist.playlistMode = newMode;
		    if (newMode == Playlist.PlaylistMode.SHUFFLE) {
		    	if (playlist == null || servicePlaylist.isSameInstance(playlist) == false) {
		    		servicePlaylist.shuffle();
		    	}
		    }
		}
    	updateShuffleIndicator(newMode);

    	// Store the mode so that we can restore it the
    	// next time the app is used.
	    SharedPreferences preferences = getSharedPreferences("com.nortetec.Sholawat.Nissa.Sabyan.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The stored preference wins, and the default is OFF. valueOf throws if the stored text is not
	 * a RepeatMode name. The fallbacks below run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
   	     // Get the desired playback mode
 	    SharedPreferences preferences = getSharedPreferences("com.nortetec.Sholawat.Nissa.Sabyan.AudioActivity", Context.MODE_PRIVATE);
 	    if (preferences != null) {
 	    	repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
 	    }
 	    
        if (repeatMode == null) {
        	if (playlist != null) {
        		repeatMode = playlist.repeatMode;
        	} else if (audioService != null) {
        		repeatMode = audioService.getRepeatMode();
        	} else {
        		repeatMode = Playlist.RepeatMode.OFF;
        	}
        }
        
        return repeatMode;
	}
    
	/**
	 * Works the same way as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode playlistMode = null;
		
   	    // Get the desired playlist mode
 	    SharedPreferences preferences = getSharedPreferences("com.nortetec.Sholawat.Nissa.Sabyan.AudioActivity", Context.MODE_PRIVATE);
 	    if (preferences != null) {
 	    	playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
 	    }
 	    
        if (playlistMode == null) {
        	if (playlist != null) {
        		playlistMode = playlist.playlistMode;
        	} else if (audioService != null) {
    			playlistMode = audioService.getPlaylistMode();
        	} else {
        		playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        	}
        }
        
        return playlistMode;
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is stored. NO_POSITION, which an empty or unlaid-out
			// list gives, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();                              
			if (index == RecyclerView.NO_POSITION) {                              
				index = 0;
			}                              
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}		
			}
		}
	}
  
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
		// When sharing is enabled, the share item is always shown as an action with the share
		// icon. Otherwise the item is removed.
		if (shareMenuEnabled == true) {
		    MenuItem shareItem = menu.findItem(R.id.share);
	      	if (shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	           	if (shareItem != null) {
	        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareItem.setIcon(R.drawable.ic_share_black_24dp);	
	        	}
	     	}
		} else {
		    menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. A deferred animation request is
		// replayed now that the item exists.
		if (needRefreshAction == true) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady == true) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode submenu
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistMode mode = getPlaylistMode();
				int itemId = R.id.shuffle_mode_off;
				// Any mode other than SEQUENTIAL checks the "shuffle on" radio item.
				if (mode != Playlist.PlaylistMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
				
			}
		}
		// Repeat mode submenu
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
		        case OFF:
		        	itemId = R.id.repeat_mode_off;
		        	break;
		        case ONE_TRACK:
		        	itemId = R.id.repeat_mode_single;
		        	break;
		        case ALL_TRACKS:
		        	itemId = R.id.repeat_mode_all;
		        	break;
		        default:
		        	itemId = R.id.repeat_mode_off;
		        	break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
	    
      	return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.share:
			{
				// With a track in the service, the text is the now-playing title, unless it is the
				// no_track text, followed by the filename for URL items. Otherwise describeTrack
				// describes the list's current item. If the result is empty, the text falls back
				// to the app name.
				String shareText = "";
				if (audioService != null && 
					audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem streamInfo = audioService.getCurrentItem();
					if (streamInfo != null && streamInfo.isUrl() == true) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += streamInfo.filename;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {					
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}

				if (shareText == null || shareText.length() == 0) {
					String activityTitle = AppInfo.getName(this, appNameResId);
					shareText = getString(R.string.listening_to, activityTitle);
				}
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				
				result = true;
			}
			break;
		case R.id.refresh:
			{
				// The list position is saved before expansion replaces the list.
				saveListState();
				expandPlaylist();
				
				buildEventName();
				getActivityTitleForAnalytics();
				result = true;
			}			
			break;
		case R.id.shuffle_mode_on:
			// The user has engaged shuffle play
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        	// Returning false lets super.onOptionsItemSelected see the item as well.
        	result = false;
			break;
		case R.id.shuffle_mode_off:
			// The user has turned off shuffle play
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        	result = false;
			break;
		case R.id.repeat_mode_single:
			// The repeat choices apply only while a playlist exists. Otherwise the item falls
			// through to super.
			if (playlist != null) {
	            // The user wants to repeat the current track            	
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
	            // The user has turned off repeat play            	
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
	            // The user wants to repeat all tracks
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
        case R.id.stop:
            {
            	// The stop action is sent only while the service is connected. The item counts as
            	// handled either way.
            	if (audioService != null) {
            		startService(new Intent(audioService.getStopAction(),
            				null,
            				this, 
            				audioService.getClass()));
            	}
            	result = true;
         	}
            break;
		default:
			break;
		}
		
		return result || super.onOptionsItemSelected(item);
	}	

	/**
	 * True only when the service is connected, a playlist exists and both have the same source.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && 
				playlist != null && 
				playlist.hasSameSource(audioService.getPlaylist()));
	}
	
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		// If there is a playlist and the position is valid
		if (playlist != null && playlist.isValidIndex(position) == true) {
			
            AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
	            menu.setHeaderTitle(audioItem.title);

	            menu.add(Audio277427.TRACK_INFO_GROUP,
		          		position,
		          		0,
		          		R.string.audio_context_menu_track_info);
			} else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
            // The ringtone entry needs telephony. hasTelephony also counts a missing
            // TelephonyManager as present.
            if (ringtoneEnabled == true && hasTelephony()) {
          		menu.add(Audio277427.RINGTONE_GROUP, 
          				position,
          				0,
          				R.string.audio_context_menu_ringtone);
    		}

            if (notificationEnabled == true) {
    			menu.add(Audio277427.NOTIFICATION_GROUP, 	
    					position, 
    					0,
    					R.string.audio_context_menu_notification_sound);
    		}
    		
    		if (alarmEnabled == true) {
	      		menu.add(Audio277427.ALARM_GROUP, 			
	      				position, 
	      				0,
	      				R.string.audio_context_menu_alarm_sound);
	    	}
			
            if (shareEnabled == true) {
           		menu.add(Audio277427.SHARE_GROUP, 	position, 0, R.string.audio_context_menu_share);
            }
		}	    
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		int index = item.getItemId();
		// The item id is the row position. An id of -1 is passed on to super.
		if (index != -1) {
			switch (item.getGroupId()) {
			case Audio277427.RINGTONE_GROUP: 
				if (ringtoneEnabled == true) {
					// The write-settings grant is checked first. Without it, the settings screen
					// is shown, and onActivityResult then continues with requestStoragePermission.
					if (canWriteSettings()) {
						requestStoragePermission(Audio277427.REQUEST_SET_RINGTONE, index);
					} else {
						requestWriteSettings(Audio277427.REQUEST_SET_RINGTONE, index);
					}
				}
				break;
			case Audio277427.NOTIFICATION_GROUP:
				if (notificationEnabled == true) {
					if (canWriteSettings()) {
						requestStoragePermission(Audio277427.REQUEST_SET_NOTIFICATION, index);
					} else {
						requestWriteSettings(Audio277427.REQUEST_SET_NOTIFICATION, index);
					}
				}
				break;
			case Audio277427.ALARM_GROUP:
				if (alarmEnabled == true) {
					if (canWriteSettings()) {
						requestStoragePermission(Audio277427.REQUEST_SET_ALARM, index);
					} else {
						requestWriteSettings(Audio277427.REQUEST_SET_ALARM, index);
					}
				}
				break;
			case Audio277427.SHARE_GROUP:
				if (shareEnabled == true) {	
					Intent sendIntent = null;
					if (playlist != null) {
						// Get the related audio item
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);

							if (shareText == null || shareText.length() == 0) {
								String activityTitle = AppInfo.getName(this, appNameResId);
								shareText = getString(R.string.listening_to, activityTitle);
							}

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);							
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case Audio277427.ALLOW_DELETE_FILE_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// The cached file is deleted by a direct call when the cache service is
						// bound, and through a DELETE intent to the service otherwise.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.filename);
						} else {
							Intent serviceIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.DELETE",
									null,
									getApplicationContext(), 
									AudioCacheService.class);

							serviceIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI", audioItem.filename);
							startService(serviceIntent);
						}
					}
				}
				break;
			case Audio277427.TRACK_INFO_GROUP:
	            {
					if (playlist != null) {
						// Get the related audio item
						AudioItem audioItem = playlist.getItem(index);
				
	                    if (audioItem != null) {
	                    	audioItem.type.isLive();
	                    	// Only the item is stored here. onPrepareDialog for PROGRESS_DIALOG
	                    	// starts the lookup.
	                    	pendingTrackItem = audioItem;
	                    	showDialog(Audio277427.PROGRESS_DIALOG);
	                    }
	                }
	            }
				break;
			case Audio277427.BACKGROUND_CACHE_AUDIO_FILE_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isCacheable() == true) {
							if (audioItem.type.isLive() == false) {
								if (audioCacheService != null) {
									// The intent path sends AUTOPLAY false here and true in the
									// foreground case, which matches the third argument of
									// downloadAudio.
									audioCacheService.downloadAudio(audioItem.filename, false, false);
								} else {
									Intent serviceIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(), 
											AudioCacheService.class);
		
									serviceIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI", audioItem.filename);
									serviceIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
				}
				break;					
			case Audio277427.CACHE_AUDIO_FILE_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isCacheable() == true) {
							if (audioItem.type.isLive() == false) {
								if (audioCacheService != null) {
									// With autoplay, AudioCacheServiceReceiver plays the row once
									// the file is in the cache.
									audioCacheService.downloadAudio(audioItem.filename, false, true);
								} else {
									Intent serviceIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(), 
											AudioCacheService.class);
		
									serviceIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI", audioItem.filename);
									serviceIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUTOPLAY", true);
									startService(serviceIntent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;
			case Audio277427.REWIND_AUDIO_FILE_GROUP:
				if (audioService != null && playlist != null) {
					boolean changed;
					// For the active track the player seeks to 0 and the cached progress is
					// cleared. For any other row only the cached progress is cleared, and only
					// while the cache service is bound.
					if (isPlayingPlaylist() == true && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setRestoring(false);
						audioService.seekTo(0);
		        		if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getFilename(index), 0);
						}
		        		changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getFilename(index), 0);
						changed = true;
					} else {
						changed = false;
					}
					
					if (changed == true) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case Audio277427.REMOVE_CACHED_AUDIO_FILE_GROUP:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Cancels a download in progress for the item's filename.
							audioCacheService.cancelDownload(audioItem.filename);
						}
					}
				}
				break;
			case Audio277427.START_AUDIO_FILE_GROUP:
				{
					playTrackAt(index);

					buildEventName();
					getActivityTitleForAnalytics();
		        }
				break;
			case Audio277427.RESUME_AUDIO_FILE_GROUP:
				{
					playTrackAt(index);

					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case Audio277427.PAUSE_AUDIO_FILE_GROUP:
				{
		            boolean isActive = false;
		            // Pause and stop act only on the row the service is currently playing from
		            // this list. Other rows are ignored.
		            if (isPlayingPlaylist() == true && playlist.isCurrentIndex(index)) {
            			isActive = true;
            		}

					if (isActive == true) {
        				audioService.resumePosition = 0;
        				audioService.setRestoring(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(),
		        				null,
		        				this, 
				    			audioService.getClass());

						startService(serviceIntent);
					}
				}
				break;
			case Audio277427.STOP_AUDIO_FILE_GROUP: 
				{
		            boolean isActive = false;
		            if (isPlayingPlaylist() == true && playlist.isCurrentIndex(index)) {
            			isActive = true;
            		}

					if (isActive == true) {
 	        		    audioService.resumePosition = 0;
 	        		    audioService.setRestoring(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(),
								null,
		        				this, 
		        				audioService.getClass());
		        		startService(serviceIntent);
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	private void requestStoragePermission(int requestMode, int index) {
		// The pending values are stored first, because the dialog callbacks and
		// onRequestPermissionsResult read them.
		pendingPermRequest = requestMode;
		pendingPermArg = index;
		
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						   new DialogInterface.OnClickListener() {
		           @Override
		           public final void onClick(DialogInterface dialog, int which) {
					     	switch (which) {
		     	            case DialogInterface.BUTTON_POSITIVE:
			     	    		ActivityCompat.requestPermissions(Audio277427.this, 
			     	    				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
			     	    				pendingPermRequest);
			     	    		break;
		     	            default:
		            	    	pendingPermRequest = -1;
		        	    		pendingPermArg = -1;
			        	    	break;
			     	    	}
				       }
						},
						new DialogInterface.OnCancelListener() {
		           @Override
		           public final void onCancel(DialogInterface dialog) {
					    	pendingPermRequest = -1;
	    	    			pendingPermArg = -1;
				       }
				   	});
			} else {
				// We need to request a permission during runtime
    			ActivityCompat.requestPermissions(Audio277427.this, 
    						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
    						requestMode);
			}
		} else {
			// The permission is already granted, so the item is set at once and the pending values
			// are cleared.
			switch (requestMode) {
	     	case REQUEST_SET_RINGTONE:
	    		setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
	    		break;
	     	case REQUEST_SET_NOTIFICATION:
	    		setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	     	case REQUEST_SET_ALARM:
	    		setAsRingtone(index, RingtoneManager.TYPE_ALARM);
	    		break;
	     	default:
	     		break;
			}	
	    	pendingPermRequest = -1;
	    	pendingPermArg = -1;
		}
	}	

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener. Only BUTTON_POSITIVE proceeds, and the negative button
		// falls into the listener's default branch, which clears the pending request.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // The request code chooses the RingtoneManager type, and the row comes from
	    // pendingPermArg. An empty grantResults, which a cancelled request gives, does nothing.
	    // The pending values are cleared in every case.
	    switch (requestCode) {
	    case REQUEST_SET_RINGTONE:
	        // If the request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermArg, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	    case REQUEST_SET_NOTIFICATION:
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermArg, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
	    case REQUEST_SET_ALARM:
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermArg, RingtoneManager.TYPE_ALARM);
	        }
	        break;
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
	    }
	    
    	pendingPermRequest = -1;
    	pendingPermArg = -1;
	}

	private void requestWriteSettings(int permCode, int position) {
		// The system settings screen for this package is opened with REQUEST_WRITE_SETTINGS as its
		// result code. Declining clears the pending values.
		pendingPermRequest = permCode;
		pendingPermArg = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE: 
										// Request WRITE_SETTINGS permission 
										// from the system settings.
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse("package:com.nortetec.Sholawat.Nissa.Sabyan"));
										startActivityForResult(intent, Audio277427.REQUEST_WRITE_SETTINGS);
										break;
									default:
						            	pendingPermRequest = -1;
						        		pendingPermArg = -1;
										break;
									}
								}
					    	}, 
					   	  new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
						    	pendingPermRequest = -1;
		    	    			pendingPermArg = -1;
					       	}
					  	  });
	}

    private boolean canWriteSettings() {
    	boolean result = true;    	
    	// Below API 23 there is no runtime write-settings grant, so the result stays true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		result = Settings.System.canWrite(this);
    	}

    	return result;
    }

	/**
	 * May be called from a lookup task's callback. The dialog work is posted to the main-thread
	 * handler, and the pending state is cleared before the post.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamStats streamStats) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(Audio277427.PROGRESS_DIALOG);

					// Setup the information
					if (streamStats != null && streamStats != StreamStats.none()) {
						String lineEnding = System.getProperty("line.separator");
						
						if (streamStats.getSongTitle().length() > 0) {
							// The song title follows after two line separators. For example, title
							// "Radio" and song "X" give "Radio", a blank line, then "X".
							trackInfoTitle = audioItem.title + lineEnding + lineEnding + streamStats.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// One line each: online or offline (from a non-zero status), current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						trackInfoShoutcast = (streamStats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnding +
							getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) + lineEnding +	
							getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + lineEnding + 
							getString(R.string.metadata_max_listeners, streamStats.maxListeners) + lineEnding +
							getString(R.string.metadata_bitrate, streamStats.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(Audio277427.STREAM_INFO_DIALOG);
					
					isNewStatus(audioItem.filename);
				}
			});
		}
	}

	/**
	 * Gives false for a null url, and true for any url that differs from lastBadHtml. For example,
	 * with lastBadHtml null and url "a", the result is true.
	 */
	private boolean isNewStatus(String url) {
		boolean result = false;
		
		if (url != null) {
			if (url.equals(lastBadHtml) == false) {
				result = true;
			}
		}
		
		return result;
	}

	// The lookup has answered, so no task or item is pending any more.
	void clearTrackInfoState() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	// A newly filled info dialog opens at its top.
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	// An empty title reads as the no-title text, as the dialog shows it.
	void bindTrackInfoFields() {
		if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
			trackInfoTitle = getString(R.string.track_has_no_title);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		
		switch (id) {
		case Audio277427.PROGRESS_DIALOG:
			{
				ProgressDialog progressDlg = new ProgressDialog(this);
				dlg = progressDlg;

				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);

				// Cancelling the progress dialog cancels the lookup and drops the pending item, so
				// a late result finds nothing pending.
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(Audio277427.PROGRESS_DIALOG);
						}
					}
				});
			}
			break;
		case Audio277427.STREAM_INFO_DIALOG:
			{
				// The view is kept in a field so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    							@Override
			    							public void onClick(DialogInterface dialog, int whichButton) {		    						
			    								showingTrackInfo = false;
			    							}
										}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									        @Override
									        public void onCancel(DialogInterface dialog) {
												showingTrackInfo = false;
									        } 
										}).create();
			}
			break;
		default:
			dlg = super.onCreateDialog(id);
		}
		
		return dlg;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case Audio277427.STREAM_INFO_DIALOG:
		    {
		    	// Each section's heading, divider and text are shown together only when its field
		    	// holds text. Otherwise all three are GONE.
		    	if (showingTrackInfo == true) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleTextView.setText(trackInfoTitle);
							} else {
								titleTextView.setText(getString(R.string.track_has_no_title));
							}
						}

						View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
						View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeadingTextView != null) {
								artistHeadingTextView.setVisibility(View.VISIBLE);
							}
							if (artistDividerView != null) {
								artistDividerView.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeadingTextView != null) {
								artistHeadingTextView.setVisibility(View.GONE);
							}
							if (artistDividerView != null) {
								artistDividerView.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}
						
						View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
						View albumDividerView = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeadingTextView != null) {
								albumHeadingTextView.setVisibility(View.VISIBLE);
							}
							if (albumDividerView != null) {
								albumDividerView.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeadingTextView != null) {
								albumHeadingTextView.setVisibility(View.GONE);
							}
							if (albumDividerView != null) {
								albumDividerView.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}

						View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
						View yearDividerView = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeadingTextView != null) {
								yearHeadingTextView.setVisibility(View.VISIBLE);
							}
							if (yearDividerView != null) {
								yearDividerView.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeadingTextView != null) {
								yearHeadingTextView.setVisibility(View.GONE);
							}
							if (yearDividerView != null) {
								yearDividerView.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeadingTextView != null) {
								shoutcastHeadingTextView.setVisibility(View.VISIBLE);
							}
							if (shoutcastDividerView != null) {
								shoutcastDividerView.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeadingTextView != null) {
								shoutcastHeadingTextView.setVisibility(View.GONE);
							}
							if (shoutcastDividerView != null) {
								shoutcastDividerView.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
						
						View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeadingTextView != null) {
								descriptionHeadingTextView.setVisibility(View.VISIBLE);
							}
							if (descriptionDividerView != null) {
								descriptionDividerView.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after layout has measured
									// the new description. Without a description no scroll is
									// restored.
									scrollView.post(new Runnable() { 
										@Override
										public void run() { 
											scrollView.scrollTo(0, trackInfoScrollY);
										} 
									});
								}
							}
						} else {
							if (descriptionHeadingTextView != null) {
								descriptionHeadingTextView.setVisibility(View.GONE);
							}
							if (descriptionDividerView != null) {
								descriptionDividerView.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
		    }
			break;
		case Audio277427.PROGRESS_DIALOG:
			{
				AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// A live item is fetched by URL unless isNewStatus says this filename matches
					// lastBadHtml. A file item is read as an asset or as a file.
					if (trackItem.type.isLive() == true) {
						if (isNewStatus(trackItem.filename) == true) {
							pendingTrackItem = trackItem;
							
		                    UrlTrackInfoTask urlTask = new UrlTrackInfoTask(new TrackInfoLoadListener(this, trackItem));
		                    trackInfoTask = urlTask;
		                    urlTask.execute(trackItem.filename);
						} else {
							// Show the cached information							
							showTrackInfo(trackItem, StreamStats.none());
						}
					} else {							
						pendingTrackItem = trackItem;

						TrackInfoExpandListener trackInfoTaskListener = new TrackInfoExpandListener(this, trackItem);

		            	if (trackItem.isAsset()) {
	                		AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoTaskListener);
	                		trackInfoTask = assetTask;
	                    	try {
	                    		String trackInfoTaskEntryName = trackItem.filename;
	                    		String folder = playlist != null ? playlist.folder : null;
	                        	// Assets sit under the playlist folder when one is set. For
	                        	// example, "a.mp3" in folder "audio" opens "audio/a.mp3". Without
	                        	// a playlist yet, as after a rotation, the item's own info shows.
	                        	if (folder != null && "".equals(folder) == false) {
	                        		trackInfoTaskEntryName = folder + "/" + trackInfoTaskEntryName;
	                    		}
	                    		
								assetTask.execute(getAssets().openFd(trackInfoTaskEntryName));
	                    	} catch (IOException e) {
	                    		// openFd throws for a missing asset or a compressed one. The
	                    		// pending lookup is dropped and, on the UI thread, the info dialog
	                    		// shows what the item itself holds.
	                    		e.printStackTrace();
	                    			
	                    		trackInfoTask = null;
	                    		pendingTrackItem = null;

	                    		if (handler != null) {
	                				handler.post(new TrackInfoFallbackRunnable(this, trackItem));
	                			}
	                    	}
		            	} else {
		            		FileTrackInfoTask fileTask = new FileTrackInfoTask(trackInfoTaskListener);
		            		trackInfoTask = fileTask;
	                		fileTask.execute(trackItem.filename);
		               	}
					}
				} else {
					// No pending item, for instance after a cancel, so the progress dialog is
					// closed with an error toast.
					if (handler != null) {
	                	handler.post(new ShowTrackInfoErrorRunnable(this));
	            	}
				}
		    }
			break;
		default:
			break;
		}
    }

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data) {
		if (requestCode == Audio277427.REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermArg != -1) {
					requestStoragePermission(pendingPermRequest, pendingPermArg);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermArg = -1;
			}
		}
		
		super.onActivityResult(requestCode, 
							   resultCode,
								 data);
	}

	/**
	 * A null TelephonyManager counts as having telephony. PHONE_TYPE_NONE means there is none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
	}
	
	private void setAsRingtone(int index, int type) {
        // The string "mounted" matches Environment.MEDIA_MOUNTED. Without mounted external
        // storage, the toast names the requested sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
        	if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {					
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					// Live streams cannot be set. The ringtone type also needs telephony.
					// Everything else is handed to SetRingtoneService with the item, the folder
					// and the type.
					if (audioItem.type.isLive() == true) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(Audio277427.this, SetRingtoneService.class);
							serviceIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				} else {					
					Toast.makeText(Audio277427.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
        	} else {
        		Toast.makeText(Audio277427.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
	}

	private String getTypeLabel(int type) {
		String label = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types have labels. Any other value throws
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}
	
	/**
	 * Builds the share text inside the listening_to string. Title "A" with artist "B", year "C"
	 * and a remote uri "u" gives "A (B, C) u". An empty title falls back to the uri alone, and a
	 * null item gives an empty text.
	 */
	private String describeTrack(AudioItem item) {
		String trackTitle = "";

		if (item != null) {
			trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean showArtist = false;	            				
				if (artist != null && artist.length() > 0) {
					showArtist = true;
				}
				boolean showAlbum = false;
				if (album != null && album.length() > 0) {
					showAlbum = true;
				}
				boolean showYear = false;
				if (year != null && year.length() > 0) {
					showYear = true;
				}
				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty, and the present parts are joined with ", ".
				if (showArtist == true || showAlbum == true || showYear == true) {
					trackTitle += " (";
	    					
					if (showArtist) {
						trackTitle += artist;
						if (showAlbum) {
							trackTitle += ", " + album;
						}
						if (showYear) {
							trackTitle += ", " + year;
						}
					} else if (showAlbum) {
						trackTitle += album;
						if (showYear) {
							trackTitle += ", " + year;
						}
	            	} else if (showYear) {
						trackTitle += year;
					}
    				trackTitle += ")";
				}
				
				if (item.isUrl()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.filename;
				}
				
			} else {
				String address = item.filename;
				if (address != null && address.length() > 0) {
					trackTitle = item.filename;
				} else {
					trackTitle = "";
				}
			}
		}
		
		// The text is always wrapped in the listening_to string, even when trackTitle is empty.
		return getString(R.string.listening_to, trackTitle);
	}
	
	// View on click callback
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					// The play button resends the whole playlist and plays its current index, or 0
					// when there is no playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
		    				     					null,
		    				     					Audio277427.this, 
		    				     					audioService.getClass());
		    				
		    		serviceIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.TRACK_INDEX", trackIndex);
		    		serviceIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.PLAYER_TYPE", 0);
		    		startService(serviceIntent);
		    		
		    		buildEventName();
		    		getActivityTitleForAnalytics();
	    		}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
			    				     				null,
			    				     				this, 
			    				     				audioService.getClass());
		    		startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
			    				     				null,
			    				     				this, 
			    				     				audioService.getClass());
			    		
		    		startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
	            // Previous and next drive the service when it plays this list. Otherwise they only
	            // move the local index and redraw the rows, and nothing plays.
	            if (isPlayingPlaylist() == true) {
	    			Intent serviceIntent = new Intent(audioService.getPreviousAction(),
	    									     				null,
	    									     				this, 
	    									     				audioService.getClass());
	    					
	    					startService(serviceIntent);
	            } else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	            }
			} else if (id == R.id.next) {
	            if (isPlayingPlaylist() == true) {
	    			Intent serviceIntent = new Intent(audioService.getNextAction(),
	    								     				null,
	    								     				this, 
	    								     				audioService.getClass());
	    					
	    			startService(serviceIntent);
	            } else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceSource.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	            }
			} else if (id == R.id.indicator_shuffle) {
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
		
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
		        	setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, 
		                    		getString(R.string.audio_shuffle_is_on));
				} else {
		        	setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, 
		                    		getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and shows a toast
				// for each step.
				switch (repeatMode) {
		        case OFF:
		            // Turn on repeat play of the current track
	            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
		                          getString(R.string.repeating_current_song));		        	
		        	break;
				case ONE_TRACK:
		            // Turn on repeat play of all the tracks in the playlist
	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
			                          		getString(R.string.repeating_all_songs));	    			
					break;
				case ALL_TRACKS:
		            // Turn off repeat
		        	setRepeatMode(Playlist.RepeatMode.OFF, 
			                          getString(R.string.repeat_is_off));	        	
					break;
				default:
					break;
				}
			}
		}
	}	

	private void startRefreshAnimation() {
		// Before the menu exists, the request is recorded in startProgressWhenReady, and
		// onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}			
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// The bar is looked up on every call, because onStop nulls the field. It is enabled only
		// while the service plays this list.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist() == true) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack() == true) {
					// The maximum is the duration, so progress values and seeks share the
					// service's position units.
					seekBar.setMax(audioService.getDuration());
				
					// Update the current title, only set the field if it
					// hasn't already been set by another event.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
								
					int trackPos = audioService.getPosition();
					// A position of -1 means the service has no position yet, and the controls
					// then show 0:00.
					if (trackPos != -1) {
						seekBar.setProgress(trackPos);
						setCurrentTime(TimeFormatter.format(trackPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying() == true) {
						// The updater is posted once a second while the service is playing. It
						// reposts itself until playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Programmatic setProgress calls also land here with fromUser false, and
							// skipping them keeps broadcast updates from seeking the player.
							if (fromUser == true) {
								if (audioService != null) {
						        	// Update the state
									if (isPlayingPlaylist() == true) {
										audioService.seekTo(progress);
									}
						        	
						        	// Set the display
									setCurrentTime(TimeFormatter.format(progress));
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
				// The buttons are synced with the service each time the bar is refreshed.
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

    /**
     * Reposts itself every 1000 ms while the service reports playing. It stops when playback
     * stops, or when the seek bar has been nulled by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
    		if (audioService != null) {
				if (seekBar != null) {
		    		int position = audioService.getPosition();
		    		if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}				
		    		
		    		if (audioService.isPlaying() == true) {
		    			seekBar.postDelayed(progressUpdater, 1000);
		    		}
		    	}
        	}
		}
		
	};

	// Playlist
	private void loadPlaylistFile(long maxPlaylistAge) {
		Intent servIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.action.LOAD", 
									null,
									this, 
									Audio277427_PlaylistManager.class);

		servIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILENAME", "Audio277427_playlist.json");
		servIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(servIntent);
	}

	private void savePlaylistFile() {
		Intent servIntent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.Audio277427.PlaylistManager.action.SAVE", 
									null,
									this, 
									Audio277427_PlaylistManager.class);

		servIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.PlaylistManager.extra.FILENAME", "Audio277427_playlist.json");

		// Store the current playlist in the playlist manager
		Audio277427_PlaylistManager.setCachedPlaylist(playlist);
		
		startService(servIntent);
	}

	// Player buttons
	private void updatePlayButtons(boolean playing) {
		// "Playing" counts only when the service is playing this list. If both buttons are found,
		// exactly one of them is visible.
		playing = playing && isPlayingPlaylist();
		
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (playing == true) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (playing == true) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }

	// Indicators
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the accent colour. Every other mode
        // resets the shuffle icon and tints it with iconColor.
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (mode) {
            case SEQUENTIAL:
    		    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          		indicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	            break;
            case SHUFFLE:
            	indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	        	break;
            default:
    		    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          		indicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            	break;
            }
        }
    }
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the accent
        // colour, while OFF and unknown modes use iconColor.
        ImageView indicatorButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            switch (mode) {
            case OFF:
            	indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          		indicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	        	break;
            case ONE_TRACK:
            	indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            	indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            	break;
            case ALL_TRACKS:
            	indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	indicatorButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
            	indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            	break;
            default:
            	indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          		indicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            	break;
            }
        }
    }

	// Toasts
    private void showToast(String message) {
    	// Empty or null messages are skipped. A single Toast is created lazily and reused, so a
    	// new message replaces the one shown.
    	if (message != null && message.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	        	toast.setText(message);
	        	toast.show();
	        }
     	}
    }
    
    // Status text
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
        	totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
        	totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
    	// statusText is updated even when the view cannot be found, so it is still saved and
    	// compared with the no_track text.
    	this.statusText = title;
    	
    	if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(title);
        }    	
    }
}
