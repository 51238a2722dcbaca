/*
 * Gives rows of the chat-forward list a header band above the ones ChatForwardActivity says should
 * show one, and draws a bound header view there. getItemOffsets inflates, binds and measures a
 * header only to read its height, which becomes the row's top inset. onDrawOver walks the attached
 * children, in visual order when a LinearLayoutManager is reversed, and draws a newly built header
 * at each qualifying child's decorated top. The activity is the single source of both the header
 * decision and its content, and it must accept the adapter positions this decoration passes it.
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

import com.welvivia.aroundme.ChatForwardActivity;
import com.welvivia.aroundme.OtherClasses.holders.DecoratorViewHolder;
import com.welvivia.aroundme.R;

import androidx.core.view.ViewCompat;

public class ChatForwardDecoration extends RecyclerView.ItemDecoration {

        Context context;
        /**
         * Answers shouldShowItem and fills each header through bindHeader; every header this
         * decoration measures or draws is bound through it.
         */
        ChatForwardActivity activity;

        public ChatForwardDecoration(Context context,ChatForwardActivity activity) {
            this.context = context;
            this.activity = activity;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int adapterPosition = parent.getChildAdapterPosition(view);
            int headerHeight = 0;

            // NO_POSITION covers children whose adapter item is gone, and they keep a zero inset
            // like any row the activity does not mark.
            if (adapterPosition != RecyclerView.NO_POSITION && isHeaderPosition(adapterPosition,parent)) {
                // Measuring goes through the full inflate, bind and layout cycle, so the height
                // reflects the bound text rather than an empty layout.
                headerHeight = createAndMeasureHolder(parent, context, adapterPosition,true).itemView.getHeight();
            }
            // The inset replaces whatever super set; a non-header row ends up with all four edges
            // at zero.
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
                // In a reversed list, i = 0 picks the last attached child, so headers are drawn in
                // screen order from top to bottom.
                View child = parent.getChildAt(index);

                int adapterPosition = parent.getChildAdapterPosition(child);
                if (adapterPosition != RecyclerView.NO_POSITION && isHeaderPosition(adapterPosition,parent)) {
                    // The inline flag differs from the one in getItemOffsets, but both calls
                    // produce a header measured to the same width and height.
                    View headerView = createAndMeasureHolder(parent, context, adapterPosition,false).itemView;
                    // Draw header above this child
                    canvas.save();
                    // Move the canvas for drawing the header
                    canvas.translate(
                            child.getLeft(),
                            getHeaderOffset(parent, child, headerView, adapterPosition, i)
                    );
                    headerView.draw(canvas);
                    // Pairs with save so the translation to this child does not carry over to the
                    // next header.
                    canvas.restore();
                }
            }
        }

        public int getChildTop(RecyclerView parent,View child) {
            // getChildVisibleRect serves old platforms; later ones read the view's y through
            // ViewCompat, which counts translationY.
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
            // Inflated with parent as the layout root but not attached, so its layout params come
            // from RecyclerView and can be read below.
            DecoratorViewHolder holder = new DecoratorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chatforward_tag_usertype, parent, false));
            // Binding happens before measuring so the measured size matches the content drawn
            // later.
            activity.bindHeader(holder,position);
            int widthSpec;
            int heightSpec;
            int widthMeasure = parent.getWidth();
            int hmm = parent.getHeight();

            // EXACTLY pins the width to the list, and UNSPECIFIED lets the header grow to whatever
            // height its content needs.
            widthSpec = View.MeasureSpec.makeMeasureSpec(widthMeasure, View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec(hmm, View.MeasureSpec.UNSPECIFIED);

            // Horizontal padding is removed from the width: a 720px list with 24px padding on each
            // side gives a match_parent header 672px.
            int childWidthSpec          = ViewGroup.getChildMeasureSpec(  widthSpec,  parent.getPaddingLeft()+parent.getPaddingRight(),  holder.itemView.getLayoutParams().width);
            int childHeightSpec         = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), (holder.itemView.getLayoutParams().height));

            holder.itemView.measure(childWidthSpec,childHeightSpec);
            // Without this layout pass getHeight would stay at zero and no inset would be
            // reserved.
            holder.itemView.layout( 0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
            return holder;
        }

        /**
         * Returns the vertical offset for drawing the header, as reported by the layout manager
         */
        protected int getHeaderOffset(RecyclerView parent,View child, View header, int adapterPos, int layoutPos) {
            int headerHeight = header.getHeight();
            int childTop = getChildTop(parent,child);
            // getDecoratedTop is the child's top minus its top inset, so the header is drawn
            // exactly in the space getItemOffsets reserved.
            int layoutManagerOffset = parent.getLayoutManager().getDecoratedTop(child);
            return layoutManagerOffset;

        }

        public boolean isHeaderPosition(int adapterPosition, RecyclerView parent) {
            // The reversed flag goes to the activity so it can decide header rows in line with the
            // layout direction.
            boolean shouldShow = activity.shouldShowItem(adapterPosition,isReversed(parent));
            return shouldShow;
        }

        public boolean isReversed(RecyclerView parent) {
            // True only for a LinearLayoutManager, or a subclass, with reverseLayout set.
            return parent.getLayoutManager() instanceof LinearLayoutManager
                    && (((LinearLayoutManager)parent.getLayoutManager()).getReverseLayout());
        }

        /**
         * Gets the index of the child accounting for layout options such as "reversed" if normal top to bottom
         */
        public int getReversedIndex(RecyclerView parent, int index) {
            if (isReversed(parent)) {
                // Turns a drawing index into a child index from the other end: with three
                // children, 1 stays 1 and 0 becomes 2.
                return (parent.getChildCount() - 1 - index);
            }
            return index;
    }
}
