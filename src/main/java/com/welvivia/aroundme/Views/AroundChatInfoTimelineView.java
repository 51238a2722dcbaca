/*
 * A compound row that inflates chat_info_timeline_view into itself and shows one timeline entry.
 * setInfo fills the heading, writes the same formatted chat time into both the date and the
 * description texts, and picks a tick marker from the delivery status. resetTimeline changes only
 * the marker's end line, so it can be called apart from setInfo.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.github.vipulasri.timelineview.TimelineView;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.util.MessageFormatter;

public class AroundChatInfoTimelineView extends LinearLayout {
    TimelineView marker;
    TextView dateText;
    TextView heading;
    TextView description;
    /**
     * The three-argument constructor does all the setup, and the two-argument one passes a style
     * of 0. The child views are looked up right after inflation, so every field is set before
     * setInfo or resetTimeline can run.
     */
    public AroundChatInfoTimelineView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        LinearLayout.inflate(context, R.layout.chat_info_timeline_view,this);
        dateText = findViewById(R.id.dateText);
        heading = findViewById(R.id.infoHeading);
        description = findViewById(R.id.infoDescription);
        marker = findViewById(R.id.time_marker);
        RecyclerView infoRecycler = findViewById(R.id.infoRecycler);
    }

    public AroundChatInfoTimelineView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    void init(){
    }



    public void resetTimeline(){
        marker.setEndLine(0,2);
    }

    public void setInfo(long time,String headingText,int deliveryStatus){
        // A zero time hides the whole row and leaves the texts and marker as they were. Any
        // other time sets the row back to VISIBLE.
        if(time == 0){
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        this.heading.setText(headingText);
        dateText.setText(MessageFormatter.formatChatTime(getContext(),time,false));
        description.setText(MessageFormatter.formatChatTime(getContext(),time,false));
        // Only statuses 3, 2 and 1 change the marker. Any other value keeps whatever drawable the
        // marker already had, for example from an earlier bind of the same row.
        switch (deliveryStatus){
            // seen
            case 3:
                marker.setMarker(getContext().getResources().getDrawable(R.drawable.ic_tick_double_seen_small_material));
                break;

            // delivered
            case 2:
                marker.setMarker(getContext().getResources().getDrawable(R.drawable.ic_tick_double_small_material));
                break;

            // sent
            case 1:
                marker.setMarker(getContext().getResources().getDrawable(R.drawable.ic_tick_single_small_material));
                break;
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init has an empty body, so finishing inflation adds nothing beyond the superclass
        // behaviour.
        init();
    }
}
