/*
 * Holds one playlist track's fields and answers questions about its type: whether it is an asset,
 * a remote source or a downloadable file, where its asset or cached copy lies, and whether two
 * items name the same track. It travels between components as a Parcelable, so writeToParcel and
 * CREATOR must read and write the fields in the same order.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One track of a playlist: an asset of the playlist's folder, a file, a remote file, a live
 * stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET, FILE, URL, LIVE, PODCAST;

		public boolean isLive() {
			return this == LIVE;
		}

		// The resource arrays name types in lower case, for example "asset".
		static TrackType parse(String name) {
			// Trims and upper-cases in Locale.US, so " asset " becomes ASSET whatever the device
			// locale; an unknown name makes valueOf throw IllegalArgumentException, and a null
			// name throws NullPointerException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}
	}

	/**
	 * A single shared instance handed out by empty(), with empty filename, title and description.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	/** Asset name relative to the playlist's folder, a file path, or a URL. */
	public String filename;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String filename, String title, String description, TrackType type) {
		this.filename = filename;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	// An asset's name in the app's assets: under the playlist's folder when it has one.
	String assetPath(String folder) {
		// For folder "pl1" and filename "a.mp3" this gives "pl1/a.mp3"; a null or empty folder
		// gives just "a.mp3".
		return folder != null && folder.length() > 0 ? folder + "/" + filename : filename;
	}

	boolean isUrl() {
		return type == TrackType.URL || type == TrackType.LIVE || type == TrackType.PODCAST;
	}

	// Only remote files can be downloaded to the cache; a live stream never ends.
	boolean isCacheable() {
		return type == TrackType.URL;
	}

	// A remote file's downloaded copy where AudioCacheMap keeps it, or null while there is none.
	File cachedCopy() {
		// Any other type gets null at once; for a URL track the path is computed, but the copy
		// counts only if the file exists on disk.
		File copy = isCacheable() ? new File(AudioCacheMap.EMPTY.generatePath(filename)) : null;
		return copy != null && copy.exists() ? copy : null;
	}

	// The same track: same type and same filename.
	boolean matches(AudioItem other) {
		return other != null && type == other.type
				&& (filename == null ? other.filename == null : filename.equals(other.filename));
	}

	static boolean same(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(filename);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads in exactly the order writeToParcel wrote: filename, title, description and
			// type name, then artist, album and year.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
