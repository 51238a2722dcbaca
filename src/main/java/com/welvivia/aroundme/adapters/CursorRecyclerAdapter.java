package com.welvivia.aroundme.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Recyclerview adapter backed by a cursor. To use override bindCursorViewHolder and createCursorViewHolder
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final DataSetObserver observer = new CursorDataObserver();
    private Cursor cursor;
    private boolean cursorValid;
    private View headerView, footerView;

    /**
     * Constructor
     * @param context The context
     * @param cursor The cursor from which to get the data.
     */
    protected CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;

        // A null cursor leaves the data invalid, so the list stays empty until swapCursor supplies
        // a cursor.
        if (this.cursor != null) {
            this.cursorValid = true;
            this.cursor.registerDataSetObserver(observer);
        }
    }

    //view types of the header and footer
    private static final int ITEM_TYPE_HEADER = Integer.MIN_VALUE;
    /**
     * Header and footer take the two lowest ints so they do not collide with the view types
     * subclasses return.
     */
    private static final int ITEM_TYPE_FOOTER = Integer.MIN_VALUE + 1;

    /**
     * Maps an adapter position to a cursor position
     * @param adapterPosition
     * @return position relative to the cursor, this will be the same as the adapter position if
     * no extra data, no header.
     */
    private int getCursorPosition(int adapterPosition) {
        // Order is header, extra items, cursor rows, footer. For example, with a header and 2
        // extras, adapter position 5 maps to cursor row 2.
        int offset = 0;
        if (hasHeader())
            offset += 1;
        offset += getExtraCount();
        return adapterPosition - offset;
    }

    /**
     * The context of this adapter
     * @return The context
     */
    protected Context getContext() {
        return context;
    }

    /**
     * Derived classes can override this to manually set the number of items returned.
     * @return The number of items that the underlying cursor contains plus any extra data, header and
     * footer
     */
    @Override
    public int getItemCount() {
        // While the data is invalid, even the header and footer are hidden.
        if (!isDataValid())
            return 0;
        return cursor.getCount() + getExtraCount()
                + ((hasHeader()) ? 1 : 0)
                + ((hasFooter()) ? 1 : 0);
    }

    /**
     * Return the id for the model at the given position.
     * @param position The location of the model
     * @return the id
     */
    @Override
    public final long getItemId(int position) {
        // Header and footer own the two lowest ids. Row ids in that range are shifted up by 2 so
        // they never take those ids; for example, Long.MIN_VALUE becomes Long.MIN_VALUE + 2.
        if (isHeaderPosition(position))
            return Long.MIN_VALUE;

        if (isFooterPosition(position))
            return Long.MIN_VALUE + 1;

        if (isExtraItem(position))
            return getExtraItemId(position);

        long rowId = getRowId(getCursorAt(position));
        return rowId <= Long.MIN_VALUE + 1 ? rowId + 2 : rowId;
    }

    /**
     * Override to change the item view type implementation for non extra items.
     * @param item The item for which to get the view type
     */
    public int getCursorItemViewType(Cursor item) {
        return 0;
    }

    @Override
    public final int getItemViewType(int position) {
        if (isHeaderPosition(position))
            return ITEM_TYPE_HEADER;

        if (isFooterPosition(position))
            return ITEM_TYPE_FOOTER;

        if (isExtraItem(position))
            return getExtraItemViewType(position);

        return getCursorItemViewType(getCursorAt(position));
    }

    /**
     * Gets the number of extra items you need to display.
     */
    protected int getExtraCount() {
        return 0;
    }

    /**
     * Override to mark adapter positions as extra items rendered before the cursor items.
     *
     * @return true if the adapter position will be an extra item
     */
    protected boolean isExtraItem(int adapterPosition) {
        return false;
    }

    /**
     * For custom view types on extra positions.
     *
     * @param position The adapter position of the extra item
     */
    protected int getExtraItemViewType(int position) {
        return 0;
    }

    /**
     * Overriden to control the id of extra items. This is only called for item that return true
     * from isExtraItem
     *
     * @param position The position of the item.
     * @return The item id
     */
    protected long getExtraItemId(int position) {
        return 0;
    }

    public void changeCursor(Cursor cursor) {
        // Closes the replaced cursor. Use swapCursor to keep it open.
        Cursor old = swapCursor(cursor);
        if (old != null) old.close();
    }

    /**
     * Moves the cursor to the given position and returns it.
     *
     * @param position The position to move to.
     * @return the cursor moved to the position
     * @throws IllegalStateException if position is not valid.
     */
    protected Cursor getCursorAt(int position) {
        if (!isDataValid())
            throw new IllegalStateException("this should only be called when the cursor is valid");

        if (!cursor.moveToPosition(getCursorPosition(position)))
            throw new IllegalStateException("couldn't move cursor to position " + position);

        // This returns the shared cursor just moved, so read it before anything else moves it.
        return cursor;
    }

    /**
     * Specifies the unique id of a given row.
     *
     * @param cursor The cursor
     * @return the long id, must be unique for at least this cursor
     */
    public long getRowId(Cursor cursor) {
        // The query must include a "rowID" column, or getColumnIndexOrThrow throws.
        return cursor.getLong(cursor.getColumnIndexOrThrow("rowID"));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header and footer views are supplied whole, so there is nothing to bind.
        if (isHeaderPosition(position) || isFooterPosition(position))
            return;

        if (isExtraItem(position))
            bindExtraViewHolder((VH) viewHolder, position);
        else
            bindCursorViewHolder((VH) viewHolder, getCursorAt(position), position);
    }

    /**
     * Called when you need to bind the data in a cursor to a view holder
     * @param viewHolder The view holder to bind data to
     * @param cursor The cursor containing the data
     * @param adapterPosition The position in the recyclerview
     */
    public abstract void bindCursorViewHolder(VH viewHolder, Cursor cursor, int adapterPosition);


    protected void bindExtraViewHolder(VH viewHolder, int position) {
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_TYPE_HEADER:
                return new HeaderFooterViewHolder(headerView);
            case ITEM_TYPE_FOOTER:
                return new HeaderFooterViewHolder(footerView);
            default:
                return createCursorViewHolder(parent, viewType);
        }
    }

    /**
     * Used to create the view holder.
     * @param parent The parent of the viewholder
     * @param viewType The viewtype as supplied by getExtraItemViewType or getCursorItemViewType
     */
    public abstract VH createCursorViewHolder(ViewGroup parent, int viewType);

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Header and footer holders are not VH, so they are kept out of releaseViewHolder.
        if (!(holder instanceof HeaderFooterViewHolder))
            releaseViewHolder((VH) holder);
    }

    public void releaseViewHolder(VH viewHolder) {
    }

    protected boolean isDataValid() {
        return cursorValid && cursor != null;
    }

    protected boolean isHeaderPosition(int adapterPosition) {
        return hasHeader() && adapterPosition == 0;
    }

    protected boolean isFooterPosition(int adapterposition) {
        // The footer is always the last position, so this relies on getItemCount counting it.
        return hasFooter() && adapterposition == getItemCount() - 1;
    }

    public boolean hasHeader() {
        return headerView != null;
    }

    public boolean hasFooter() {
        return footerView != null;
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Returning null for the same cursor keeps changeCursor from closing the cursor still in
        // use.
        if (newCursor == cursor)
            return null;

        final Cursor oldCursor = cursor;
        if (oldCursor != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }
        cursor = newCursor;
        if (cursor != null) {
            cursor.registerDataSetObserver(observer);
        }
        cursorValid = cursor != null;
        // Notifying after the new cursor and flag are set makes the recount read the new data.
        notifyDataSetChanged();
        return oldCursor;
    }

    private class CursorDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // The flag is set and the adapter is notified. onInvalidated makes getItemCount report
            // 0 until onChanged sets it back.
            cursorValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            cursorValid = false;
            notifyDataSetChanged();
        }
    }

    private static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        public HeaderFooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
