/*
 * Static helpers that turn timestamps, durations, sizes, distances and contact data into display
 * strings, build random names, tint drawables and apply a light inline markup to message text. The
 * two markup methods use the same single-pass scanner: each marker has an open flag and a start
 * index, a span is set when a closer is found, and the recorded marker positions are then sorted
 * and either deleted or recolored, working from the end back. The nested LinkHelper finds the
 * first URL in a message and fetches its page with Jsoup to read Open Graph tags. Its AsyncTask
 * reports the result through a listener on the UI thread. The only static state is two fields that
 * are read as constants.
 */
package com.welvivia.aroundme.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvivia.aroundme.OtherClasses.DataTypes.ChatReplyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.VCardData;
import com.welvivia.aroundme.R;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class MessageFormatter {

    /**
     * Unit labels indexed by how many times formatFileSize divided the size by 1024.
     */
    static String[] SIZE_UNITS = {"B", "KB", "MB", "GB"};
    /**
     * Matches a string made only of ASCII letters and digits; the markup scanners test one
     * character at a time against it to decide where a hashtag ends.
     */
    static Pattern ALPHANUMERIC_PATTERN = Pattern.compile("^[a-zA-Z0-9]+$");



    /**
     * Draws each of the length characters independently from the letter table using a new Random
     * per call; a length of zero or less gives an empty string.
     */
    public static String  randomUpperString(int length) {
            char[] input = "ABCEDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
            StringBuilder result = new StringBuilder();
            Random r = new Random();
            for (int x = 0; x < length; x++) {
                result.append(input[r.nextInt(input.length)]);
            }
            return result.toString();
        }

        /**
         * Same scheme as randomUpperString, but with lowercase letters and a fixed length of 20.
         */
        public static String  randomLowerString() {
            char[] input = "abcdefghijklmnopqrstuvwxyz".toCharArray();
            StringBuilder result = new StringBuilder();
            Random r = new Random();
            for (int x = 0; x < 20; x++) {
                result.append(input[r.nextInt(input.length)]);
            }
            return result.toString();
        }


        /*
         create media file name with respect to type:
         1 - image
         2 - audio
         3 - video
         5 - gif
         anything else - file
         */
        public static String createMediaFileName (int type) {
            // The Calendar fields are appended as plain integers with no padding or separators, so
            // the month is the zero-based Calendar value and single-digit fields take one
            // character.
            Calendar now = Calendar.getInstance();
            String postfix = "";
            postfix += now.get(Calendar.YEAR);
            postfix += now.get(Calendar.MONTH);
            postfix += now.get(Calendar.DAY_OF_MONTH);
            postfix += now.get(Calendar.HOUR_OF_DAY);
            postfix += now.get(Calendar.MINUTE);

            // The result is the type prefix, the timestamp digits, an underscore and five random
            // uppercase letters; the random suffix keeps names built in the same minute apart.
            return
                    (type == 1 ? "" + "IMG_AR_" :
                            type == 2 ? "" + "AUD_AR_" :
                                    type == 3 ? "" + "VID_AR_" :
                                            type == 5 ? "" + "GIF_AR_" : "" + "FILE_AR_") +
                            postfix + "_" + randomUpperString(5);
        }


        /**
         * Builds the same unpadded year-month-day-hour-minute digits as createMediaFileName, with
         * no type prefix and only two random letters after the underscore.
         */
        public static String createTimestampName () {
            Calendar now = Calendar.getInstance();
            String postfix = "";
            postfix += now.get(Calendar.YEAR);
            postfix += now.get(Calendar.MONTH);
            postfix += now.get(Calendar.DAY_OF_MONTH);
            postfix += now.get(Calendar.HOUR_OF_DAY);
            postfix += now.get(Calendar.MINUTE);

            return
                      postfix + "_" + randomUpperString(2);
        }

        /**
         * Shifts by exactly 24 hours and then checks the date, so any time on the next
         * calendar day qualifies.
         */
        public static boolean isTomorrow(final long date) {
            return isToday(date - DateUtils.DAY_IN_MILLIS);
        }

        /**
         * Mirror of isTomorrow: shifting forward by 24 hours lands any time on the previous
         * calendar day on today.
         */
        public static boolean isYesterday(final long date) {
            return isToday(date + DateUtils.DAY_IN_MILLIS);
        }


        /**
         * Splits the given instant into year, month and day in the default time zone, then reuses
         * the same Time object for the current moment and compares those three fields.
         */
        public static boolean isToday(final long date) {
            final Time time = new Time();
            time.set(date);

            final int thenYear = time.year;
            final int thenMonth = time.month;
            final int thenMonthDay = time.monthDay;

            time.set(System.currentTimeMillis());
            return (thenYear == time.year)
                    && (thenMonth == time.month)
                    && (thenMonthDay == time.monthDay);
        }

        /**
         * Times on today or the next calendar day get a "Today @" or "Tomorrow @" label before an
         * hour:minute AM/PM time; any other instant gets the weekday, month, day and year. The
         * locale is fixed to English, so month and day names are not localized.
         */
        public static String formatDayTime(long mills) {

            return isToday(mills) ? "Today @ " + new SimpleDateFormat("h:mm aa", Locale.ENGLISH).format(new Date(mills)) :
                    isTomorrow(mills) ? "Tomorrow @ " + new SimpleDateFormat("h:mm aa", Locale.ENGLISH).format(new Date(mills)) :
                            new SimpleDateFormat("EEE, MMM d, yyyy @ h:mm aa", Locale.ENGLISH).format(new Date(mills));
        }

        /**
         * The color argument is a color resource id, resolved through the context's resources
         * before it is applied with SRC_IN so the drawable keeps only its alpha shape.
         */
        public static void tintDrawable (Context context, Drawable drawable, int color) {
            drawable.setColorFilter(context.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
            drawable.mutate();
        }

    public static void tintImageView (Context context, ImageView view, int color) {
        // Tints whatever drawable the view currently shows; the view must already have one set.
        tintDrawable(context, view.getDrawable(), color);
    }

    public static void tintCompoundDrawable (Context context, TextView view, Integer compoundIndex, int color) {
        // Resolves the color resource to an ARGB value here, then applyCompoundTint works with the
        // resolved int.
        applyCompoundTint(new WeakReference<>(view), compoundIndex, ContextCompat.getColor(context, color));
    }

    /**
     * The index selects one slot of getCompoundDrawables (left, top, right, bottom); a null index
     * tints every slot that holds a drawable. The referenced view must still be alive, since get()
     * is dereferenced directly.
     */
    public static void applyCompoundTint(WeakReference<TextView> viewReference, Integer compoundIndex, int color) {
        if (compoundIndex != null) {
            // An empty slot at the chosen index leaves the view unchanged.
            if (viewReference.get().getCompoundDrawables()[compoundIndex] == null) return;
            viewReference.get().getCompoundDrawables()[compoundIndex].setColorFilter(color, PorterDuff.Mode.SRC_IN);

            viewReference.get().getCompoundDrawables()[compoundIndex].mutate();
        } else {
            for(Drawable drawable : viewReference.get().getCompoundDrawables()) {
                if (drawable == null) continue;
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                drawable.mutate();
            }
        }
    }

    public static String formatLastSeen (Context context, long miliseconds, String proposedStatus) {
        // Counts as recent when the timestamp is less than 40 seconds old; for example a value 30
        // seconds in the past passes.
        boolean justRecently = miliseconds + 40000 > System.currentTimeMillis();

        // A recent timestamp shows the proposed status as given unless that status is "offline" in
        // any letter case; otherwise the "last seen" string is followed by formatRelativeTime,
        // which may itself say "just now" for stamps under 70 seconds old.
        return justRecently && !proposedStatus.toLowerCase().equals("offline") ? proposedStatus : context.getString(R.string.last_seen) + " " + formatRelativeTime(context, miliseconds);
    }

    public static String formatChatTime(Context c, Long then, boolean shortString) {
        // Null or zero means no time is known, so nothing is shown.
        if (then == null || then == 0) return "";

        Calendar quoted = Calendar.getInstance();
        quoted.setTimeInMillis(then);

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        boolean sameYear = now.get(Calendar.YEAR) == quoted.get(Calendar.YEAR);
        boolean sameMonth = now.get(Calendar.MONTH) == quoted.get(Calendar.MONTH);

        // Order matters: the 30-second check comes first, so a message from a few seconds ago
        // shows "just now" instead of the clock time from the same-day branch.
        if ((System.currentTimeMillis() - then < 30*1000)) {
            return c.getString(R.string.just_now);
        } else if ((now.get(Calendar.DAY_OF_MONTH) == quoted.get(Calendar.DAY_OF_MONTH))
                && sameYear && sameMonth) {
            return DateFormat.format("h:mm aa", quoted) + "";
        } else if (((now.get(Calendar.DAY_OF_MONTH) - quoted.get(Calendar.DAY_OF_MONTH)) == 1)
                && sameYear && sameMonth) {
            // The short form drops the clock time and shows only the "yesterday" string.
            return !shortString ? c.getString(R.string.yesterday) + " " + DateFormat.format("h:mm aa", quoted) : c.getString(R.string.yesterday) ;
        } else if (sameMonth && sameYear) {
            return DateFormat.format("EEE | d MMM", quoted) + "";
        } else if (sameYear) {
            return DateFormat.format("d MMM", quoted) + "";
        }

        // Anything from another year shows only month and year.
        return DateFormat.format("MMM yyyy", quoted).toString();
    }

    public static String formatFullDate(Context c, long then) {
        // Formats in the device's default time zone through android.text.format.DateFormat.
        return DateFormat.format("h:mm aa, EEE | d MMM yyyy", then) + "";
    }

    /**
     * Puts a newline between items when each is true, otherwise a comma and space; nothing comes
     * before the first item or after the last, and an empty array gives an empty string.
     */
    public static String joinStrings (String strings[], boolean each) {
        String strng = new String();
        for (int i = 0; i < strings.length; i++) {
            if (i > 0) {
                if (each)
                    strng += "\n";
                else
                    strng += ", ";
            }
            strng += strings[i];
        }

        return strng;
    }

    /**
     * Builds a vCard 3.0 text one line at a time; the number and numberLabel lists are read at the
     * same index, so numberLabel needs at least as many entries as number.
     */
    public static String buildVCard (VCardData contactData) {
        String vcard = new String();

        vcard += "BEGIN:VCARD\n";
        vcard += "VERSION:3.0\n";
        //name
        contactData.name.split(" ");
        // The N property puts the whole name in the second field, leaving the others empty, while
        // FN holds it as the display name.
        vcard += "N:;" + contactData.name + ";;;\n";
        vcard += "FN:" + contactData.name + "\n";

        for (int i = 0; i < contactData.number.size(); i++) {
            //number
            vcard += "item1.TEL;waid=" + contactData.number.get(i).replaceAll("[\\+s]", "") + ":" + contactData.number.get(i) + "\n";
            vcard += "item1.X-ABLabel:" + contactData.numberLabel.get(i) + "\n";
        }
        //photo
        if (contactData.photo != null) {
            // Photo data is written as it is stored in the contact, so it must already be base64
            // text.
            vcard += "PHOTO;BASE64:" + contactData.photo + "\n";
        }

        vcard += "END:VCARD";

        return vcard;
    }

    public static String formatExpiration(final Context context, Integer expiration) {
        // A null expiration is treated as zero and falls into the "off" branch.
        if (expiration == null) expiration = 0;

        // Expiration is in seconds, and each branch reports the largest whole unit below the next
        // threshold using integer division; for example 150 gives 2 minutes and 5400 gives 1 hour.
        if (expiration <= 0) {
            return "off";
        } else if (expiration < TimeUnit.MINUTES.toSeconds(1)) {
            return context.getResources().getQuantityString(R.plurals.expiration_seconds, expiration, expiration);
        } else if (expiration < TimeUnit.HOURS.toSeconds(1)) {
            int minutes = expiration / (int) TimeUnit.MINUTES.toSeconds(1);
            return context.getResources().getQuantityString(R.plurals.expiration_minutes, minutes, minutes);
        } else if (expiration < TimeUnit.DAYS.toSeconds(1)) {
            int hours = expiration / (int) TimeUnit.HOURS.toSeconds(1);
            return context.getResources().getQuantityString(R.plurals.expiration_hours, hours, hours);
        } else if (expiration < TimeUnit.DAYS.toSeconds(7)) {
            int days = expiration / (int) TimeUnit.DAYS.toSeconds(1);
            return context.getResources().getQuantityString(R.plurals.expiration_days, days, days);
        } else {
            // Seven days or more are always shown in weeks; 1,209,600 seconds gives 2 weeks.
            int weeks = expiration / (int) TimeUnit.DAYS.toSeconds(7);
            return context.getResources().getQuantityString(R.plurals.expiration_weeks, weeks, weeks);
        }
    }

    public static String formatElapsed (final long milliseconds) {
        // Fractions of a second are dropped before DateUtils.formatElapsedTime builds the minutes
        // and seconds text, which gains an hours part at one hour or more.
        return DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(milliseconds));
    }

    /**
     * The argument is an absolute future timestamp; the remainder is split into days, hours left
     * over after whole days, and minutes left over after whole hours. For example 90,061,000 ms
     * ahead gives 1 day, 1 hour and 1 minute.
     */
    public static String formatTimeRemaining(long milliseconds, Context mContext) {
        String stringRemaining = "";

        milliseconds = milliseconds - System.currentTimeMillis();

        int days = (int) (milliseconds / DateUtils.DAY_IN_MILLIS);
        int hours = (int) ((milliseconds % DateUtils.DAY_IN_MILLIS) / DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) ((milliseconds % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);

        if (days >= 1)
            stringRemaining += mContext.getResources().getQuantityString(R.plurals.expiration_days, days, days) + ", ";
        if (hours >= 1)
            stringRemaining += mContext.getResources().getQuantityString(R.plurals.expiration_hours, hours, hours) + " and ";
        // Under a minute of remainder, including a time already past where all parts are zero or
        // negative, the phrase "few seconds" is used.
        if (minutes >= 1)
            stringRemaining += mContext.getResources().getQuantityString(R.plurals.expiration_minutes, minutes, minutes) + " minutes ";
        else
            stringRemaining += "few seconds ";

        // The "from now" string and a period always end the text, whichever parts came before it.
        stringRemaining = stringRemaining + mContext.getString(R.string.timer_from_now) + ".";

        return stringRemaining;
    }

    public static String formatRelativeTime(Context context, long then) {
        // Anything under 70 seconds old shows the lowercase "just now" string; older stamps use
        // the platform's relative span text such as a count of minutes or hours ago.
        boolean justRecently = then + (70*1000) > System.currentTimeMillis();

        return justRecently ? context.getString(R.string.just_now).toLowerCase() : DateUtils.getRelativeTimeSpanString(then).toString();
    }

    /**
     * Picks the largest unit whose threshold the value reaches and truncates; for example 3700
     * seconds gives "1h" and 59 gives "59s". Zero and negative values give "0s".
     */
    public static String formatShortDuration(int durationInSeconds) {
        if (durationInSeconds <= 0) return "0s";
        else if (durationInSeconds < TimeUnit.MINUTES.toSeconds(1)) return durationInSeconds + "s";
        else if (durationInSeconds < TimeUnit.HOURS.toSeconds(1)) return (durationInSeconds / (int)TimeUnit.MINUTES.toSeconds(1)) + "m";
        else if (durationInSeconds < TimeUnit.DAYS.toSeconds(1)) return (durationInSeconds / (int)TimeUnit.HOURS.toSeconds(1)) + "h";
        else if (durationInSeconds < TimeUnit.DAYS.toSeconds(7)) return (durationInSeconds / (int)TimeUnit.DAYS.toSeconds(1)) + "d";
        else                                                     return (durationInSeconds / (int)TimeUnit.DAYS.toSeconds(7)) + "w";
    }

    public static String formatDurationFromNow(final Long futureTime) {
        // A null time becomes zero, so the difference is far negative and the result is "0s".
        long futureTime_f = futureTime == null ? 0 : futureTime;
        // The millisecond difference is cut to whole seconds before the int cast.
        return formatShortDuration((int) ((futureTime_f - System.currentTimeMillis()) / 1000));
    }

    public static String mapsUrl(final double lat, final double lon) {
        // %2C is a URL-encoded comma between the latitude and longitude, each written with Java's
        // default double text.
        return "https://maps.google.com/?q=" + lat + "%2C" + lon;
    }


    public static String formatDistance(Context context, float distanceToMe) {
        String text;
        // The fraction of a meter is dropped; only values strictly over 1000 switch to whole
        // kilometers, so 1500 shows 1 km and exactly 1000 shows 1000 m.
        int distance = (int) distanceToMe;
        if (distance > 1000) {
            distance /= 1000;
            text = context.getString(R.string.km_away, distance);
        }
        else
            text = context.getString(R.string.m_away, distance);

        return text;
    }

    /**
     * Single pass over the text: '#' starts a hashtag that runs to the next non-alphanumeric
     * character, and each other marker opens only at the start or after a space and closes only at
     * the end or before a space. On close both marker positions are recorded and a span covers the
     * text between them. For "*hi* there" the stars at 0 and 3 give bold over 1..3; with
     * stripHints the stars are deleted, leaving "hi there" with "hi" still bold.
     */
    public static SpannableStringBuilder applyMarkdownSpans(Context context, String body, boolean stripHints) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(body);
        ArrayList<Integer> rplcIndexes = new ArrayList<>();

        boolean isInTag = false;
        boolean isInAsterisks = false;
        boolean isInUnderScore = false;
        boolean isInTilde = false;
        boolean isInDash = false;
        boolean isInTick = false;
        boolean isInCaret = false;
        boolean isInAndSign = false;

        int indexTagStart = 0;
        int indexAstrStart = 0;
        int indexUnderStart = 0;
        int indexTildeStart = 0;
        int indexDashStart = 0;
        int indexTickStart = 0;
        int indexCaretStart = 0;
        int indexAndStart = 0;

        for (int i = 0; i < body.length(); i++) {
            if (body.charAt(i) == '#') {
                isInTag = true;
                indexTagStart = i;
            } else if (isInTag) {
                // The character that ends the tag is not treated as a marker because of the
                // continue, so "#tag*" never opens a star span.
                if (body.charAt(i) == ' ' || !ALPHANUMERIC_PATTERN.matcher(""+body.charAt(i)).find()) {
                    isInTag = false;
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), indexTagStart, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    continue;
                }
            }
            // Each marker changes state only on a valid opener or closer. A stray or mid-word
            // marker leaves the current state alone.
            if (body.charAt(i) == '*') {
                if (isInAsterisks && (i == body.length() - 1 || body.charAt(i + 1) == ' ')) {
                    isInAsterisks = false;
                    rplcIndexes.add(indexAstrStart);
                    rplcIndexes.add(i);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD),indexAstrStart + 1,i,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                else if (i == 0 || body.charAt(i - 1) == ' ') {
                    isInAsterisks = true;
                    indexAstrStart = i;
                }
                continue;
            }
            if (body.charAt(i) == '_') {
                if (isInUnderScore && (i == body.length() - 1 || body.charAt(i + 1) == ' ')) {
                    isInUnderScore = false;
                    rplcIndexes.add(indexUnderStart);
                    rplcIndexes.add(i);
                    spannable.setSpan(new StyleSpan(Typeface.ITALIC),indexUnderStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else if (i == 0 || body.charAt(i - 1) == ' ') {
                    isInUnderScore = true;
                    indexUnderStart = i;
                }
                continue;
            }
            if (body.charAt(i) == '~') {
                if (isInTilde && (i == body.length() - 1 || body.charAt(i + 1) == ' ')) {
                    isInTilde = false;
                    rplcIndexes.add(indexTildeStart);
                    rplcIndexes.add(i);
                    spannable.setSpan(new StrikethroughSpan(), indexTildeStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else if (i == 0 || body.charAt(i - 1) == ' ') {
                    isInTilde = true;
                    indexTildeStart = i;
                }
                continue;
            }
            if (body.charAt(i) == '-') {
                if (isInDash && (i == body.length() - 1 || body.charAt(i + 1) == ' ')) {
                    isInDash = false;
                    rplcIndexes.add(indexDashStart);
                    rplcIndexes.add(i);

                    spannable.setSpan(new UnderlineSpan(), indexDashStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else if (i == 0 || body.charAt(i - 1) == ' ') {
                    isInDash = true;
                    indexDashStart = i;
                }
                continue;
            }
            if (body.charAt(i) == '`') {
                if (isInTick && (i == body.length() - 1 || body.charAt(i + 1) == ' ')) {
                    isInTick = false;
                    rplcIndexes.add(indexTickStart);
                    rplcIndexes.add(i);
                    spannable.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, R.color.monospace)), indexTickStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else if (i == 0 || body.charAt(i - 1) == ' ') {
                    isInTick = true;
                    indexTickStart = i;
                }
                continue;
            }
            if (body.charAt(i) == '^') {
                if (isInCaret && (i == body.length() - 1 || body.charAt(i + 1) == ' ')) {
                    isInCaret = false;
                    rplcIndexes.add(indexCaretStart);
                    rplcIndexes.add(i);
                    // Text between carets is drawn at 30 pixels and raised as superscript; the
                    // ampersand block below does the same with subscript.
                    spannable.setSpan(new AbsoluteSizeSpan(30), indexCaretStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new SuperscriptSpan(), indexCaretStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else if (i == 0 || body.charAt(i - 1) == ' ') {
                    isInCaret = true;
                    indexCaretStart = i;
                }
                continue;
            }
            if (body.charAt(i) == '&') {
                if (isInAndSign && (i == body.length() - 1 || body.charAt(i + 1) == ' ')) {
                    isInAndSign = false;
                    rplcIndexes.add(indexAndStart);
                    rplcIndexes.add(i);
                    spannable.setSpan(new AbsoluteSizeSpan(30), indexAndStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable.setSpan(new SubscriptSpan(), indexAndStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else if (i == 0 || body.charAt(i - 1) == ' ') {
                    isInAndSign = true;
                    indexAndStart = i;
                }
            }
        }

        // A hashtag running to the end of the text never meets a terminating character, so it is
        // made bold here up to the last character.
        if (isInTag)
            spannable.setSpan(new StyleSpan(Typeface.BOLD), indexTagStart, body.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Marker positions from different kinds are added as each span closes, so they must be
        // sorted before the reverse loop.
        Collections.sort(rplcIndexes, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return a.compareTo(b);
            }
        });

        // Walking from the highest index down means deleting a marker character never shifts the
        // positions still to be processed; the builder moves existing spans along with the text.
        for(int i = rplcIndexes.size() - 1; i >= 0; i--) {
            if (stripHints)
                spannable.replace(rplcIndexes.get(i),rplcIndexes.get(i) + 1,"");
            else
                spannable.setSpan(new ForegroundColorSpan(Color.BLUE),rplcIndexes.get(i),rplcIndexes.get(i) + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Works on the Editable in place, so it can run again after each edit; the markers are never
     * deleted from the text, and stripHints only decides whether they get a color span.
     */
    public static void applyMarkdownToEditable(Context context, Editable spannable, boolean stripHints) {
        // Every existing span of the kinds this method adds is removed first, whatever its origin,
        // so repeated runs do not stack styles.
        StrikethroughSpan[] strikeSpans = spannable.getSpans(0, spannable.length(), StrikethroughSpan.class);
        for (int index = 0; index < strikeSpans.length; index++) {
            spannable.removeSpan(strikeSpans[index]);
        }
        StyleSpan[] boldSpans = spannable.getSpans(0, spannable.length(), StyleSpan.class);
        for (int index = 0; index < boldSpans.length; index++) {
            spannable.removeSpan(boldSpans[index]);
        }
        UnderlineSpan[] underlineSpans = spannable.getSpans(0, spannable.length(), UnderlineSpan.class);
        for (int index = 0; index < underlineSpans.length; index++) {
            spannable.removeSpan(underlineSpans[index]);
        }
        BackgroundColorSpan[] monospaceSpans = spannable.getSpans(0, spannable.length(), BackgroundColorSpan.class);
        for (int index = 0; index < monospaceSpans.length; index++) {
            spannable.removeSpan(monospaceSpans[index]);
        }
        SuperscriptSpan[] superSpans = spannable.getSpans(0, spannable.length(), SuperscriptSpan.class);
        for (int index = 0; index < superSpans.length; index++) {
            spannable.removeSpan(superSpans[index]);
        }
        SubscriptSpan[] subSpans = spannable.getSpans(0, spannable.length(), SubscriptSpan.class);
        for (int index = 0; index < subSpans.length; index++) {
            spannable.removeSpan(subSpans[index]);
        }
        ForegroundColorSpan[] colorSpans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
        for (int index = 0; index < colorSpans.length; index++) {
            spannable.removeSpan(colorSpans[index]);
        }

        // From here the scan is the same as in applyMarkdownSpans, with positions read from the
        // Editable.
        ArrayList<Integer> rplcIndexes = new ArrayList<>();

        boolean isInTag = false;
        boolean isInAsterisks = false;
        boolean isInUnderScore = false;
        boolean isInTilde = false;
        boolean isInDash = false;
        boolean isInTick = false;
        boolean isInCaret = false;
        boolean isInAndSign = false;

        int indexTagStart = 0;
        int indexAstrStart = 0;
        int indexUnderStart = 0;
        int indexTildeStart = 0;
        int indexDashStart = 0;
        int indexTickStart = 0;
        int indexCaretStart = 0;
        int indexAndStart = 0;

        for (int i = 0; i < spannable.length(); i++) {
            if (spannable.charAt(i) == '#') {
                isInTag = true;
                indexTagStart = i;
            } else if (isInTag) {
                if (spannable.charAt(i) == ' ' || !ALPHANUMERIC_PATTERN.matcher("" + spannable.charAt(i)).find()) {
                    isInTag = false;
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), indexTagStart, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    continue;
                }
            }
            if (spannable.charAt(i) == '*') {
                if (isInAsterisks && (i == spannable.length() - 1 || spannable.charAt(i + 1) == ' ')) {
                    isInAsterisks = false;
                    rplcIndexes.add(indexAstrStart);
                    rplcIndexes.add(i);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), indexAstrStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (i == 0 || spannable.charAt(i - 1) == ' ') {
                    isInAsterisks = true;
                    indexAstrStart = i;
                }
                continue;
            }
            if (spannable.charAt(i) == '_') {
                if (isInUnderScore && (i == spannable.length() - 1 || spannable.charAt(i + 1) == ' ')) {
                    isInUnderScore = false;
                    rplcIndexes.add(indexUnderStart);
                    rplcIndexes.add(i);
                    spannable.setSpan(new StyleSpan(Typeface.ITALIC), indexUnderStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (i == 0 || spannable.charAt(i - 1) == ' ') {
                    isInUnderScore = true;
                    indexUnderStart = i;
                }
                continue;
            }
            if (spannable.charAt(i) == '~') {
                if (isInTilde && (i == spannable.length() - 1 || spannable.charAt(i + 1) == ' ')) {
                    isInTilde = false;
                    rplcIndexes.add(indexTildeStart);
                    rplcIndexes.add(i);
                    spannable.setSpan(new StrikethroughSpan(), indexTildeStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (i == 0 || spannable.charAt(i - 1) == ' ') {
                    isInTilde = true;
                    indexTildeStart = i;
                }
                continue;
            }
            if (spannable.charAt(i) == '-') {
                if (isInDash && (i == spannable.length() - 1 || spannable.charAt(i + 1) == ' ')) {
                    isInDash = false;
                    rplcIndexes.add(indexDashStart);
                    rplcIndexes.add(i);

                    spannable.setSpan(new UnderlineSpan(), indexDashStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (i == 0 || spannable.charAt(i - 1) == ' ') {
                    isInDash = true;
                    indexDashStart = i;
                }
                continue;
            }
            if (spannable.charAt(i) == '`') {
                if (isInTick && (i == spannable.length() - 1 || spannable.charAt(i + 1) == ' ')) {
                    isInTick = false;
                    rplcIndexes.add(indexTickStart);
                    rplcIndexes.add(i);
                    spannable.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, R.color.monospace)), indexTickStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (i == 0 || spannable.charAt(i - 1) == ' ') {
                    isInTick = true;
                    indexTickStart = i;
                }
                continue;
            }
            if (spannable.charAt(i) == '^') {
                if (isInCaret && (i == spannable.length() - 1 || spannable.charAt(i + 1) == ' ')) {
                    isInCaret = false;
                    rplcIndexes.add(indexCaretStart);
                    rplcIndexes.add(i);
                    spannable.setSpan(new AbsoluteSizeSpan(30), indexCaretStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new SuperscriptSpan(), indexCaretStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (i == 0 || spannable.charAt(i - 1) == ' ') {
                    isInCaret = true;
                    indexCaretStart = i;
                }
                continue;
            }
            if (spannable.charAt(i) == '&') {
                if (isInAndSign && (i == spannable.length() - 1 || spannable.charAt(i + 1) == ' ')) {
                    isInAndSign = false;
                    rplcIndexes.add(indexAndStart);
                    rplcIndexes.add(i);
                    spannable.setSpan(new AbsoluteSizeSpan(30), indexAndStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable.setSpan(new SubscriptSpan(), indexAndStart + 1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (i == 0 || spannable.charAt(i - 1) == ' ') {
                    isInAndSign = true;
                    indexAndStart = i;
                }
            }
        }

        // A hashtag that runs to the end of the text gets its bold span here, since no terminating
        // character was reached.
        if (isInTag)
            spannable.setSpan(new StyleSpan(Typeface.BOLD), indexTagStart, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Collections.sort(rplcIndexes, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return a.compareTo(b);
            }
        });

        // Unlike applyMarkdownSpans, markers are recolored with a color resource instead of blue
        // and are kept in the text when stripHints is true.
        for (int i = rplcIndexes.size() - 1; i >= 0; i--) {
            if (!stripHints)
                spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.semiblack_drawable)), rplcIndexes.get(i), rplcIndexes.get(i) + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * start and end must lie within the text with start not after end, or setSpan throws
     * IndexOutOfBoundsException.
     */
    public static SpannableStringBuilder boldSpan(String text, int start, int end) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static String formatFileSize(long size) {
        int u = 0;
        // Divides while the size is strictly above 1024, truncating each time; 1536 gives "1 KB",
        // while exactly 1024 stays "1024 B".
        for (;size > 1024; size /= 1024) {
            ++u;
        }
        return "" + size + " " + SIZE_UNITS[u];
    }

    public static String formatRadius(Context context, float km, boolean isShort) {
        String text ;
        // The radius is given in kilometers but compared in whole meters; 0.5 gives 500 m and 2.7
        // gives 2700 m, shown as 2 km once truncated. The short flag only picks a shorter string
        // resource.
        int distance = (int) (km * 1000);
        if (distance > 1000) {
            distance /= 1000;
            text = context.getString(isShort ? R.string.kilometer_short : R.string.km_radius, distance);
        } else
            text = context.getString(isShort ? R.string.meter_short : R.string.m_radius, distance);

        return text;
    }

    public static String mediaTypeName (int mediaType) {
        // Codes without a case here return an empty string.
        switch (mediaType) {
            case 1:
                return "Image";
            case 2:
                return "Audio";
            case 3:
                return "Video";
            case 4:
                return "Location";
            case 5:
                return "Gif";
            case 6:
                return "File";
            case 7:
                return "Contact";
            case 11:
                return "Sticker";
            default:
                return "";
        }
    }

    public static class LinkHelper {

        /**
         * Wraps the shared URL regex in one group, then asks LinkExtractor to fill the given list
         * using the three scheme prefixes and the filter below; the caller reads the list
         * afterwards.
         */
        public static void linkifyText (ArrayList<LinkExtractor.LinkMatch> links, String body) {

            String regex = "(" + LinkExtractor.URL_REGEX + ")";

            Pattern urlPattern = Pattern.compile(regex);

            // match filter to avoid false-positives
            Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
                public boolean acceptMatch(CharSequence s, int start, int end) {
                    // A match right after '@' is rejected, so a domain inside an e-mail address is
                    // not taken as a link.
                    return (start == 0 || s.charAt(start-1) != '@');
                }
            };

            LinkExtractor.extractLinks(links, body,urlPattern, new String[] { "http://", "https://", "rtsp://" }, matchFilter, null);
        }


        public static boolean isHttpsUrl(String url) {
            if (URLUtil.isHttpsUrl(url))
                return true;
            return false;
        }

        public static boolean isTenorUrl(String url) {
            // Requires an https URL whose text contains the host name anywhere, not only in the
            // host part.
            return isHttpsUrl(url) && url.contains("tenor.com");
        }

        /**
         * Blocking network call, so it must run off the main thread. The result is a ChatReplyData
         * whose content_ID holds the URL, userName the page title and description and contentUri
         * the preview text and image; any IOException gives null.
         */
        public static ChatReplyData fetchLinkPreview(String url) {
            // connect to the web page and grab the html
            ChatReplyData data = new ChatReplyData();

            data.content_ID = url;
            data.type = 5;

            try {
                Connection con = Jsoup.connect(url);
                con.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36");
                Document doc = con.get();

                Elements link = doc.select("meta[property=og:title]");
                Elements description = doc.select("meta[property=og:description]");

                // Jsoup's Elements.attr returns an empty string when nothing matches, so the
                // length check switches to the document title.
                data.userName = link.attr("content");
                if (data.userName.length() < 1)
                    data.userName = doc.title();

                data.description = description.attr("content");
                // Falls back to the plain description meta tag when no Open Graph description
                // exists; either may end up empty.
                if (data.description.length() < 1)
                    data.description = doc.select("meta[name=description]").attr("content");

                Elements src = doc.select("meta[property=og:image]");
                if (src != null) {

                    // Only the first Open Graph image is used; with none, contentUri keeps its
                    // default value.
                    if (src.first() != null)
                        data.contentUri = src.first().attr("content");
                    System.out.println("src :<<<------>>> " + (String) null);

                }

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return data;
        }

        /**
         * Runs the link search and page fetch in doInBackground and hands the outcome to
         * onProgressUpdate, which runs on the UI thread; the String result is always null, so
         * onPostExecute does nothing.
         */
        public static class LinkPreviewTask extends AsyncTask<String, ChatReplyData, String> {
            LinkPreviewListener listener;


            public LinkPreviewTask(LinkPreviewListener listener) {
                this.listener = listener;
            }

            @Override
            protected void onPostExecute(String result) {
            }

            @Override
            protected void onProgressUpdate(ChatReplyData... values) {
                // A failed run publishes an array holding one null element, so both checks lead to
                // onPreviewFailed.
                if (values == null || values[0] == null) {
                    if (listener != null) listener.onPreviewFailed();
                } else if (listener != null)
                    listener.onPreviewLoaded(values[0]);
            }

            @Override
            protected String doInBackground(String... urlStrings) {

                // Only the first argument passed to execute is scanned.
                ArrayList<LinkExtractor.LinkMatch> links = new ArrayList<>();
                linkifyText(links, urlStrings[0]);
                ChatReplyData data = null;

                // A preview is published only when a link was found, the fetch succeeded and a
                // title field was set; every other outcome publishes a single null, so each run
                // calls publishProgress exactly once.
                if (links.size() > 0 && (data = fetchLinkPreview(links.get(0).url)) != null && data.userName != null)
                    publishProgress(data);
                else
                    publishProgress((ChatReplyData) null);

                return null;
            }
        }

        /**
         * For each task run, exactly one of these is called on the UI thread, as long as a
         * listener was given.
         */
        public interface LinkPreviewListener {
             void onPreviewLoaded(ChatReplyData linkPreview);
             void onPreviewFailed();
        }

    }

}
