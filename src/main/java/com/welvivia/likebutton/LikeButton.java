package com.welvivia.likebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.welvivia.aroundme.R;

/**
 * A thumbs-up toggle. A tap flips the shown state at once and then hands the click to the custom
 * listener, which may set the state back with setLiked when the reaction fails.
 */
public class LikeButton extends AppCompatImageView implements View.OnClickListener {

    boolean liked;
    View.OnClickListener customOnClickListener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        super.setOnClickListener(this);
        setLiked(false);
    }

    /** null counts as not liked */
    public void setLiked(Boolean status) {
        liked = status != null && status;
        setImageResource(liked ? R.drawable.ic_thumbs_up_filled_fg : R.drawable.ic_thumbs_up_outline_fg);
        setSelected(liked);
    }

    public void setCustomOnClickListener(View.OnClickListener listener) {
        customOnClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        setLiked(!liked);
        if (customOnClickListener != null) customOnClickListener.onClick(this);
    }
}
