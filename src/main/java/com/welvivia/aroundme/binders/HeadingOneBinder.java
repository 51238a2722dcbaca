/*
 * Creates and binds heading rows in a RecyclerView: createViewHolder inflates the heading layout,
 * and bindViewHolder copies the title and click handler from a Heading1Data item onto the row.
 */
package com.welvivia.aroundme.binders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes.Heading1Data;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.util.MessageFormatter;

import java.lang.ref.WeakReference;

public class HeadingOneBinder {

    /**
     * The data must be a Heading1Data and the holder one made by createViewHolder, or the casts
     * throw ClassCastException. Setting the listener on every bind replaces the handler a recycled
     * row kept from its previous item.
     */
    public void bindViewHolder(RecyclerView.ViewHolder genericHolder, Object data, int position) {
        Heading1Data hData = (Heading1Data)data;
        HeadingOneViewHolder holder = (HeadingOneViewHolder)genericHolder;
        holder.itemView.setOnClickListener(hData.onClickListener);
        holder.titleText.setText(hData.title);
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rbinder_heading_one, parent, false);
        return new HeadingOneViewHolder(itemView);
    }

    public static class HeadingOneViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView seeMoreButton;

        public HeadingOneViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView)itemView.findViewById(R.id.titleText);
            seeMoreButton = (TextView)itemView.findViewById(R.id.seemore_btn);
            // The see-more button is styled once, when the holder is created, rather than on each
            // bind, and it is handed to MessageFormatter inside a WeakReference.
            MessageFormatter.applyCompoundTint(new WeakReference<>(seeMoreButton), 3, R.color.colorAccent);
        }
    }
}
