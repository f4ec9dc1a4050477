/*
 * Each row is drawn from two sources that can be swapped at any time: the playlist supplies the
 * titles, the current index and the playback state, and the cache controller supplies the
 * per-track status and saved position. The setters redraw every row. Click handlers are attached
 * once per holder, so they work out the position when the event happens.
 */
package com.cytabex.appssinhala;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast list: each track's title, its play or cache status and saved progress,
 * with the current track in bold. A tap and a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for each row; it must contain row_title and row_status, which the
     * holder looks up once.
     */
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheController cacheController;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist,
                           AudioCacheController cacheController, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
    }

    /**
     * A null playlist is allowed and shows zero rows. notifyDataSetChanged redraws every row
     * because the whole list may differ.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /** The track at the position, null when out of range. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params, while the
        // RecyclerView attaches the row itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position is read when the tap happens, not when the holder is created,
                    // because holders are reused for other positions. It is
                    // RecyclerView.NO_POSITION while a row is being removed.
                    clickListener.onTrackClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Position out of range or no playlist, so nothing is bound.
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        String status = "";
        AudioService.PlaybackState state = playlist.playbackState;
        // Only the current track shows playback state. Any state other than Stopped, Playing or
        // Paused shows the buffering text. Other rows, and the current one when stopped, show the
        // cache status.
        if (playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped) {
            status = context.getString(state == AudioService.PlaybackState.Playing ? R.string.status_playing
                    : state == AudioService.PlaybackState.Paused ? R.string.status_paused : R.string.buffering);
        } else if (cacheController != null) {
            status = cacheController.getStatus(item.uri).getDisplayText(context);
        }
        if (cacheController != null) {
            int progress = cacheController.getProgress(item.uri);
            // Only a positive saved position is shown. For a paused current track with 90000 ms
            // saved, the text becomes the paused string, " · ", then formatMillis(90000). With an
            // empty status, only the time is shown.
            if (progress > 0) {
                status = status.length() > 0 ? status + " · " + FormatUtils.formatMillis(progress)
                        : FormatUtils.formatMillis(progress);
            }
        }
        holder.status.setText(status);
    }
}
