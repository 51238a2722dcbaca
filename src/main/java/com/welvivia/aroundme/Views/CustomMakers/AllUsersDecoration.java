/*
 * Reserves a gap above each row that AllUsersList reports as a leading item, then paints a header
 * view into that gap. getItemOffsets builds and measures a header to learn its height and uses
 * that height as the row's top inset. onDrawOver builds a header again for each such visible row
 * and draws it at the row's decorated top, which is the top edge of that inset. Both paths go
 * through createAndMeasureHolder and isHeaderPosition, and the header test is told whether a
 * LinearLayoutManager runs reversed.
 */
package com.welvivia.aroundme.Views.CustomMakers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.AllUsersList;
import com.welvivia.aroundme.OtherClasses.holders.DecoratorViewHolder;
import com.welvivia.aroundme.R;

import androidx.core.view.ViewCompat;

public class AllUsersDecoration extends RecyclerView.ItemDecoration {

    Context context;
    /**
     * Supplies both the header test (isLeadingItem) and the binding of header content
     * (bindDecorator), so the inset and the drawing agree on which rows get headers.
     */
    AllUsersList allUsers;

    public AllUsersDecoration(Context context, AllUsersList allUsers) {
        this.context = context;
        this.allUsers = allUsers;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int adapterPosition = parent.getChildAdapterPosition(view);
        int headerHeight = 0;

        // Rows already removed from the adapter report NO_POSITION and get no inset, and every
        // other row gets zero unless it is a leading item.
        if (adapterPosition != RecyclerView.NO_POSITION && isHeaderPosition(adapterPosition,parent)) {
            // A header is inflated anew on each call, and its height is readable here only because
            // createAndMeasureHolder lays it out before returning.
            headerHeight = createAndMeasureHolder(parent, context, adapterPosition,true).itemView.getHeight();
        }
        // Only the top edge is set, so a 60px header pushes its row down by 60px and leaves the
        // sides and bottom flush.
        outRect.set(0, headerHeight, 0, 0);
    }

    /**
     * Draws the header
     */
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            // get the "visual index" of this child
            int index = getReversedIndex(parent, i);
            View child = parent.getChildAt(index);

            int adapterPosition = parent.getChildAdapterPosition(child);
            if (adapterPosition != RecyclerView.NO_POSITION && isHeaderPosition(adapterPosition,parent)) {
                // Each visible header row gets its own freshly inflated and bound header, sized
                // the same way as in getItemOffsets so it fills the reserved gap.
                View headerView = createAndMeasureHolder(parent, context, adapterPosition,false).itemView;
                // Draw header above this child
                canvas.save();
                // Move the canvas for drawing the header
                canvas.translate(
                        child.getLeft(),
                        getHeaderOffset(parent, child, headerView, adapterPosition, i)
                );
                headerView.draw(canvas);
                // Restoring drops the translation, so the next header is placed relative to the
                // untranslated canvas again.
                canvas.restore();
            }
        }
    }

    public int getChildTop(RecyclerView parent,View child) {
        // Below API 11 the top comes from the child's visible rectangle within the parent; from
        // API 11 on it is the view's y, which includes any translation.
        if (Build.VERSION.SDK_INT < 11){
            Rect r = new Rect();
            parent.getChildVisibleRect(child, r, null);
            return r.top;
        } else {
            return (int) ViewCompat.getY(child);
        }
    }

    /**
     * Creates and inflates the holder, binds it and measures it to the parent's width
     */
    RecyclerView.ViewHolder createAndMeasureHolder(RecyclerView parent, Context context, int position, boolean inlineHeader) {
        // Inflating against parent without attaching gives the item view RecyclerView layout
        // params, which the measure specs below read.
        DecoratorViewHolder holder = new DecoratorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chatforward_tag_usertype, parent, false));
        allUsers.bindDecorator(holder,position);
        int widthSpec;
        int heightSpec;
        int widthMeasure = parent.getWidth();
        int hmm = parent.getHeight();
        // Width is forced to the list's width, while height is left unspecified so the header can
        // take its natural height.
        widthSpec = View.MeasureSpec.makeMeasureSpec(widthMeasure, View.MeasureSpec.EXACTLY);
        heightSpec = View.MeasureSpec.makeMeasureSpec(hmm, View.MeasureSpec.UNSPECIFIED);
        // getChildMeasureSpec subtracts the list's padding: a 1080px list with 16px side padding
        // and a match_parent header gives exactly 1048px.
        int childWidthSpec          = ViewGroup.getChildMeasureSpec(  widthSpec,  parent.getPaddingLeft()+parent.getPaddingRight(),  holder.itemView.getLayoutParams().width);
        int childHeightSpec         = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), (holder.itemView.getLayoutParams().height));

        holder.itemView.measure(childWidthSpec,childHeightSpec);
        // Laying out at the origin makes getWidth and getHeight return the measured size, which
        // getItemOffsets reads and draw relies on.
        holder.itemView.layout( 0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight() );
        return holder;
    }

    /**
     * Returns the vertical offset for drawing the header, as reported by the layout manager
     */
    protected int getHeaderOffset(RecyclerView parent,View child, View header, int adapterPos, int layoutPos) {
        int headerHeight = header.getHeight();
        int childTop = getChildTop(parent,child);
        // The decorated top sits above the child by its top inset, so a child at 300px with a 60px
        // header inset gives 240, and the header covers 240 to 300.
        int layoutManagerOffset = parent.getLayoutManager().getDecoratedTop(child);
        return layoutManagerOffset;
    }

    public boolean isHeaderPosition(int adapterPosition, RecyclerView parent) {
        // The reversed flag is passed along so AllUsersList can take the layout direction into
        // account when picking leading items.
        return allUsers.isLeadingItem(adapterPosition,isReversed(parent));
    }

    public boolean isReversed(RecyclerView parent) {
        // Any LinearLayoutManager, GridLayoutManager included as a subclass, counts when
        // reverseLayout is on; every other layout manager counts as not reversed.
        return parent.getLayoutManager() instanceof LinearLayoutManager
                && (((LinearLayoutManager)parent.getLayoutManager()).getReverseLayout());
    }

    /**
     * Gets the index of the child accounting for layout options such as "reversed" if normal top to bottom
     */
    public int getReversedIndex(RecyclerView parent, int index) {
        if (isReversed(parent)) {
            // Mirrors the index: with five children, 0 maps to 4 and 4 maps to 0.
            return (parent.getChildCount() - 1 - index);
        }
        return index;
    }
}
