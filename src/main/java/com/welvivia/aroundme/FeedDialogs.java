/*
 * Builds and shows the app's modal dialogs: a progress spinner, an expiration picker, rating
 * feedback, message scheduling, mute, incognito, info, feed filter, sort and a hotspot tutorial.
 * Most of them are sized to 85% of the shorter screen side. State is kept in static fields shared
 * between calls: the last AlertDialog, the progress dialog, the schedule date and time, the filter
 * set and the sort radios. In the schedule flow, createScheduleView wires up the picker listener
 * classes, which call setDateText or setTimeText and then updateScheduleStatus; that method reads
 * the static dialog assigned by showScheduleDialog. Default shared preferences store the sort
 * option, the filter set and the rating answer.
 */
package com.welvivia.aroundme;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.github.clans.fab.FloatingActionButton;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ToggleListener;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Views.Medias.FeedFilterOptionItem;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.NetworkUtils;
import com.hsalf.smilerating.SmileRating;
import com.vanniktech.emoji.EmojiEditText;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public class FeedDialogs {

    /**
     * Last AlertDialog shown by the expiration, rating or schedule dialog. updateScheduleStatus
     * enables and disables this dialog's OK button, so it must hold the schedule dialog while its
     * pickers are in use.
     */
    static AlertDialog dialog;

    /**
     * The single progress spinner: showProgress replaces it and dismissProgress clears it to null.
     */
    static ProgressDialog progressDialog;

    /**
     * Row index chosen in the mute list, not a duration; on OK it indexes the
     * mute_durations_values array.
     */
    static Integer muteDuration;
    /**
     * Working copy of the stored feed filters, filled by loadFilterChecks and edited in place by
     * collectFeedFilters.
     */
    static Set<String> feedFilters;

    /**
     * Radios of the most recently inflated sort view, assigned by initSortRadios and read by
     * getSelectedSortIndex.
     */
    static RadioButton timeAscButton;
    static RadioButton timeDescButton;
    static RadioButton distanceAscButton;
    static RadioButton distanceDescButton;

    /**
     * Schedule parts in milliseconds: the chosen day's local midnight and the offset since
     * midnight. Both are null until picked, and createScheduleView resets them to null.
     */
    static Long scheduledDate, scheduledTimeOfDay;

    /**
     * Status line of the current schedule view, written by updateScheduleStatus.
     */
    static UserNameTextView scheduleDetails;

    /**
     * Exceptions from dismiss are swallowed, and the field is cleared either way so a later
     * showProgress starts fresh.
     */
    public static void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            progressDialog = null;
        }
    }


    /**
     * Moves an existing view into a dialog and calls the listener on every dismissal. The view
     * must already have a parent, because it is detached from that parent before being wrapped.
     */
    public static void showDialogView(final Context context, final View view, final DismissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CorneredDialog);
        builder.setTitle(R.string.video_settings);


        LinearLayout linearLayout = new LinearLayout(context);

        ViewGroup parent = (ViewGroup) view.getParent();

        // A view can have only one parent, so it is removed from its old one first; getParent must
        // not be null here.
        parent.removeView(view);

        view.setVisibility(View.VISIBLE);

        // Gives 20 dp inner padding on the view and 10 dp top padding on the wrapper.
        int margin = DimensionUtils.dpToPx(context, 20);

        view.setPadding(margin, margin, margin, margin);

        linearLayout.setPadding(0, DimensionUtils.dpToPx(context, 10), 0, 0);

        linearLayout.addView(view);

        builder.setView(linearLayout);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss();
            }
        });

        // builder.show() creates and displays the dialog. Its window is available only from here
        // on, so the sizing below has to follow it.
        Dialog dialog = builder.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Width is 85% of the shorter screen side, so the dialog keeps one width in portrait and
        // landscape. For example, a 1080 x 2340 screen gives 918 px. Height wraps the content.
        dialog.getWindow().setLayout((int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * .85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Stores the time as milliseconds since midnight and shows it in 12-hour form. For example,
     * 14:05 gives 14*3,600,000 + 5*60,000 = 50,700,000 ms and shows "02:05 PM".
     */
    static void setTimeText(Context context, TextView textView, int hour, int minute) {
        scheduledTimeOfDay = (long) (hour * 1000 * 60 * 60) + (minute * 1000 * 60);

        String amPM = (hour >= 12) ? "PM" : "AM";

        // Only hours 13 to 23 are shifted down, so noon stays 12 and takes PM from the check
        // above.
        if (hour > 12) {
            hour -= 12;
        }

        // midnight is shown as 12 AM
        if (hour == 0) {
            hour = 12;
        }

        String formattedTime = twoDigits(hour) + ":" + twoDigits(minute) + " " + amPM;

        textView.setText(formattedTime);
        textView.setTextColor(context.getResources().getColor(R.color.blue_500));
    }

    /**
     * Shows the date as day/month/year without zero padding; for example, day 5 and zero-based
     * month 2 show as "5/3/" followed by the year.
     */
    static void setDateText(Context context, TextView textView, int day, int month, int year) {
        // month is zero-based, as in Calendar
        String formatteDate = day + "/" + (month + 1) + "/" + year;

        textView.setText(formatteDate);

        // The calendar is set to local midnight of the chosen day, so its millis form the date
        // part that getScheduledMillis adds the time-of-day offset to.
        GregorianCalendar calendar = new GregorianCalendar(year, month, day);

        scheduledDate = calendar.getTimeInMillis();

        textView.setTextColor(context.getResources().getColor(R.color.blue_500));
    }

    /**
     * Pads only values below 10: for example, 7 gives "07" and 12 gives "12".
     */
    static String twoDigits(int value) {
        return value < 10 ? ("0" + value) : (value + "");
    }

    /**
     * Checked state of the three filter items, in the order collectFeedFilters reads them.
     * createFilterView resets it for each new filter view.
     */
    static boolean[] feedFilterChecks = new boolean[3];

    /**
     * commit writes synchronously, so getSortOption sees the new value right after.
     */
    static void saveSortOption(Context context, int option) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sort_feed", option).commit();
    }

    /**
     * Returns 0, the first sort option, when nothing has been saved yet.
     */
    static int getSortOption(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sort_feed", 0);
    }

    /**
     * Builds the expiration picker with one row per expiration_times entry and preselects the row
     * whose range holds value.
     */
    private static View createExpirationView(final Context context, int value) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.timer_expirationchat_dialogview, null);

        final NumberPickerView numberPickerView = rootView.findViewById(R.id.expiration_number_picker);

        final TextView explanationView = rootView.findViewById(R.id.expiration_details);

        int[] options = context.getResources().getIntArray(R.array.expiration_times);

        String[] titles = new String[options.length];

        // The default row is the last one. It is also kept when value is below the first option,
        // because no row matches then.
        int selection = options.length - 1;

        for (int i = 0; i < options.length; i++) {
            titles[i] = MessageFormatter.formatExpiration(context, options[i]);

            // Selects the row whose option is at most value and whose next option is above it,
            // which relies on ascending options. For example, options 0, 60, 300 with value 100
            // select row 1, and value 500 selects the last row.
            if (value >= options[i] && (i == options.length - 1 || (value < options[i + 1]))) {
                selection = i;
            }
        }

        numberPickerView.setDisplayedValues(titles);
        numberPickerView.setMinValue(0);
        numberPickerView.setMaxValue(options.length - 1);

        NumberPickerView.OnValueChangeListener listener = new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldValue, int newValue) {
                // Row 0 gets the "off" text; every other row puts its displayed title into the
                // explanation.
                if (newValue == 0) {
                    explanationView.setText(R.string.message_expiration_off_text);
                } else {
                    explanationView.setText(context.getString(R.string.message_expiration_text, picker.getDisplayedValues()[newValue]));
                }
            }
        };

        numberPickerView.setOnValueChangedListener(listener);

        numberPickerView.setValue(selection);

        // Called by hand so the explanation text matches the preselected row before the user
        // scrolls.
        listener.onValueChange(numberPickerView, selection, selection);

        return rootView;
    }

    private static View createFilterView(Context context) {
        // Resets the shared check array each time a filter dialog is built.
        feedFilterChecks = new boolean[3];

        View rootView = LayoutInflater.from(context).inflate(R.layout.feed_filter_dialogview, null);

        return rootView;
    }

    static long getScheduledMillis() {
        // Both parts must be set, since the Long fields are unboxed here; updateScheduleStatus
        // checks each for null before calling.
        return scheduledDate + scheduledTimeOfDay;
    }

    /**
     * Shows the comment label and box only for ratings of 3 or less. For example, level 2 shows
     * them and level 4 hides them.
     */
    static void updateReportFields(int value, View rootView) {
        TextView editTextMeta = rootView.findViewById(R.id.editTextMeta);
        EditText editTextBox = (EmojiEditText) rootView.findViewById(R.id.editTextBox);

        editTextBox.setMinLines(2);

        if (value <= 3) {
            editTextMeta.setVisibility(View.VISIBLE);
            editTextBox.setVisibility(View.VISIBLE);
        } else {
            editTextMeta.setVisibility(View.GONE);
            editTextBox.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the schedule dialog's OK button disabled until a date and a time are chosen and their
     * sum lies in the future. The messages say which part is missing or that the time has passed.
     * This needs the static dialog and scheduleDetails fields set by showScheduleDialog and
     * createScheduleView.
     */
    static void updateScheduleStatus(Context context) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        scheduleDetails.restoreDefaults();

        if (scheduledDate == null) {
            scheduleDetails.setText(R.string.select_date_warning);
        } else if (scheduledTimeOfDay == null) {
            scheduleDetails.setText(R.string.choose_time_warning);
        } else if (getScheduledMillis() < System.currentTimeMillis()) {
            scheduleDetails.setText(R.string.time_isin_past_warning);

            // Only the past-time warning gets the red colour.
            scheduleDetails.setTextColor(ContextCompat.getColor(scheduleDetails.getContext(), R.color.red_black));
        } else {
            MessageFormatter.formatTimeRemaining(getScheduledMillis(), context);

            // Shows how long remains until the scheduled moment, as formatted by MessageFormatter.
            scheduleDetails.setText(context.getString(R.string.timer_set_for) + " " + MessageFormatter.formatTimeRemaining(getScheduledMillis(), context));

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    public static boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Receives the new sort index from 0 to 3, but only when it differs from the saved one, or 0
     * on reset.
     */
    public interface SortListener {
        void onSortSelected(int option);
    }

    // "all" adds every filter regardless of the checked state
    private static Set<String> collectFeedFilters(View rootView, boolean all) {
        // Reads the three items into feedFilterChecks and mirrors them into feedFilters as the
        // strings "0" to "2", leaving any other entries in place. loadFilterChecks must run first
        // so feedFilters exists. For example, with only the second item checked and all false, "1"
        // is added and "0" and "2" are removed.
        feedFilterChecks[0] = ((FeedFilterOptionItem) rootView.findViewById(R.id.peopleNearFilter)).getChecked();
        feedFilterChecks[1] = ((FeedFilterOptionItem) rootView.findViewById(R.id.followingPeopleFilter)).getChecked();
        feedFilterChecks[2] = ((FeedFilterOptionItem) rootView.findViewById(R.id.seletedLocationsFilter)).getChecked();

        for (int i = 0; i < feedFilterChecks.length; i++) {
            if (feedFilterChecks[i] || all) {
                feedFilters.add(i + "");
            } else {
                feedFilters.remove(i + "");
            }
        }

        return feedFilters;
    }

    /**
     * Loads the stored filter set into a new HashSet, so later edits touch only this copy;
     * PrefHelper.getThreadIdSet() is the fallback when nothing is stored. Each item is then
     * checked when its MainServiceThread constant, as a string, is in the set.
     */
    private static void loadFilterChecks(View rootView, Context context) {
        feedFilters = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet("filter_feed",
                PrefHelper.getThreadIdSet()));

        ((FeedFilterOptionItem) rootView.findViewById(R.id.peopleNearFilter)).setChecked(feedFilters.contains(MainServiceThread.FILTER_NONE + ""));
        ((FeedFilterOptionItem) rootView.findViewById(R.id.followingPeopleFilter)).setChecked(feedFilters.contains(MainServiceThread.FILTER_FOLLOWING + ""));
        ((FeedFilterOptionItem) rootView.findViewById(R.id.seletedLocationsFilter)).setChecked(feedFilters.contains(MainServiceThread.FILTER_NEARBY + ""));
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * The filter dialog sends 1 after saving or resetting and 0 on cancel; the expiration dialog
     * sends the chosen expiration value.
     */
    public interface ChoiceListener {
        void onClick(int which);
    }

    /**
     * On OK, maps the picker row back to its entry in expiration_times and passes that value, not
     * the row index. The shown dialog is stored in the static dialog field.
     */
    public static void showExpirationDialog(final Context context, int initialValue, final ChoiceListener listener) {
        final View view = createExpirationView(context, initialValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CorneredDialog);
        builder.setTitle(R.string.message_expiry);
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int selection = ((NumberPickerView) view.findViewById(R.id.expiration_number_picker)).getValue();

                listener.onClick(context.getResources().getIntArray(R.array.expiration_times)[selection]);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        dialog = builder.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        dialog.getWindow().setLayout((int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * .85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reuses the feedback layout inside a dialog. Its toolbar and send button are hidden, and the
     * comment box starts hidden through a rating of 5, then follows each selected rating.
     */
    public static View createFeedbackView(final Context context) {
        final View rootView = LayoutInflater.from(context).inflate(R.layout.feedback_report_activity, null);

        Toolbar toolbar = rootView.findViewById(R.id.commontoolbar);

        SmileRating rating = rootView.findViewById(R.id.smile_rating);

        TextView ratingInfo = rootView.findViewById(R.id.rating_info_text);

        FloatingActionButton sentButton = rootView.findViewById(R.id.sentButton);

        toolbar.setVisibility(View.GONE);

        sentButton.setVisibility(View.GONE);

        updateReportFields(5, rootView);

        rating.setOnRatingSelectedListener(new SmileRating.OnRatingSelectedListener() {
            @Override
            public void onRatingSelected(int level, boolean reselected) {
                updateReportFields(level, rootView);
            }
        });

        return rootView;
    }

    /**
     * Records the user's answer under user_rated: 3 once submitFeedback calls back through
     * onStringSelected, 1 for later and 2 for never. Submitting sends the comment text with the
     * current smile rating.
     */
    public static void showRatingDialog(final Context context, final ToggleListener listener) {
        final View view = createFeedbackView(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CorneredDialog);
        builder.setView(view);

        // One editor is shared by the three buttons; each button writes one value and commits it
        // at once.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();


        builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                EditText editText = (EmojiEditText) view.findViewById(R.id.editTextBox);
                SmileRating rating = view.findViewById(R.id.smile_rating);

                FeedBackReportActivity.submitFeedback(context, editText.getText().toString(), rating.getRating(), new ExtendedStringListener() {
                    @Override
                    public void onStringSelected(String newValue) {
                        editor.putInt("user_rated", 3);
                        editor.commit();

                        // Closes the dialog only from the submit callback.
                        dialog.dismiss();
                    }

                    @Override
                    public void onStringChanged(String old) {

                    }
                });
            }
        });

        builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putInt("user_rated", 1);
                editor.commit();
            }
        });

        builder.setNeutralButton(context.getString(R.string.never).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putInt("user_rated", 2);
                editor.commit();
            }
        });

        dialog = builder.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        dialog.getWindow().setLayout((int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * .85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds the schedule view and wires both the icons and their rows to the date and time
     * pickers. Earlier picks are cleared. A future initialValue is split into date and time and
     * shown, which also sets scheduledDate and scheduledTimeOfDay.
     */
    public static View createScheduleView(final Context context, long initialValue) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.timer_schedulerchat_dialogview, null);

        scheduleDetails = (UserNameTextView) rootView.findViewById(R.id.scheduling_details);

        TextView dateText = (TextView) rootView.findViewById(R.id.dateText);

        TextView timeText = (TextView) rootView.findViewById(R.id.timeText);

        ImageView timerImage = (ImageView) rootView.findViewById(R.id.editTime);

        ImageView dateImage = (ImageView) rootView.findViewById(R.id.editDate);

        CheckBox persistSchedule = (CheckBox) rootView.findViewById(R.id.persistSchedule);

        LinearLayout dateLayout = rootView.findViewById(R.id.datelayout);

        LinearLayout timerLayout = rootView.findViewById(R.id.timerLayout);

        Calendar calendar = Calendar.getInstance();

        // Cleared on every build so picks from a previous dialog can't let OK pass.
        scheduledDate = null;
        scheduledTimeOfDay = null;

        // A past or zero initialValue leaves the calendar at now, so the pickers open at the
        // current date and time with nothing selected.
        if (initialValue > System.currentTimeMillis()) {
            calendar.setTimeInMillis(initialValue);
        }

        // Both listeners share this calendar only for their starting values.
        TimePickClickListener timePickClickListener = new TimePickClickListener(calendar, context, timeText);

        DatePickClickListener datePickClickListener = new DatePickClickListener(calendar, context, dateText);

        timerImage.setOnClickListener(timePickClickListener);

        timerLayout.setOnClickListener(timePickClickListener);

        dateImage.setOnClickListener(datePickClickListener);

        dateLayout.setOnClickListener(datePickClickListener);

        if (initialValue > System.currentTimeMillis()) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            int day = calendar.get(Calendar.DAY_OF_MONTH);

            int month = calendar.get(Calendar.MONTH);

            int year = calendar.get(Calendar.YEAR);

            // These calls don't refresh the status line. updateScheduleStatus needs the dialog
            // field, which showScheduleDialog assigns only after this view is built.
            setTimeText(context, timeText, hour, minute);

            setDateText(context, dateText, day, month, year);
        }

        return rootView;
    }

    /**
     * Hides the notification checkbox and its divider when showNotifCheck is false.
     */
    static View createMuteView(final Context context, boolean showNotifCheck) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.timer_muteconversation_dialogview, null);

        CheckBox muteConversation = rootView.findViewById(R.id.muteNotificationsCheck);

        if (!showNotifCheck) {
            muteConversation.setVisibility(View.GONE);

            rootView.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * showMuteDialog passes the mute duration value as time, the checkbox state as resend and the
     * address as message.
     */
    public interface ScheduleListener {
        void onScheduled(long time, boolean resend, String message);
    }

    /**
     * Asks to enable incognito, with title inserted into the description. Enable calls the
     * listener with an empty string, and Cancel only closes the dialog.
     */
    public static void showIncognitoDialog(final Context context, String title, final StringListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CorneredDialog);
        builder.setTitle(R.string.enable_incognito);
        builder.setIcon(R.drawable.incognito_hat_circle);

        builder.setMessage(context.getString(R.string.enable_incognito_description, title));

        builder.setMessage(context.getString(R.string.enable_incognito_description, title));

        builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                listener.onStringSelected("");
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        Dialog dialog = builder.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        dialog.getWindow().setLayout((int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * .85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Maps the checked radio to an index: 0 for timeAsc, 1 for timeDesc, 2 for distanceAsc and 3
     * for distanceDesc. With none checked it returns 0.
     */
    static int getSelectedSortIndex() {
        if (timeAscButton.isChecked()) {
            return 0;
        } else if (timeDescButton.isChecked()) {
            return 1;
        } else if (distanceAscButton.isChecked()) {
            return 2;
        } else if (distanceDescButton.isChecked()) {
            return 3;
        }

        return 0;
    }

    static void initSortRadios(Context context, View view) {
        timeAscButton = view.findViewById(R.id.timeAsc);
        timeDescButton = view.findViewById(R.id.timeDesc);
        distanceAscButton = view.findViewById(R.id.distanceAsc);
        distanceDescButton = view.findViewById(R.id.distanceDesc);

        // Checks the radio for the saved option. A value outside 0 to 3 checks none, and
        // getSelectedSortIndex then reads 0.
        switch (getSortOption(context)) {
            case 0:
                timeAscButton.setChecked(true);
                break;
            case 1:
                timeDescButton.setChecked(true);
                break;
            case 2:
                distanceAscButton.setChecked(true);
                break;
            case 3:
                distanceDescButton.setChecked(true);
                break;

        }

    }

    /**
     * Shows an info popup whose button labels depend on type: 1 to 4 pick an upper-case action
     * label plus Cancel, while 0 or any other value leaves both labels empty. The positive button
     * calls onStringSelected and the negative calls onStringChanged, both with an empty string and
     * only when a listener is given.
     */
    public static void showInfoDialog(Context context, int type, String description, String title, String actionText, final ExtendedStringListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CorneredDialog);

        View view = LayoutInflater.from(context).inflate(R.layout.extra_popup_info, null);

        TextView nameTextView = view.findViewById(R.id.headingContent);

        ImageView imageView = view.findViewById(R.id.headingImage);

        MessageFormatter.tintImageView(context, imageView, R.color.white);

        // A null title keeps the layout's own heading text.
        if (title != null) {
            nameTextView.setText(title);
        }

        TextView descriptionTextView = view.findViewById(R.id.textContent);

        descriptionTextView.setText(description);

        String positiveText = "";

        String negativeText = "";

        switch (type) {
            case 0:
                // no actions
                break;
            case 1:
                positiveText = context.getString(R.string.update).toUpperCase();
                negativeText = context.getString(android.R.string.cancel);
                break;
            case 2:
                positiveText = context.getString(R.string.verify_without_exclamation).toUpperCase();
                negativeText = context.getString(android.R.string.cancel);
                break;
            case 3:
                positiveText = context.getString(R.string.allow_text).toUpperCase();
                negativeText = context.getString(android.R.string.cancel);
                break;
            case 4:
                positiveText = context.getString(R.string.continue_text).toUpperCase();
                negativeText = context.getString(android.R.string.cancel);
                break;
        }

        builder.setView(view);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onStringSelected("");
                }

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onStringChanged("");
                }

                dialog.dismiss();
            }
        });

        Dialog dialog = builder.show();

        // Touching outside doesn't close it, so the user has to pick a button.
        dialog.setCanceledOnTouchOutside(false);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        dialog.getWindow().setLayout((int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * .85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Filter saves the checked items and Reset stores all three as selected; both save under
     * filter_feed and then send 1. Cancel sends 0 and saves nothing.
     */
    public static void showFeedFilterDialog(final Context context, final ChoiceListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CorneredDialog);
        builder.setTitle(R.string.view_feeds_from);

        final View view = createFilterView(context);

        // Must run before any button uses collectFeedFilters, which edits the feedFilters set
        // loaded here.
        loadFilterChecks(view, context);

        builder.setView(view);

        builder.setPositiveButton(R.string.filter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                Set<String> stringSet = collectFeedFilters(view, false);

                editor.putStringSet("filter_feed", stringSet);

                editor.commit();

                if (listener != null) {
                    listener.onClick(1);
                }
            }
        });

        builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                Set<String> stringSet = collectFeedFilters(view, true);

                editor.putStringSet("filter_feed", stringSet);

                editor.commit();

                if (listener != null) {
                    listener.onClick(1);
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onClick(0);
                }
            }
        });

        Dialog dialog = builder.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        dialog.getWindow().setLayout((int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * .85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sort saves and reports a new choice only when it differs from the stored one, and Reset does
     * the same for 0. Cancel only closes the dialog.
     */
    public static void showSortDialog(final Context context, final SortListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CorneredDialog);
        builder.setTitle("Sort posts");

        final View view = LayoutInflater.from(context).inflate(R.layout.dialogview_feed_sort, null);

        initSortRadios(context, view);

        builder.setView(view);

        builder.setPositiveButton("Sort", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Compares against the stored value so an unchanged choice neither saves nor
                // notifies.
                if (getSortOption(context) != getSelectedSortIndex()) {
                    saveSortOption(context, getSelectedSortIndex());

                    if (listener != null)
                        listener.onSortSelected(getSelectedSortIndex());
                }
            }
        });

        builder.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (getSortOption(context) != 0) {
                    saveSortOption(context, 0);

                    if (listener != null)
                        listener.onSortSelected(0);
                }

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        Dialog dialog = builder.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        dialog.getWindow().setLayout((int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * .85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows a tutorial with a 100 dp, centre-cropped image under the message. Start calls the
     * listener with null, and Later only closes the dialog.
     */
    public static void showHotspotTutorial(final Context context, final ObjectListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CorneredDialog);
        builder.setTitle("Start by pinning hotspots!");

        builder.setMessage("You will receive posts from every location you pin on this map. You can also define the distance of these pinned hotspots.");

        LinearLayout linearLayout = new LinearLayout(context);

        ImageView imageView = new ImageView(context);

        LinearLayout.LayoutParams lp = new
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DimensionUtils.dpToPx(context, 100), 1.0f);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imageView.setLayoutParams(lp);

        imageView.setImageResource(R.drawable.tutorial_location_window_alert_featured_image);

        linearLayout.addView(imageView);

        builder.setView(linearLayout);

        builder.setNegativeButton("Start", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.onObjectAdded(null);
            }
        });

        builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        Dialog dialog = builder.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * Replaces any open spinner. Without a network it shows a toast and leaves progressDialog
     * null, so isProgressShowing returns false. title and body are string resource ids and are
     * skipped when null.
     */
    public static void showProgress(Context context, Integer title, Integer body, boolean cancellable) {
        dismissProgress();

        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.no_network_connection, Toast.LENGTH_SHORT).show();

        } else {
            progressDialog = new ProgressDialog(context);

            progressDialog.setMax(100);

            progressDialog.setCancelable(cancellable);

            if (title != null) {
                // title is unboxed to a resource id here.
                progressDialog.setTitle(title);
            }

            if (body != null) {
                progressDialog.setMessage(context.getString(body));
            }

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progressDialog.show();
        }
    }

    /**
     * The chosen row index selects the value at the same index in mute_durations_values, so that
     * array must line up with mute_durations.
     */
    public static void showMuteDialog(final Context context, final String address, boolean isMyMessage, final ScheduleListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CorneredDialog);
        builder.setTitle(R.string.mutefor_question);

        final View view = createMuteView(context, isMyMessage);

        final CheckBox muteConversation = view.findViewById(R.id.muteNotificationsCheck);

        // Starts at 0 to match the preselected first row, since the click listener runs only when
        // a row is tapped.
        muteDuration = 0;

        builder.setSingleChoiceItems(R.array.mute_durations, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                muteDuration = which;

            }
        });

        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The checkbox is read even when createMuteView has hidden it.
                listener.onScheduled(context.getResources().getIntArray(R.array.mute_durations_values)[muteDuration], muteConversation.isChecked(), address);

            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        Dialog dialog = builder.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        dialog.getWindow().setLayout((int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * .85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * OK reports the sum of the picked date and time, with the persist checkbox state, only when
     * both are set and still in the future. The time may have passed since the last status check,
     * so this is checked again here. Reset reports 0.
     */
    public static void showScheduleDialog(final Context context, long initial, final ToggleListener listener) {
        final View view = createScheduleView(context, initial);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CorneredDialog);
        builder.setTitle(R.string.schedule_message);
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (scheduledDate != null && scheduledTimeOfDay != null && (scheduledDate + scheduledTimeOfDay) > System.currentTimeMillis()) {
                    if (listener != null) {
                        listener.onToggle(scheduledDate + scheduledTimeOfDay, ((CheckBox) view.findViewById(R.id.persistSchedule)).isChecked());
                    }
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        builder.setNeutralButton(context.getString(R.string.reset).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onToggle(0l, ((CheckBox) view.findViewById(R.id.persistSchedule)).isChecked());
                }
            }
        });

        // Assigned before any picker can call updateScheduleStatus, which uses this dialog's OK
        // button.
        dialog = builder.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        dialog.getWindow().setLayout((int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * .85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
