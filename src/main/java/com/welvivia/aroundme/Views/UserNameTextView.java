/*
 * Emoji text view and static helpers that turn a user type and name into display text. A null name
 * becomes "Unknown". Type 0 can become "You". A flagged user of a non-special type gets an "@"
 * prefix and highlight styling. The static builders return spans or strings. The instance setters
 * style this view, and restore the colour and typeface saved in onFinishInflate.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.StyleableIds;
import com.welvivia.aroundme.util.MessageFormatter;
import com.vanniktech.emoji.EmojiTextView;

public class UserNameTextView extends EmojiTextView {

    public int highlightColor;
    public int defaultTextColor;
    Typeface defaultTypeface;
    /**
     * The value 20 only holds without attrs. With attrs, the default read is -1, which turns
     * truncation off.
     */
    int maxLength = 20;

    public UserNameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.attrsGroupO);
            // Index 1 of attrsGroupO is the highlight colour, defaulting to the current text
            // colour. Index 0 is maxLength.
            highlightColor = a.getColor(1, getTextColors().getDefaultColor());
            maxLength = a.getInteger(0, -1);
            a.recycle();
        }
    }

    public static Spanned getSpannedName(Context context, UserWholeData user) {
        return getSpannedNameWithFlag(context, user, false);
    }

    public static Spanned getSpannedNameWithFlag(Context context, UserWholeData user, boolean isFlagged) {
        if (user == null) {
            // A null user gives "@Unknown" in every case.
            return new SpannableString("@Unknown");
        } else {
            return buildSpannedName(context, user.type, user.user_name, isFlagged);
        }
    }

    public static Spanned getSpannedNameByType(Context context, Integer type, String name) {
        return buildSpannedName(context, type, name, false);
    }

    public static Spanned buildSpannedName(Context context, Integer type, String name, boolean isFlagged) {
        if (name == null) {
            name = "Unknown";
        }
        // A flagged name of a non-special type is wrapped in underscores for the markdown
        // formatter. For example, "amy" becomes "_@amy_".
        if (!isSpecialType(type) && isFlagged) {
            return MessageFormatter.applyMarkdownSpans(context, "_@" + name + "_", true);
        }
        // A null type keeps the name. Type 0 always shows "You".
        String newName = (type != null && type == 0) ? "You" : name;
        return new SpannableStringBuilder(newName);
    }


    public static String buildName(Context context, Integer type, String name, boolean isFlagged) {
        if (name == null) {
            name = "Unknown";
        }
        if (!isSpecialType(type) && isFlagged) {
            return "_@" + name + "_";
        }
        return (type == 0) ? "You" : name;
    }


    /**
     * Types 0, 2, 15 and 16 never get the flagged styling. isHiddenType covers only 15 and 16.
     */
    static boolean isSpecialType(Integer type) {
        return type != null && (type == 0 || type == 2 || type == 15 || type == 16);
    }

    /**
     * Captures the inflated colour and typeface. Until onFinishInflate runs, these stay 0 and
     * null.
     */
    void saveDefaults() {
        this.defaultTextColor = getTextColors().getDefaultColor();
        this.defaultTypeface = getTypeface();
    }

    public void restoreDefaults() {
        setTextColor(defaultTextColor);
        setTypeface(defaultTypeface);
    }

    public void setUser(UserWholeData user, String name, boolean isFlagged) {
        //set name
        if (user == null) {
            // A null user is given type -1, which is not special, so a flagged name still gets the
            // "@" styling.
            setNameWithStyle(-1, null, name, isFlagged);
        } else {
            setNameWithStyle(user.type, null, user.user_name, isFlagged);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.saveDefaults();
    }

    public void setName(Integer type, Integer type2, String name) {
        setNameWithStyle(type, type2, name, false);
    }

    public void setNameWithStyle(Integer type, Integer type2, String name, boolean isFlagged) {
        if (name == null) name = "Unknown";

        if (maxLength != -1 && name.length() > maxLength) name = name.substring(0, maxLength) + "...";
        if (isFlagged && !isSpecialType(type)) {
            name = "@" + name;
            setTypeface(null, Typeface.ITALIC);
            setTextColor(highlightColor);
            setText(name);
        } else {
            if (type != null && type == 0 && isFlagged) {
                name = "You";
            }
            setText(name);
            setTextColor(defaultTextColor);
            setTypeface(defaultTypeface);
        }
    }

    public void setNameByType(Integer type, String name) {
        setName(type, null, name);
    }

    public void setUserProfileName(int resId) {
        setNameByType(0, getContext().getString(resId));
    }

    public static boolean isHiddenType(int type) {
        return type == 15 || type == 16;
    }
}
