/*
 * Holds a playlist and an optional cache source; each setter swaps one of them and rebinds every
 * row. getItemCount reports zero without a playlist, so onBindViewHolder, which reads the playlist
 * without a null check, only runs while one is set. Each bind takes the item at its position,
 * formats the item's date through DateParser and asks getStatusText for the state line. The click
 * and context-menu handlers are attached once per holder in onCreateViewHolder and read the
 * holder's current adapter position when they fire.
 */
package com.mivorio.dev413647.app1067517;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast's episode list, one per item of its playlist, from the podcast's row layout
 * (R.id.row_title, row_date and row_status): title, date, and the state of the episode, which is
 * the playback state for the playlist's current track and the cache state otherwise. A tap calls
 * ItemClickListener.onItemClick with the row's position; a long press opens the row's context menu,
 * which ContextMenuListener.onCreateItemContextMenu fills.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Any of the three views may be missing from the row layout; findViewById then leaves the
     * field null and onBindViewHolder skips that view.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            date = (TextView) itemView.findViewById(R.id.row_date);
            status = (TextView) itemView.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheSource cacheSource;

    public EpisodeAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                          Playlist playlist, CacheSource cacheSource, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
        this.rowLayout = rowLayout;
    }

    /**
     * Rebinds every row, since the new playlist may differ in both size and content.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache that the rows' states come from; null while no cache service is bound. */
    public void setCacheSource(CacheSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /** The playlist's item at position, or null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The position is read when the tap happens, not when the row was bound, so a reused or
        // moved holder reports the row it shows now.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // getAdapterPosition is NO_POSITION while the holder has no place in the current
                // data, e.g. during a removal; the menu is then left empty.
                if (contextMenuListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        if (holder.date != null) {
            // A date in none of DateParser's forms is shown as its raw text; a parsed one, e.g.
            // Tue, 10 Jun 2003 04:00:00 GMT, is shown in the device's short date format.
            Date date = DateParser.parse(item.date);
            holder.date.setText(date != null ? DateFormat.getDateFormat(context).format(date) : item.date);
        }
        if (holder.status != null) {
            holder.status.setText(getStatusText(position, item));
        }
    }

    private String getStatusText(int position, AudioItem item) {
        // Playback state outranks cache state only for the playlist's current item, and only for
        // Playing, Paused and Preparing; any other state falls through to the cache. Example: the
        // current item while preparing shows the buffering text even when its file is downloaded.
        if (playlist.isCurrent(position) && playlist.playbackState != null) {
            switch (playlist.playbackState) {
                case Playing:
                    return CacheItem.CacheState.PLAYING.getDisplayText(context);
                case Paused:
                    return CacheItem.CacheState.PAUSED.getDisplayText(context);
                case Preparing:
                    return context.getString(R.string.buffering);
                default:
                    break;
            }
        }
        // With no cache bound, or when the cache reports the uri as NONE or null, the row gets an
        // empty status line.
        if (cacheSource != null) {
            CacheItem.CacheState state = cacheSource.getCacheState(item.uri);
            if (state != null && state != CacheItem.CacheState.NONE) {
                return state.getDisplayText(context);
            }
        }
        return "";
    }
}
