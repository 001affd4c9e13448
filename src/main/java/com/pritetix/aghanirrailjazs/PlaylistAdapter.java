/*
 * Binds a Playlist to a RecyclerView: getItemCount and getItem read whichever playlist is set, and
 * setPlaylist may swap it or clear it with null, which shows an empty list. onCreateViewHolder
 * attaches the tap and context-menu listeners once per holder, and onBindViewHolder fills each row
 * from the playlist. Row state comes from the playlist's current index and playerState, so the
 * list must be rebound after either changes.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row per track: its title, and on the current track whether it plays or is paused. A tap plays
 * the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    /**
     * The inflated layout must contain R.id.row_title and R.id.row_indicator, since ViewHolder
     * looks both up.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
        // layout params.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at creation, so a recycled
                // or shifted holder reports the row it currently shows.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        boolean current = playlist.isCurrentIndex(position);
        // Set on every bind, so a recycled row that once held the current track loses the
        // activated state.
        holder.itemView.setActivated(current);
        // Paused shows the pause icon and any other state except Stopped shows the play icon;
        // every other row hides the indicator, and INVISIBLE keeps its space so titles stay
        // aligned.
        if (current && playlist.playerState != AudioService.AudioPlaybackState.Stopped) {
            holder.indicator.setImageResource(playlist.playerState == AudioService.AudioPlaybackState.Paused
                    ? R.drawable.ic_pause : R.drawable.ic_play);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView indicator;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            indicator = itemView.findViewById(R.id.row_indicator);
        }
    }
}
