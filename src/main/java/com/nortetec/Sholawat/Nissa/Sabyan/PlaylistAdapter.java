/*
 * Feeds a RecyclerView from a Playlist that can be swapped or null, and a null playlist shows as
 * an empty list. Each row holder gets its tap and context-menu listeners once, when it is created.
 * Those listeners read the holder's adapter position when the event happens, so the index they
 * pass follows the row even after rows move or the holder is reused. On a long press the screen's
 * menu listener fills the menu first, then the playback and cache entries are appended, chosen
 * from the playlist's current index and player state.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each shows its track's title, the current track is marked, a tap plays
 * the track and a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int index);
	}

	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Keeps the title and current-track marker views, so binding does not search the row again.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final View state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = row.findViewById(R.id.row_state);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Null until a playlist is set. Every read checks for null except binding, which only runs for
	 * positions below getItemCount and so never while this is null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws all rows so the count, titles and current-track marker follow the new playlist.
		notifyDataSetChanged();
	}

	Object getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at tap time, not when the holder is created, because the
				// holder is reused for other rows.
				clickListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				int index = holder.getAdapterPosition();
				menuListener.populateContextMenu(menu, index);
				addPlaybackEntries(menu, index);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// An empty or null title falls back to the file name; for example, a track whose title is
		// "" shows its filename.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.filename);
		// INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not a
		// row is current.
		holder.state.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The entries the screens handle in groups 11 to 19: playing the row by its state, and for a
	 * remote file its download, cancel, rewind and deletion from the cache.
	 */
	private void addPlaybackEntries(ContextMenu menu, int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// Only the current track carries the player's state. Every other row counts as stopped and
		// gets just the play entry.
		AudioService.PlaybackState state = playlist.isCurrentIndex(index)
				? playlist.playerState : AudioService.PlaybackState.Stopped;
		if (state == AudioService.PlaybackState.Stopped) {
			menu.add(14, index, 0, R.string.audio_context_menu_play);
		} else {
			if (state == AudioService.PlaybackState.Paused) {
				menu.add(15, index, 0, R.string.audio_context_menu_resume);
			} else {
				menu.add(16, index, 0, R.string.audio_context_menu_pause);
			}
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
			menu.add(18, index, 0, R.string.audio_context_menu_play_from_start);
		}
		// Cache entries are added for any cacheable item, whatever its play state.
		if (item.isCacheable()) {
			menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, index, 0, R.string.audio_context_menu_download);
			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, index, 0, R.string.audio_context_menu_delete_cached_file);
		}
	}
}
