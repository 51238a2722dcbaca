/*
 * Holds the decorator TextView of a row, either as the whole item view or found by decorator_text
 * inside a larger layout.
 */
package com.welvivia.aroundme.OtherClasses.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.R;

public class DecoratorViewHolder extends RecyclerView.ViewHolder {

    public TextView decoratorText;

    DecoratorViewHolder(TextView view){
        super(view);
        decoratorText = view;
    }

    public DecoratorViewHolder(View v){
        super(v);
        decoratorText = v.findViewById(R.id.decorator_text);
    }
}
