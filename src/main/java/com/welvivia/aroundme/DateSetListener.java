/*
 * Receives the date picked in the dialog opened by DatePickClickListener, writes it into that
 * listener's text view and FeedDialogs.scheduledDate, then refreshes the schedule status.
 */
package com.welvivia.aroundme;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final DatePickClickListener datePickClickListener;

    DateSetListener(DatePickClickListener datePickClickListener) {
        this.datePickClickListener = datePickClickListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        FeedDialogs.setDateText(datePickClickListener.context, datePickClickListener.textView, day, month, year);

        // Runs after setDateText so the status check sees the new date.
        FeedDialogs.updateScheduleStatus(datePickClickListener.context);
    }
}
