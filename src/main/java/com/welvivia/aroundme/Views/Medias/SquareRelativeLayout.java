/*
 * Sizes a RelativeLayout as a square. When square is true (the default) both dimensions come from
 * the height spec; otherwise both come from the width spec. The flag is read from styleable index
 * 0 when attrs are supplied.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.welvivia.aroundme.StyleableIds;

public class SquareRelativeLayout extends RelativeLayout {

    boolean square=true;

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, square true with width EXACTLY 300 and height EXACTLY 200 measures as 200
        // by 200; with square false the same specs give 300 by 300.
        if (square)
            super.onMeasure(heightMeasureSpec,heightMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec,widthMeasureSpec);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.SquareRelativeLayout, 0, 0);
            square = typedArray.getBoolean(0,true);
            typedArray.recycle();
        }
    }
}
