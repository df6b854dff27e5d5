/*
 * Binds a playlist's entries into list rows and builds each row's context menu from two inputs.
 * The first is whether the row is the playlist's current index, which yields the playlist's player
 * state, or Stopped otherwise. The second is the entry's record in the audio cache map. Taps and
 * long presses reach the adapter through each holder, which passes its adapter position. Every
 * menu item the adapter adds uses one of the group constants as its group id and the row position
 * as its item id, so a selection handler can recover both the action and the row.
 */
package com.mivorio.dev442089.app499692;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a page's track list: title, description, play state and download state. A tap plays
 * the row; a long press opens its context menu, which the page fills first and the adapter then
 * completes with the play and download items that fit the row's state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Group ids 11 to 19 are distinct, so the group alone identifies the chosen action, while the
     * item id carries the row.
     */
    static final int GROUP_CACHE_PLAY = 11;
    static final int GROUP_CACHE_DOWNLOAD = 12;
    static final int GROUP_CACHE_CANCEL = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_CACHE_REMOVE = 19;

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null: getItemCount then reports 0 rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No per-row diff is known after a swap, so every row is rebound.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // addTrackItems relies on this null to add nothing when there is no playlist.
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    /** The row's player state: Playing or Paused for the list's current row, else Stopped. */
    private AudioService.PlaybackState rowState(int position) {
        return playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
    }

    private static CacheItem cacheItem(AudioItem item) {
        // The cache map is looked up by file name on each call; a null map yields an empty
        // CacheItem, so callers read its fields without a null check.
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return (cache == null) ? CacheItem.empty() : cache.getItem(item.uri);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        final AudioService.PlaybackState state = rowState(position);
        // Only the current row can be active, since rowState reports Stopped for every other row.
        final boolean active = (state == AudioService.PlaybackState.Playing)
                || (state == AudioService.PlaybackState.Paused);
        // The pause icon shows for a paused row and the play icon otherwise; INVISIBLE hides it
        // but keeps its space, so titles stay aligned.
        holder.playState.setImageResource((state == AudioService.PlaybackState.Paused)
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        holder.playState.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        final CacheItem cached = cacheItem(item);
        // Downloaded takes precedence over queued, which takes precedence over downloading; 0
        // means no label, and the empty text clears any label left by a recycled row.
        final int label = cached.downloaded ? R.string.cache_state_downloaded
                : (cached.state == CacheItem.CacheState.QUEUED) ? R.string.cache_state_queued
                : (cached.state == CacheItem.CacheState.DOWNLOADING) ? R.string.cache_state_downloading : 0;
        holder.cacheState.setText((label == 0) ? "" : context.getString(label));
    }

    /** Adds the play and download items that fit the row to its context menu. */
    void addTrackItems(ContextMenu menu, int position) {
        final AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        final CacheItem cached = cacheItem(item);
        final boolean loading = (cached.state == CacheItem.CacheState.QUEUED)
                || (cached.state == CacheItem.CacheState.DOWNLOADING);
        // Cache-and-play and download are offered only for downloadable, non-live items that are
        // neither cached nor in progress; cancel appears only while in progress, so the two sets
        // never appear together.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached.downloaded && !loading) {
            menu.add(GROUP_CACHE_PLAY, position, 0, R.string.audio_context_menu_cache_play);
            menu.add(GROUP_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_cache_download);
        }
        if (loading) {
            menu.add(GROUP_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cache_cancel);
        }
        // Exactly one of play, resume or pause is added. Example: for the current row while
        // playing, with a finished download of positive size, the menu gains Pause, Stop, Restart
        // and Remove cache.
        final AudioService.PlaybackState state = rowState(position);
        final boolean current = (state == AudioService.PlaybackState.Playing)
                || (state == AudioService.PlaybackState.Paused);
        if (!current) {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart is offered for the current row, or for any row whose download finished with a
        // nonzero size.
        if (current || (cached.downloaded && (cached.size > 0))) {
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
        if (cached.downloaded) {
            menu.add(GROUP_CACHE_REMOVE, position, 0, R.string.audio_context_menu_cache_remove);
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView playState;
        final TextView title;
        final TextView description;
        final TextView cacheState;

        /**
         * The holder registers itself as both click and context-menu listener on the row, reaching
         * the adapter's listeners through its outer instance.
         */
        TrackViewHolder(View row) {
            super(row);
            playState = (ImageView) row.findViewById(R.id.row_play_state);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The adapter position is read at tap time rather than bind time, so it reflects
                // later inserts or moves.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            if (menuListener != null) {
                // The page's items are added before the adapter's own items, so they appear first
                // in the menu.
                menuListener.onCreateTrackContextMenu(menu, position);
            }
            addTrackItems(menu, position);
        }
    }
}
