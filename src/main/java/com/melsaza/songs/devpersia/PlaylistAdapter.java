/*
 * Binds a Playlist to RecyclerView rows. Each row is inflated once and given tap and context-menu
 * handlers. Binding fills the title and description and marks the current index. setPlaylist swaps
 * the playlist and redraws every row, and a null playlist counts as zero rows. The listeners get
 * the row's adapter position read when the event fires.
 */
package com.melsaza.songs.devpersia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per playlist item (title and description) with the current track marked. A tap
 * and a long press on a row go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.item_title);
			description = (TextView) itemView.findViewById(R.id.item_description);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener menuListener;
	/**
	 * Not final, because setPlaylist replaces it. It may be null, which getItem and getItemCount
	 * both allow for.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	/**
	 * Shows another playlist (or the same one changed).
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without a full refresh, rows already bound would keep the old playlist's text and
		// current mark.
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem at the position, or null.
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(context).inflate(R.layout.audio_playlist_item, parent, false);
		// Final so the handlers below can read the holder's position when they fire, since holders
		// are reused for other positions.
		final ViewHolder holder = new ViewHolder(row);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onItemClick(holder.getAdapterPosition());
				}
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (menuListener != null) {
					menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Only reached when getItemCount is above zero, so playlist is not null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : null);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// A null or empty description (for example "") is set to GONE, so the title has the row to
		// itself.
		holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
		// The activated state marks the current track, so the mark moves only when rows are
		// rebound.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getCount() : 0;
	}
}
