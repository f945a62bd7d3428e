/*
 * RecyclerView adapter over a playlist that may be null, in which case it shows no rows;
 * setPlaylist swaps in a new list and redraws every row. Each row binds its title and description
 * and highlights the selected index. Taps and long-press menus go to the optional listeners with
 * the row's current adapter position.
 */
package com.cyrivel.sounds.cat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's sounds, a row each: the title, the description where there is one, and the
 * selected row marked. A tap reports the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClicked(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * May be null; onBindViewHolder reads it without a check, which works because it only runs
	 * when getItemCount is above 0.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Refreshes the whole list, since the new playlist's rows and selection may all differ.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// A missing item shows an empty title instead of leaving old text in a recycled row.
		holder.title.setText(item != null ? item.title : "");
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// A null or empty description takes no space, so the row shrinks to its title.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		// Both colors are set on every bind so a recycled row never keeps an old highlight;
		// 0x00000000 is fully transparent.
		holder.itemView.setBackgroundColor(playlist.isSelected(position) ? 0xFFBBDEFB : 0x00000000);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.item_title);
			description = view.findViewById(R.id.item_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (itemClickListener != null) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
				// updating, and the listener receives that value unchanged.
				itemClickListener.onItemClicked(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) {
				// The menu gets the same adapter position, including -1 during a layout update.
				contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
