/*
 * Holds the name, avatar and dismiss views of one list row, and can switch them between a compact
 * and a regular size.
 */
package com.welvivia.aroundme.OtherClasses.holders;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.R;
import com.mikhaellopez.circularimageview.CircularImageView;

/**
 * The holder used for displaying an avatar and a name.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder {

    public TextView nameView;
    public CircularImageView avatarView;
    public ImageView dismissView;

    public ContactViewHolder(View view) {
        super(view);
        nameView = view.findViewById(R.id.contactName);
        avatarView = view.findViewById(R.id.contactImg);
        dismissView = view.findViewById(R.id.quote_dismiss);
    }

    /**
     * When force is true the row gets the compact size, 15sp text and a 23dp avatar; otherwise it
     * gets 16sp and 28dp. Dp values are multiplied by density, 0.5 is added and the result
     * truncated, so density 2.0 gives 46 and 56 pixels.
     */
    public void resize(Context context, boolean force){
        int pixels = 0;
        if(force) {
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            float scale = context.getResources().getDisplayMetrics().density;
            pixels = (int) (23 * scale + 0.5f);
        }
        else if(!force){
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            float scale = context.getResources().getDisplayMetrics().density;
            pixels = (int) (28 * scale + 0.5f);
        }
        if(pixels == 0)
            return;

        // Changing the layout params in place takes effect only once requestLayout is called.
        avatarView.getLayoutParams().height = pixels;
        avatarView.getLayoutParams().width = pixels;
        avatarView.requestLayout();
    }

}
