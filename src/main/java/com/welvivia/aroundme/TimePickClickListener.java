/*
 * Opens a time picker preset to the shared calendar's hour and minute. The result goes to a
 * TimeSetListener, which reads this object's context and text view.
 */
package com.welvivia.aroundme;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

final class TimePickClickListener implements View.OnClickListener {
    final Calendar calendar;

    final Context context;

    final TextView textView;

    TimePickClickListener(Calendar calendar, Context context, TextView textView) {
        this.calendar = calendar;
        this.context = context;
        this.textView = textView;
    }

    @Override
    public void onClick(View view) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // false selects the 12-hour picker, matching the AM/PM text from setTimeText. The calendar
        // is never updated, so each click starts from its initial time.
        TimePickerDialog mTimePicker = new TimePickerDialog(context, new TimeSetListener(this), hour, minute, false);

        mTimePicker.show();
    }
}
