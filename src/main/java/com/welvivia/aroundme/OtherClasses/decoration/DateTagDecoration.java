/*
 * Supplies chat date tags to StickyHeaderDecoration. An ItemCallback decides which positions get a
 * tag and binds it, and createHeaderHolder inflates, binds, measures and lays out the tag so the
 * base class can read its height for the inset and for drawing. Static helpers compare days,
 * choose tag visibility and format labels.
 */
package com.welvivia.aroundme.OtherClasses.decoration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.callbacks2.ItemCallback;
import com.welvivia.aroundme.OtherClasses.holders.DecoratorViewHolder;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.util.MessageFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTagDecoration extends StickyHeaderDecoration {

    ItemCallback binder;
    boolean forwardMode = false;

    public DateTagDecoration(Context context, ItemCallback binder, boolean forwardMode) {
        super(context);
        this.binder = binder;
        this.forwardMode = forwardMode;
    }

    /**
     * Compares calendar year and day of year in the default time zone, so 23:50 and 00:10 the next
     * day count as different, as does the same day of year in two different years.
     */
    public static boolean isDifferentDay(int prevPosition, int cPosition, boolean isAscending, long currentMillis, long prevMillis) {
        Calendar prev = Calendar.getInstance();
        prev.setTimeInMillis(prevMillis);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(currentMillis);
        SimpleDateFormat readableDate = new SimpleDateFormat("hh:mm a");

        return now.get(Calendar.YEAR) != prev.get(Calendar.YEAR) ||
                now.get(Calendar.DAY_OF_YEAR) != prev.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The result is three-way, so callers must handle null. Ascending with cPosition just before
     * prevPosition (prev 5, current 4) gives FALSE for today and TRUE otherwise. Descending gives
     * TRUE only at position 0, and every other case gives null.
     */
    public static Boolean getDateTagVisibility(int prevPosition, int cPosition, boolean isAscending, long currentMillis) {

        if (isAscending) {
            if (cPosition == prevPosition - 1) {
                if (MessageFormatter.isToday(currentMillis)) return Boolean.FALSE;
                else return Boolean.TRUE;
            }
        } else {
            if (cPosition == 0) {
                return Boolean.TRUE;
            }
        }
        return null;
    }

    public static String formatDateLabel(long timeMillis) {
        if (MessageFormatter.isToday(timeMillis)) return "Today";
        else if (MessageFormatter.isYesterday(timeMillis))
            return "Yesterday";
        else {
            String dateFormat = "EEE, MMM d, yyyy";
            // Weekday and month names stay in English whatever the device language, while the time
            // zone is the default one.
            SimpleDateFormat readableDate = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            return readableDate.format(new Date(timeMillis));
        }
    }

    @Override
    public boolean isHeaderPosition(int itemPosition, RecyclerView parent) {
        // The flag passed is true only for a reversed LinearLayoutManager.
        return binder.shouldToggle(itemPosition, isLinearLayout(parent));
    }

    @Override
    RecyclerView.ViewHolder createHeaderHolder(RecyclerView parent, Context context, int headerPosition, boolean isSctich) {

        DecoratorViewHolder holder = new DecoratorViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(forwardMode ? R.layout.chatforward_tag_usertype : R.layout.chat_tag_date, parent, false));

        // Binding comes before measuring so the bound content sets the measured height.
        binder.bindHolder((DecoratorViewHolder) holder, headerPosition);

        // Width is forced to the list's width, and height is unspecified so a wrap_content tag
        // takes its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                holder.itemView.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                holder.itemView.getLayoutParams().height);

        holder.itemView.measure(childWidth, childHeight);

        // Layout sets getHeight, which the base class reads for the inset and the draw offset;
        // without it no space is reserved.
        holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
        return holder;
    }
}
