/*
 * Binds a Playlist to RecyclerView rows and reads it live through getItem and getItemCount, so a
 * new list must go through setPlaylist. ViewHolder turns taps and long presses into adapter
 * positions. The context menu is built in two steps: the screen's own items, then addCacheItems.
 * In each cache item the group id names the action and the item id carries the row position.
 */
package com.mivorio.dev842139.app976894;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: each shows a track's title and description in the
 * screen's row layout (views title and description), the current track activated. A tap plays the
 * track through the ItemClickListener; a long press opens the track's context menu, which the
 * ContextMenuListener fills. To that menu the adapter adds the cache actions (groups 11-19 of the
 * screens' onContextItemSelected) that fit a downloadable track and its state in the cache service
 * the screen hands over while it is connected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which getItem and getItemCount turn into no rows. onBindViewHolder only runs
     * when the count is positive.
     */
    private Playlist playlist;
    /**
     * Null while the screen is not connected. addCacheItems then uses an empty cache item for
     * every track.
     */
    private AudioCacheService cacheService;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes every row, because both the count and the current track may differ.
        notifyDataSetChanged();
    }

    /** The connected cache service, or null. */
    public void setCacheService(AudioCacheService cacheService) {
        // Does not refresh rows: the value is read only when a context menu is built.
        this.cacheService = cacheService;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the row at the playlist's current index is activated. A change of current track
        // shows once rows are bound again.
        holder.itemView.setActivated(playlist.getCurrentIndex() == position);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The holder's current adapter position is passed, so a row moved since binding
            // reports where it is now.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // A row without a position yet, such as one being removed, gets no menu at all.
            if (position != RecyclerView.NO_POSITION) {
                menuListener.onItemContextMenu(menu, position);
                addCacheItems(menu, position);
            }
        }
    }

    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null || !item.isDownloadable() || item.mediaType.isLive()) {
            return;
        }

        // Without a service, CacheItem.empty() supplies the state and pin flag read below.
        CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
        CacheItem.CacheState state = cacheItem.state;
        // Example: a pinned DOWNLOADING track gets cancel (13), play from cache (15), then reset
        // (18) and delete (19).
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        else if (!cacheItem.pinned) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }

        // Pause and stop follow the cache state, not the playback service. An unpinned idle track
        // gets no playback choice here.
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        else if (state == CacheItem.CacheState.PAUSED) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        else if (cacheItem.pinned) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_from_cache);
        }

        // Reset and delete depend only on the pin, whatever the state.
        if (cacheItem.pinned) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }
}
