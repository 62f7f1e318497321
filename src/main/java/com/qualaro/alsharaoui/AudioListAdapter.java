/*
 * Turns a Playlist into RecyclerView rows, reading the list, the current index and the player
 * state straight from the playlist on every bind. The playlist is the adapter's only data and may
 * be null, which shows no rows. setPlaylist swaps it and redraws all rows. Because the player
 * state lives in the playlist, a state change shows only after the rows are rebound. Clicks and
 * long presses are turned into adapter positions and passed to the two listeners; their handling
 * lives outside the adapter.
 */
package com.qualaro.alsharaoui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each: the title (or the URI without one) and, on the
 * playlist's current track, the player state. A click plays a row; a long press opens its context
 * menu, which the OnItemContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * The position comes from getAdapterPosition and can be RecyclerView.NO_POSITION (-1) when the
     * row is being removed or the data changed before layout.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Gets the same position as a click, including NO_POSITION, and fills the menu it is given.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;

    private final LayoutInflater inflater;

    private final OnItemClickListener clickListener;

    private final OnItemContextMenuListener contextMenuListener;

    /**
     * Null means an empty list; every method checks for it.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without a diff of the change, every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at that position, or null.
     */
    public Object getItem(int position) {
        // Typed as Object, so callers cast the result to AudioItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.audio_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item (no playlist, or getItem returned null) leaves the row with an empty title.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;

        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
            } else if (item.uri != null) {
                title = item.uri;
            }
        }
        holder.titleView.setText(title);

        String stateText = null;
        // Only the current row gets a state line; any other state, Stopped or null included, shows
        // the selected text.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        if (current) {
            AudioService.State state = playlist.playerState;
            if (state == AudioService.State.Playing) {
                stateText = context.getString(R.string.playback_row_playing);
            } else if (state == AudioService.State.Paused) {
                stateText = context.getString(R.string.playback_row_paused);
            } else if (state == AudioService.State.Preparing) {
                stateText = context.getString(R.string.playback_row_preparing);
            } else {
                stateText = context.getString(R.string.playback_row_selected);
            }
        }
        // Typeface, text and visibility are set on every bind, in both branches, because a
        // recycled holder keeps whatever the previous row set.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.stateView.setText(stateText != null ? stateText : "");
        // GONE rather than INVISIBLE, so rows without a state line take no space for it.
        holder.stateView.setVisibility(stateText != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Non-static inner class, so the listeners it calls are the adapter's fields.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView titleView;

        final TextView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            stateView = itemView.findViewById(R.id.row_state);
            // Listeners are attached once per holder; the position is read at event time, so it
            // follows the row after moves and rebinds.
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable; a long press then builds the context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener, clicks are ignored.
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // With no listener the menu stays empty.
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
