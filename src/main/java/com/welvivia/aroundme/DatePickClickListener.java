/*
 * Opens a date picker preset to the shared calendar's year, month and day. The chosen date goes to
 * a DateSetListener, which reads this object's context and text view to update FeedDialogs'
 * schedule state.
 */
package com.welvivia.aroundme;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

final class DatePickClickListener implements View.OnClickListener {
    final Calendar calendar;

    final Context context;

    final TextView textView;

    DatePickClickListener(Calendar calendar, Context context, TextView textView) {
        this.calendar = calendar;
        this.context = context;
        this.textView = textView;
    }

    @Override
    public void onClick(View view) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The calendar is only read, never written back, so each click reopens at the starting
        // date rather than the last pick.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DateSetListener(this), year, month, day);
        datePickerDialog.show();
    }
}
