/*
 * Keeps a track list, a current index and a permutation that is used only in shuffle mode; next
 * and previous walk either the identity order or that permutation and apply the repeat mode at the
 * ends. AudioService drives it and writes playerState into it. PlaylistBuilder assembles a
 * playlist from resource arrays, expanding podcast feeds over the network, and can be cancelled
 * from another thread through its volatile state. PlaylistLoader saves a playlist as JSON in
 * app-private storage and reads it back, reporting progress through its own state field.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play order for shuffling, and the repeat
 * and shuffle modes. Its id is its asset folder, so a loaded or expanded playlist keeps its source.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	// AUTOMATIC is the player moving on at a track's end; MANUAL is the user asking for it.
	public enum AdvanceSource { MANUAL, AUTOMATIC }

	/**
	 * id and folder always hold the same value, set once in the constructor.
	 */
	final String id;
	final String folder;
	String name;
	String description;
	String album;
	String artist;
	String artwork;
	LoadMode loadMode = LoadMode.AUTOMATIC;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	String activityClassName;
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * A copy of the list given to the constructor, so later changes to the caller's list do not
	 * reach the playlist.
	 */
	private final List<AudioItem> items;
	// order[n] is the item played n-th; it is the identity until shuffle.
	private int[] order;
	/**
	 * -1 means no current track; setCurrentIndex, next and previous only ever store a valid index
	 * here.
	 */
	private int currentIndex = -1;
	private final Random random = new Random();

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.folder = id;
		this.items = new ArrayList<AudioItem>(items);
		// Sized once from the items, which never change afterwards, so the permutation always has
		// one slot per track.
		order = new int[items.size()];
		for (int n = 0; n < order.length; n++) {
			order[n] = n;
		}
	}

	// Logs where a playlist hand-over comes from when verbose logging is on.
	static void trace() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			// The new Throwable is logged only for its stack trace, which shows the caller.
			Log.v(TAG, "playlist hand-over", new Throwable());
		}
	}

	// A playlist must be expanded when one of its tracks is a podcast feed.
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Pairs are counted up to the shorter of the two arrays, and an unknown type name makes
		// parse throw.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getFilename(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.filename : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	// An invalid index leaves the current track as it is.
	void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	boolean isCurrentIndex(int index) {
		// -1 never counts as current, not even while currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOf(String filename) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by filename alone and ignores the type, unlike indexOf(AudioItem).
			if (items.get(i).filename != null && items.get(i).filename.equals(filename)) {
				return i;
			}
		}
		return -1;
	}

	// Same source: built from the same folder.
	boolean hasSameSource(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	// Same source, the same tracks in the same places and the same current track.
	boolean isSameAs(Object other) {
		// A different source id, length or current index returns false before any track is
		// compared.
		if (!(other instanceof Playlist) || !hasSameSource((Playlist) other)
				|| ((Playlist) other).size() != size() || ((Playlist) other).currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(((Playlist) other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	// The same play order, as one shared instance always has.
	boolean isSameInstance(Playlist other) {
		return other == this || (other != null && java.util.Arrays.equals(order, other.order));
	}

	// A new play order; the current track is played first in it.
	void shuffle() {
		List<Integer> shuffled = new ArrayList<Integer>();
		for (int n = 0; n < items.size(); n++) {
			// The current track is left out of the shuffle and put back in front, so playback goes
			// on from it; with no current track, every index is shuffled.
			if (n != currentIndex) {
				shuffled.add(n);
			}
		}
		Collections.shuffle(shuffled, random);
		if (isValidIndex(currentIndex)) {
			// For four items with currentIndex 2 and the rest shuffled to [3,0,1], order becomes
			// [2,3,0,1].
			shuffled.add(0, currentIndex);
		}
		// shuffled holds exactly order.length entries whether or not there was a current track, so
		// every slot is overwritten.
		for (int n = 0; n < order.length; n++) {
			order[n] = shuffled.get(n);
		}
	}

	/**
	 * A linear search for where an item index sits in the play order; for a valid index it always
	 * finds one, because order is a permutation.
	 */
	private int position(int index) {
		for (int n = 0; n < order.length; n++) {
			if (order[n] == index) {
				return n;
			}
		}
		return -1;
	}

	private int[] playOrder() {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			return order;
		}
		// Sequential mode builds a fresh identity array on every call, so the stored permutation
		// survives a switch to sequential and back.
		int[] sequential = new int[items.size()];
		for (int n = 0; n < sequential.length; n++) {
			sequential[n] = n;
		}
		return sequential;
	}

	/**
	 * Moves to the track after the current one and tells whether there is one. At a track's end
	 * ONE_TRACK plays it again; after the last track ALL_TRACKS starts over and OFF stops.
	 */
	boolean next(AdvanceSource source) {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track, next starts at the first entry of the play order instead of
		// advancing, whatever the source.
		if (currentIndex == -1) {
			currentIndex = playOrder()[0];
			return true;
		}
		// ONE_TRACK holds only for automatic advances; a MANUAL next moves on as usual.
		if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		int[] playOrder = playOrder();
		// In shuffle mode the step is taken in the permutation, not in the index: with order
		// [2,3,0,1] and current 3, n is 2 and the next track is index 0.
		int n = (playlistMode == PlaylistMode.SHUFFLE ? position(currentIndex) : currentIndex) + 1;
		if (n >= playOrder.length) {
			// Past the end, ALL_TRACKS wraps to the first entry; OFF and ONE_TRACK return false
			// and leave the current track unchanged.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			n = 0;
		}
		currentIndex = playOrder[n];
		return true;
	}

	// Moves to the track before the current one; before the first, only ALL_TRACKS wraps.
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int[] playOrder = playOrder();
		// With no current track n is 0, so previous plays the first entry; otherwise it steps back
		// one place in the play order.
		int n = currentIndex == -1 ? 0
				: (playlistMode == PlaylistMode.SHUFFLE ? position(currentIndex) : currentIndex) - 1;
		if (n < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// With ALL_TRACKS, previous from the first entry goes to the last entry of the play
			// order, for example index 4 of a sequential five-track list.
			n = playOrder.length - 1;
		}
		currentIndex = playOrder[n];
		return true;
	}

	/**
	 * Builds a playlist from the four track arrays. A podcast feed track is fetched and stands in
	 * the playlist as one track per feed item with an audio enclosure. As the managers' expander
	 * it can be cancelled between tracks.
	 */
	public static class PlaylistBuilder {
		/**
		 * Once the state is FAILED or CANCELLED, addTracks adds nothing more and build returns
		 * null.
		 */
		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		String folder;
		String name;
		String description;
		String album;
		String artist;
		String artwork;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String activityClassName;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile, so a cancel() from another thread is seen by the loops in addTracks and
		 * readFeed.
		 */
		private volatile State state = State.PENDING;

		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder(String id, String name) {
			this.folder = id;
			this.name = name;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only the first call moves PENDING to RUNNING; later calls keep adding to the same
			// list while the state is RUNNING.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// The state is checked before each track, so a cancel or a failed feed stops the loop;
			// the tracks added before that stay in items.
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				// Shorter titles, descriptions or types arrays are padded: a missing title or
				// description becomes "" and a missing type means asset.
				String title = i < titles.length ? titles[i] : "";
				String description = i < descriptions.length ? descriptions[i] : "";
				AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : "asset");
				if (type == AudioItem.TrackType.PODCAST) {
					try {
						items.addAll(readFeed(files[i]));
					} catch (IOException e) {
						Log.w(TAG, "Feed " + files[i] + " could not be read", e);
						// One unreadable feed fails the whole build, not just its own track.
						state = State.FAILED;
					}
				} else {
					items.add(new AudioItem(files[i], title, description, type));
				}
			}
			return this;
		}

		// Null when a feed failed or the builder was cancelled.
		Playlist build() {
			if (state == State.FAILED || state == State.CANCELLED) {
				return null;
			}
			// The builder's fields are copied into the new playlist, which takes its own copy of
			// items.
			state = State.DONE;
			Playlist playlist = new Playlist(folder, items);
			playlist.name = name;
			playlist.description = description;
			playlist.album = album;
			playlist.artist = artist;
			playlist.artwork = artwork;
			playlist.loadMode = loadMode;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			return playlist;
		}

		// One URL track per RSS item whose enclosure is audio.
		private List<AudioItem> readFeed(String feedUrl) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			try {
				// Only status 200 is accepted here; any other code, a redirect included, becomes
				// an IOException.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect it from the XML itself.
				parser.setInput(in, null);
				String title = null;
				String description = null;
				String url = null;
				boolean inItem = false;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// A cancel ends parsing early; the episodes collected so far are returned, but
					// build then returns null anyway.
					if (state == State.CANCELLED) {
						break;
					}
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						// Each item start resets title, description and URL, so nothing carries
						// over from the previous item.
						if ("item".equals(tag)) {
							inItem = true;
							title = null;
							description = null;
							url = null;
						} else if (inItem && "title".equals(tag)) {
							title = parser.nextText();
						} else if (inItem && "description".equals(tag)) {
							description = parser.nextText();
						} else if (inItem && "enclosure".equals(tag)) {
							String type = parser.getAttributeValue(null, "type");
							// An enclosure without a type is accepted as audio, and a later
							// accepted enclosure in the same item replaces the URL.
							if (type == null || type.startsWith("audio/")) {
								url = parser.getAttributeValue(null, "url");
							}
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						inItem = false;
						// An item with no accepted enclosure is dropped; each kept one becomes a
						// URL track, so it can be cached.
						if (url != null) {
							episodes.add(new AudioItem(url, title, description, AudioItem.TrackType.URL));
						}
					}
				}
			} catch (XmlPullParserException e) {
				// Parse errors are rethrown as IOException, so addTracks handles them like network
				// errors and marks the build FAILED.
				throw new IOException("Feed is not RSS: " + e.getMessage());
			} finally {
				connection.disconnect();
			}
			return episodes;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files.
	 */
	public static class PlaylistLoader {
		enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * volatile, so a CANCELLED state set from another thread is seen by the read loop in open.
		 */
		volatile State state = State.IDLE;
		long lastModified;
		/**
		 * Null for a loader made for reading; save reads its fields, so it needs a non-null
		 * playlist.
		 */
		private final Playlist playlist;
		/**
		 * Filled by open and parsed by readPlaylist, so open must be called first.
		 */
		private String text;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isLoading() {
			return state == State.LOADING;
		}

		boolean isSaving() {
			return state == State.SAVING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}

		// Reads the file and its time; a missing file throws FileNotFoundException.
		void open(Context context, String filename) throws IOException {
			state = State.LOADING;
			// getFileStreamPath resolves the name inside the app's private files directory, where
			// save writes it through openFileOutput.
			File file = context.getFileStreamPath(filename);
			if (!file.exists()) {
				state = State.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			lastModified = file.lastModified();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// A cancel ends the loop without an exception, and the bytes read so far still
				// become text.
				for (int n = in.read(buffer); n != -1 && state != State.CANCELLED; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} finally {
				in.close();
			}
			// The whole file is decoded as UTF-8, the encoding save writes.
			text = bytes.toString("UTF-8");
		}

		Playlist readPlaylist(Context context) throws IOException {
			try {
				JSONObject json = new JSONObject(text);
				List<AudioItem> items = new ArrayList<AudioItem>();
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// filename and type are required, so a missing one fails the load; title and
					// description default to "", and the tag fields default to null.
					AudioItem item = new AudioItem(track.getString("filename"), track.optString("title"),
							track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(json.optString("id", null), items);
				loaded.name = json.optString("name", null);
				loaded.description = json.optString("description", null);
				loaded.album = json.optString("album", null);
				loaded.artist = json.optString("artist", null);
				loaded.artwork = json.optString("artwork", null);
				loaded.activityClassName = json.optString("activityClassName", null);
				// playlistMode and repeatMode are required, and an unknown enum name throws
				// IllegalArgumentException, which is caught below.
				loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// An out-of-range saved index is ignored, leaving the playlist with no current
				// track.
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				state = State.LOADED;
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Playlist file is not valid: " + e.getMessage());
			}
		}

		void save(Context context, String filename) throws IOException {
			state = State.SAVING;
			try {
				JSONObject json = new JSONObject();
				// JSONObject.put with a null value removes the key, so null fields are left out of
				// the file and read back as null through optString(name, null).
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("description", playlist.description);
				json.put("album", playlist.album);
				json.put("artist", playlist.artist);
				json.put("artwork", playlist.artwork);
				json.put("activityClassName", playlist.activityClassName);
				json.put("playlistMode", playlist.playlistMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				// The stored currentIndex is an item index, not a play-order position, and the
				// shuffle order itself is not saved.
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("filename", item.filename);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.type.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = State.SAVED;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e.getMessage());
			}
		}
	}
}
