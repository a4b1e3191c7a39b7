package com.melsaza.songs.devpersia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

/**
 * SKELETON (to be written).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View itemView) {
			super(itemView);
		}
	}

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener, Playlist playlist) {
	}

	public void setPlaylist(Playlist playlist) { }
	public Object getItem(int position) { return null; }

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) { }

	@Override
	public int getItemCount() { return 0; }
}
