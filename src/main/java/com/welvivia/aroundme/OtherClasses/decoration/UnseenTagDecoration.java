package com.welvivia.aroundme.OtherClasses.decoration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.holders.DecoratorViewHolder;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.adapters.ChatAdapter;

public class UnseenTagDecoration extends StickyHeaderDecoration {
    ChatAdapter chatBinder;
    static long lastSeenTime;

    public UnseenTagDecoration(Context context, ChatAdapter chatBinder, long lastSeenTime) {
        super(context);
        this.chatBinder = chatBinder;
        this.lastSeenTime = lastSeenTime;
    }

    @Override
    public boolean isHeaderPosition(int itemPosition, RecyclerView parent) {
        if (lastSeenTime == 0) return false;

        return chatBinder.isUnreadBoundary(itemPosition, isLinearLayout(parent), lastSeenTime);
    }

    @Override
    RecyclerView.ViewHolder createHeaderHolder(RecyclerView parent, Context context, int headerPosition, boolean isSctich) {

        RecyclerView.ViewHolder holder = new DecoratorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_tag_unseen, parent, false));

        chatBinder.bindUnseenMessages(holder, headerPosition);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                holder.itemView.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                holder.itemView.getLayoutParams().height);

        holder.itemView.measure(childWidth, childHeight);

        holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
        return holder;
    }
}
