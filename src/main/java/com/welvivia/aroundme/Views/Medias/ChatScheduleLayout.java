/*
 * Shows a schedule panel with a formatted day and time followed by the time remaining, and shows
 * or hides it with slide animations. bindSchedule fills the text and tints the header's left
 * compound drawable with the accent colour. showSchedule animates only when the panel is GONE.
 * onFinishInflate calls onInflated, an empty hook.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.ViewAnimations;

public class ChatScheduleLayout extends RelativeLayout {
    TextView header,dateText;
    public ImageView dismissButton;

    public ChatScheduleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void hideSchedule() {
        ViewAnimations.animateAndSetVisibility(this,getContext(),R.anim.slide_down_anim,200,0, View.GONE);
    }

    public void bindSchedule(Long timeZone, long mTimeInMillis) {
        // The text is built as "<day time>(<time remaining>)" from the same millisecond timestamp.
        dateText.setText(MessageFormatter.formatDayTime(mTimeInMillis)+"("+ MessageFormatter.formatTimeRemaining(mTimeInMillis,getContext())+")");
        // Index 0 of getCompoundDrawables is the left drawable, so the header must have one or
        // this throws a NullPointerException.
        header.getCompoundDrawables()[0].setColorFilter(getContext().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        header.getCompoundDrawables()[0].mutate();
    }

    public void showSchedule() {
        // The GONE check keeps an already visible panel from replaying the slide-up animation.
        if (getVisibility() == GONE)
            ViewAnimations.animateAndSetVisibility(this, getContext(), R.anim.slide_up_anim_from_out, 500, 0, View.VISIBLE);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onInflated();
    }

    public void setClickListener(OnClickListener listener) {
        // The listener is attached to the background child, not to this layout.
        findViewById(R.id.scheduleSectionBG).setOnClickListener(listener);
    }

    public ChatScheduleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.chat_schedule_viewsection,this);
        dateText = findViewById(R.id.dateText);
        dismissButton = findViewById(R.id.quote_dismiss);
        header = findViewById(R.id.header);
    }

    /**
     * This hook is empty here; a subclass can override it to run code after inflation.
     */
    public void onInflated() {
    }
}
