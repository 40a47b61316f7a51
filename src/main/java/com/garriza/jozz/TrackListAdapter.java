/*
 * Binds each position of the held playlist to one row, with the title in bold and the row
 * activated when the playlist reports that position as its current index. A missing playlist gives
 * zero rows. Click and context-menu listeners are attached once per holder when it is created, and
 * they read the holder's adapter position only when the event fires, so a row recycled to another
 * track reports that track's position. setPlaylist replaces the list and rebinds every row.
 */
package com.garriza.jozz;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks by title, the current one in bold. A tap plays a track and a long
 * press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the title view once per holder, so binding a recycled row does not search its view
     * tree again.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_row_title);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    /**
     * May be null. getItemCount then returns 0, so RecyclerView never calls onBindViewHolder,
     * which reads the playlist without a null check.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener,
            Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, because no finer change is reported. That is
     * also how a new current track gets re-bolded.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(
                LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured at creation. During a pending
                // layout it can be RecyclerView.NO_POSITION (-1), and it goes to the listener as
                // it is.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Same as for clicks: the position is read when the menu is built.
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Bold and activated state are set on every bind, so a recycled row that was current loses
        // both when it shows another track.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The activated state lets any activated-state drawable on the row mark the current track,
        // in addition to the bold title.
        holder.itemView.setActivated(current);
    }
}
