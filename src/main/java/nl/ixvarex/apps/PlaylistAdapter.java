/*
 * Binds a Playlist that may be null to RecyclerView rows: getItemCount and onBindViewHolder read
 * it, and setPlaylist swaps it and redraws every row. Each ViewHolder is an inner class, so it
 * reaches the adapter's two listeners and forwards a click or a context-menu request with its
 * current adapter position. The row at the playlist's current index is marked activated, so the
 * row layout's state drawables can show it.
 */
package nl.ixvarex.apps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the items of a playlist, one row each, with the row of the current item activated. A
 * click on a row calls ItemClickListener.onItemClick; a long press opens the row's context menu,
 * which ContextMenuListener.onCreateItemContextMenu fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ContextMenuListener {
        /**
         * Fills the context menu of the row at position.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public interface ItemClickListener {
        /**
         * @param position The adapter position of the clicked row; RecyclerView.NO_POSITION (-1)
         * if the row is no longer in the list.
         */
        void onItemClick(int position);
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener menuListener;
    private final ItemClickListener clickListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist replaces it, and every later read sees the new list.
     */
    private Playlist playlist;

    /**
     * @param playlist The playlist to show; may be null (no rows).
     * @param rowLayoutRes The row layout, with the TextViews R.id.title_text and
     * R.id.description_text.
     */
    public PlaylistAdapter(Context context, ContextMenuListener menuListener, ItemClickListener clickListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.menuListener = menuListener;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole new list can differ in size and content, so all rows are rebound and the count
        // is read again.
        notifyDataSetChanged();
    }

    /**
     * @return The item at position, or null if there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder is never called and needs no null
        // check of its own.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // gives the row its layout params.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A null or empty description hides its TextView, so the row shows only the title.
        if (TextUtils.isEmpty(item.description)) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(item.description);
            // Set back to VISIBLE because holders are recycled: a holder last bound to a row
            // without a description would otherwise stay GONE.
            holder.description.setVisibility(View.VISIBLE);
        }
        // Set on every bind, true or false, so a recycled row never keeps the mark of the previous
        // current item.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            // Makes the row long-clickable; a long press shows this row's context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, not bind time, so a row that moved since it was
            // bound reports where it is now.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
