/*
 * Spinner adapter whose rows pair a title from the given string array with an icon picked by
 * position. Each icon is tinted with the chosen color, or white by default. The row count equals
 * the array length.
 */
package com.welvivia.aroundme.OtherClasses;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.util.MessageFormatter;

public class VisibilitySpinnerAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    String[] statusTitles;
    /**
     * -1 marks no custom tint. As an ARGB int, -1 equals opaque white, so setting white here takes
     * the default branch.
     */
    int tintColor = -1;
    public VisibilitySpinnerAdapter(Context context, String[] statusTitles) {
        this.context = context;
        this.statusTitles = statusTitles;
        inflater = LayoutInflater.from(context);
    }
    public void setTintColor(int color){
        tintColor = color;
    }
    public int getCount() {
        return statusTitles.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * A new row is inflated on each call with no parent, and the passed view is not used.
     */
    public View getView(int position, View view, ViewGroup parent) {

        View view1 = inflater.inflate(R.layout.spinner_view_visibility, null);
        ImageView visibilityImage = (ImageView) view1.findViewById(R.id.visibilityImage);
        TextView visibilityStatus = (TextView) view1.findViewById(R.id.visibilityStatus);

        // Set images into ImageView for every spinner item
        switch (position) {
            // Positions past 3 get no icon from this switch and keep the layout's default image.
            case 0:
                visibilityImage.setImageResource(R.drawable.ic_earth_fg);
                break;
            case 1:
                visibilityImage.setImageResource(R.drawable.ic_hotspot_mini_fg);
                break;
            case 2:
                visibilityImage.setImageResource(R.drawable.ic_contact_white_fg);
                break;
            case 3:
                visibilityImage.setImageResource(R.drawable.ic_lock_fg);
                break;
        }
        // A custom color tints both icon and title, while the default path tints only the icon
        // white and leaves the title in its layout color.
        if(tintColor != -1){
            visibilityImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            visibilityImage.getDrawable().mutate();
            visibilityStatus.setTextColor(tintColor);
        }else{
            MessageFormatter.tintImageView(context, visibilityImage, R.color.white);
        }
        // Set the results into TextView

        visibilityStatus.setText(statusTitles[position]);

        return view1;
    }
}
