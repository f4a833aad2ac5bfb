/*
 * Feeds a RecyclerView from a Playlist it does not own: the count and each row's track come from
 * the playlist, and an absent playlist counts as empty. Each row holder registers itself for taps
 * and context menus and passes on only the adapter position. The screen then looks the track up
 * through getItem. setPlaylist swaps the source and rebinds every row.
 */
package com.mivorio.dev712412.app984435;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with title and description, and marks the row of
 * the playlist's current track. A tap on a row and its context menu are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Kept so that each onCreateViewHolder call inflates without looking the inflater up again.
	 */
	private final LayoutInflater inflater;
	/**
	 * May be null; the holder then ignores context menu requests.
	 */
	private final ContextMenuListener contextMenuListener;
	/**
	 * May be null; taps are then ignored.
	 */
	private final ItemClickListener itemClickListener;
	/**
	 * The row layout must contain R.id.row_title and R.id.row_description, because TrackHolder
	 * looks both up.
	 */
	private final int rowLayoutRes;
	/**
	 * May be null, and stays replaceable through setPlaylist, so every read checks it first.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.contextMenuListener = contextMenuListener;
		this.itemClickListener = itemClickListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list may differ, so every row is rebound rather than only the changed ones.
		notifyDataSetChanged();
	}

	/**
	 * The track at the position, or null when there is no playlist or no such row.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
		// is passed only so the row's layout params apply.
		return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = getItem(position);
		// The current track is read again on each bind, so a change of current track shows only
		// after rows are rebound.
		AudioItem current = playlist != null ? playlist.getCurrentItem() : null;
		// Rows are matched with isSameAs rather than by position, so every row that matches the
		// current track is marked.
		boolean isCurrent = item != null && current != null && item.isSameAs(current);
		// Recycled rows may still hold an earlier track, so a missing item clears both texts
		// instead of leaving them unchanged.
		holder.titleView.setText(item != null ? item.title : "");
		holder.titleView.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);
		holder.descriptionView.setText(item != null ? item.description : "");
		// Marks the whole row as activated, in addition to bolding the title, so the row's
		// background can show it is current.
		holder.itemView.setActivated(isCurrent);
	}

	/**
	 * Not static, so the holder can reach the adapter's listeners. It turns view callbacks into
	 * adapter positions.
	 */
	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		TrackHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.row_title);
			descriptionView = itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// NO_POSITION comes up while the row is being removed or before a data change has been
			// laid out. The event is then dropped rather than passed on with a stale index.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && itemClickListener != null) itemClickListener.onItemClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && contextMenuListener != null) contextMenuListener.onCreateItemContextMenu(menu, position);
		}
	}
}
