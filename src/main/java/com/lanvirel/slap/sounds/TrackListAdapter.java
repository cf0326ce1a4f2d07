/*
 * Binds a Playlist to a RecyclerView with one row per index, taking each row's title from the
 * playlist item and activating the row at getCurrentIndex. A tap or a context-menu request on a
 * row reports that row's adapter position, used as the track index, to the matching listener.
 * setPlaylist swaps the list and redraws every row.
 */
package com.lanvirel.slap.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, showing its title. The current track's row is activated, so its background
 * highlights. A null playlist shows no rows.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
	public interface OnTrackClickListener {
		void onTrackClicked(int trackIndex);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	Playlist playlist;

	public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener,
		Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without this the view keeps showing rows bound to the old playlist.
		notifyDataSetChanged();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// getItemCount is zero for a null playlist, so binding never sees one; a null item leaves
		// the title empty.
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item != null ? item.title : null);
		// Set on every bind, both ways, so a recycled row does not keep the highlight of the track
		// it showed before.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.track_row_title);
			itemView.setOnClickListener(this);
			// This also makes the row long-clickable, so a long press opens the context menu.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			// NO_POSITION comes back while the row is being removed or the data changed before the
			// next layout; such taps are dropped instead of reporting a stale index.
			if (position != RecyclerView.NO_POSITION) {
				clickListener.onTrackClicked(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				contextMenuListener.onCreateTrackContextMenu(menu, position);
			}
		}
	}
}
