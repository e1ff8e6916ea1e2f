/*
 * A started and bound Android service that owns one MediaPlayer at a time. Commands arrive as
 * intents in onStartCommand, move the Playlist's current index and call playCurrent, which builds
 * a fresh player, sets its source and prepares it asynchronously. onPrepared starts playback and
 * onCompletion asks the playlist for the next track. Every state change goes through setState,
 * which mirrors the state into the playlist and broadcasts it. Bound clients read state, position
 * and the playlist directly through the binder.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist the screens hand it, one track after another by the playlist's repeat and
 * shuffle modes, and tells the screens of every change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String TAG = "AudioService";
	private static final String ACTION_PREFIX = "com.nortetec.Sholawat.Nissa.Sabyan.audio.action.";
	private static final String BROADCAST_PREFIX = "com.nortetec.Sholawat.Nissa.Sabyan.broadcast.";
	private static final String EXTRA_PREFIX = "com.nortetec.Sholawat.Nissa.Sabyan.extra.";

	/** Where the next prepared track starts, in milliseconds, when restoring. */
	public int resumePosition;

	/**
	 * Set by setRestoring and cleared by onPrepared after the next prepared track, so
	 * resumePosition is applied at most once.
	 */
	private boolean restoring;
	/**
	 * Recomputed in playCurrent for each track: true only for a URL, live or podcast item that has
	 * no downloaded copy.
	 */
	private boolean streaming;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// A null intent or an unknown action matches no branch, so the service only returns
		// START_NOT_STICKY.
		if (getPlayAction().equals(action)) {
			// -1 when no index is given; with a paused track that resumes it, and otherwise
			// setCurrentIndex ignores -1, so the current track, or the first one chosen by next,
			// is played.
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			// Resumes only when paused and the request names no track or the loaded one; any other
			// index starts that track from its beginning.
			if (state == PlaybackState.Paused && (index == -1 || isCurrentTrack(index))) {
				player.start();
				setState(PlaybackState.Playing);
			} else if (playlist != null) {
				playlist.setCurrentIndex(index);
				// Still -1 only when no track was ever current and the index was invalid, so next
				// picks the first entry of the play order.
				if (playlist.getCurrentIndex() == -1) {
					playlist.next(Playlist.AdvanceSource.MANUAL);
				}
				// A started track begins a new shuffled order of every track, itself first.
				if (playlist.playlistMode == Playlist.PlaylistMode.SHUFFLE) {
					playlist.shuffle();
				}
				playCurrent();
			}
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL)) {
				playCurrent();
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				playCurrent();
			}
		}
		// The START action only creates the service.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	PlaybackState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	// A track is loaded in the player: playing or paused.
	boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	// Playing from the network, not from an asset, a file or a downloaded copy.
	boolean isStreaming() {
		return streaming;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		if (currentItem == null || state == PlaybackState.Stopped) {
			return getString(R.string.no_track);
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : getString(R.string.track_has_no_title);
	}

	// Milliseconds, or -1 while no track is loaded.
	int getDuration() {
		// Guarded by hasTrack: the player is null once stopped, and a player that is still
		// preparing is not queried.
		return hasTrack() ? player.getDuration() : -1;
	}

	int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	void seekTo(int millis) {
		if (hasTrack()) {
			player.seekTo(millis);
		}
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A newly set playlist learns the current playback state at once, because setState only
		// updates the playlist held at that time.
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	// While restoring, the next prepared track starts at resumePosition.
	void setRestoring(boolean restoring) {
		this.restoring = restoring;
	}

	private boolean isCurrentTrack(int index) {
		// Compares by type and filename, not by index, so the same track at another index still
		// counts as current.
		return playlist != null && AudioItem.same(playlist.getItem(index), currentItem);
	}

	// Assets come from the playlist's folder and a remote file from its downloaded copy when
	// there is one; other files and URLs are handed to the player as they are.
	private void playCurrent() {
		// A null item, which comes from an empty playlist or one with no current track, stops
		// playback instead of playing.
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			stop();
			return;
		}
		// The old player is released before a new one is made, so two players never play at once;
		// the listeners are attached before prepareAsync, so onPrepared cannot be missed.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		File copy = item.cachedCopy();
		// A URL track with a cached copy plays the local file and does not count as streaming.
		streaming = item.isUrl() && copy == null;
		try {
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
				// The offset and length select the asset's bytes within the descriptor, which is
				// closed once the data source is set.
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				player.setDataSource(copy != null ? copy.getPath() : item.filename);
			}
			// The broadcasts go out before prepareAsync, so the screens show the new title while
			// the track prepares.
			setState(PlaybackState.Preparing);
			sendNowPlayingText();
			sendBroadcast(newBroadcast("TRACK_CHANGED"));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Cannot play " + item.filename, e);
			fail(getString(R.string.unable_to_play_track, item.title));
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendNowPlayingText();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail(String message) {
		stop();
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The seek happens before start, so a restored track begins at resumePosition; a position
		// of 0 or less starts at the beginning.
		if (restoring && resumePosition > 0) {
			mp.seekTo(resumePosition);
		}
		restoring = false;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC lets ONE_TRACK replay the same item; when next returns false, as after the
		// last track with repeat OFF, playback stops.
		if (playlist != null && playlist.next(Playlist.AdvanceSource.AUTOMATIC)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.unable_to_play_track, currentItem != null ? currentItem.title : ""));
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
		// it as well.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = newBroadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition());
		sendBroadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		sendBroadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
