/*
 * A square media tile with a thumbnail, type indicator, size text, a selection check and a
 * separate check area. Taps on the check area report to jobListener, while clicks and long clicks
 * go to clickableArea. The tile never flips its own checked state on tap; only setChecked changes
 * the indicator and the flag.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.util.ViewAnimations;

public class MediaSquareFrameLayout extends SquareFrameLayout  {

    ImageView selectionIndicator;
    RelativeLayout clickableArea;
    FrameLayout checkBoxArea;
    ExtendedStringListener jobListener;

    boolean checked;


    public MediaSquareFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    /**
     * Does nothing while checkBoxArea has not been found yet.
     */
    public void setCheckBoxHidden(boolean hidden) {
        if(checkBoxArea!=null)
            checkBoxArea.setVisibility(hidden?GONE:VISIBLE);
    }

    /**
     * Sizes the check area as a 40 dp square converted to pixels, which is 120 pixels on a 3.0
     * density screen.
     */
    public void setCheckBoxSize(int size) {

        FrameLayout checkBoxArea = findViewById(R.id.checkBoxArea);



        checkBoxArea.setLayoutParams(
                new FrameLayout.LayoutParams(
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                                getResources().getDisplayMetrics()),
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                                getResources().getDisplayMetrics())));


    }

    public void findViews() {
        clickableArea = (RelativeLayout)findViewById(R.id.clickableArea);
        typeIndicator = (ImageView)findViewById(R.id.typeIndicator);
        photoView =  (ImageView)findViewById(R.id.thumbnail);
        selectionIndicator = (ImageView)findViewById(R.id.itemSelection);
        checkBoxArea = findViewById(R.id.checkBoxArea);
        sizeText = findViewById(R.id.sizeText);


        // A checked tile reports onStringChanged and an unchecked one onStringSelected, both with
        // an empty string. The checked flag is not changed here.
        checkBoxArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(jobListener!=null) {
                    if(checked)
                        jobListener.onStringChanged("");
                    else
                        jobListener.onStringSelected("");

                }
                invalidate();
            }
        });

    }

    /**
     * Sets the teal_light background and scales the thumbnail from 1 to 0.95. unhighlight reverses
     * this with medium_black and a scale from 0.95 back to 1.0.
     */
    public void highlight() {
        View v = findViewById(R.id.thumbnail);

        setBackgroundColor(getContext().getResources().getColor(R.color.teal_light));
        ViewAnimations.scale(v, 1f, .95f, 0, true, null);
    }

    public void unhighlight() {
        View v = findViewById(R.id.thumbnail);
        setBackgroundColor(getContext().getResources().getColor(R.color.medium_black));
        ViewAnimations.scale(v, .95f, 1.0f, 0, true, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    /**
     * Updates only the indicator and the flag that the check area click handler reads. It does not
     * notify jobListener.
     */
    public void setChecked(boolean check) {
        selectionIndicator.setVisibility(check? View.VISIBLE: View.GONE);
        checked = check;
    }

    public void setJobListener(ExtendedStringListener listener) {
        this.jobListener = listener;
    }

    /**
     * Forwards to clickableArea, which findViews sets after inflation.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickableArea.setOnClickListener(listener);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        clickableArea.setOnLongClickListener(listener);
    }

    public MediaSquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


}
