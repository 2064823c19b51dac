/*
 * Each bind reads the row's item and current-track state straight from the playlist through
 * getItem and isCurrentIndex, so the rows always reflect the playlist's fields at bind time. The
 * playlist can be swapped through setPlaylist, which redraws every row. Row taps and context-menu
 * requests are passed on by adapter position to the two listeners given to the constructor.
 */
package clar.manelelive.luna;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's tracks, one row each, with the current track in bold. A tap reports the
 * row to the ItemClickListener; a long press opens a context menu that the ItemActionListener
 * fills, and whose choices go to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onPlaylistItemClicked(int position);
    }

    public interface ItemActionListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemActionListener actionListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemActionListener actionListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.actionListener = actionListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The new playlist can differ in size and current track, so every row is redrawn; without
        // this, rows would keep showing the old list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist gives zero rows, so onBindViewHolder never reads a null playlist.
        return (playlist != null? playlist.size() : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // getItem gives null for a position outside the list, which leaves the row text empty
        // instead of throwing.
        AudioItem item = playlist.getItem(position);
        String text = "";
        if (item != null)
            text = (item.title != null && item.title.length() > 0? item.title : item.uri);
        holder.title.setText(text);
        // isCurrentIndex is false while currentTrack is -1, so no row is marked when nothing is
        // current. Recycled rows are reused, so the bold type and the activated and selected
        // states are set to false explicitly on every row that is not current.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;

        ViewHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.playlist_item_title);
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is
                    // being removed or the data has changed before layout, and the listener then
                    // receives -1.
                    clickListener.onPlaylistItemClicked(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
                {
                    actionListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
