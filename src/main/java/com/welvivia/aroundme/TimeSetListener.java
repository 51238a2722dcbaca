/*
 * Receives the picked time and stores it through FeedDialogs.setTimeText as milliseconds since
 * midnight, showing it as well. It then refreshes the schedule status and the OK button.
 */
package com.welvivia.aroundme;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final TimePickClickListener timePickClickListener;

    TimeSetListener(TimePickClickListener timePickClickListener) {
        this.timePickClickListener = timePickClickListener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        FeedDialogs.setTimeText(timePickClickListener.context, timePickClickListener.textView, hour, minute);

        // Runs after setTimeText so the check uses the new time.
        FeedDialogs.updateScheduleStatus(timePickClickListener.context);
    }
}
