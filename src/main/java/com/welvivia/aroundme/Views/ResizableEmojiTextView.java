/*
 * Emoji text view that shortens long text with a coloured "Read More" marker and can ignore
 * touches that miss a link. setTextWithReadMore sets the text and hands truncation to
 * LineTruncator, then keeps the view's clickable flags as they were before. onTouchEvent clears
 * linkClicked before dispatching. During that dispatch LinkTouchMovementMethod sets the flag when
 * a ClickableSpan is hit, and onTouchEvent then returns the flag.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.welvivia.aroundme.StyleableIds;
import com.welvivia.aroundme.Views.CustomMakers.LineTruncator;
import com.vanniktech.emoji.EmojiTextView;

public class ResizableEmojiTextView extends EmojiTextView {
    int readMoreColor;
    boolean centerWhenCollapsed = false;
    int maxLength;
    boolean linkClicked;
    boolean consumeTouchEvents = true;

    public ResizableEmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Reads attrsGroupK: index 0 is maxLength (default 100), 1 is readMoreColor (default blue) and
     * 2 is centerWhenCollapsed (default false). Without attrs the int fields stay 0.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, StyleableIds.attrsGroupK, 0, 0);
            maxLength = a.getInteger(0, 100);
            readMoreColor = a.getColor(1, Color.BLUE);
            centerWhenCollapsed = a.getBoolean(2, false);
            a.recycle();
        }
    }

    public void setTextWithReadMore(CharSequence text, int maxLength) {
        super.setText(text);
        // The flags are saved and restored around the truncation call, so any change that call
        // makes to them is undone.
        final boolean oldLongClickable = isLongClickable();
        final boolean oldFocusable = isFocusable();
        final boolean oldClickable = isClickable();
        boolean limited = LineTruncator.applyTruncation(this, true, this.maxLength, maxLength, "Read More", readMoreColor, null);
        // Truncated text is left aligned, and only text that fits is centred.
        if (centerWhenCollapsed) {
            if (limited) {
                setGravity(Gravity.LEFT);
            } else {
                setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
        setLongClickable(oldLongClickable);
        setFocusable(oldFocusable);
        setClickable(oldClickable);
    }


    /**
     * With consumeTouchEvents true, a touch that misses every link returns false, so a parent can
     * handle it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        linkClicked = false;
        final boolean a = super.onTouchEvent(event);
        return consumeTouchEvents ? linkClicked : a;
    }

    /**
     * One shared instance is created on first use.
     */
    public static class LinkTouchMovementMethod extends LinkMovementMethod {
        static LinkTouchMovementMethod instance;

        public static LinkTouchMovementMethod getInstance() {
            if (instance == null) {
                instance = new LinkTouchMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
            int action = event.getAction();
            String str = "action" + "action " + action;

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point into layout coordinates: padding is subtracted and
                // scroll is added. For example, x 50 with left padding 10 and no scroll gives 40.
                // The line and character offset at that point are then found.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = text.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    // The link fires only on ACTION_UP. ACTION_DOWN still returns true so the rest
                    // of the gesture comes back to this method.
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    }
                    if (widget instanceof ResizableEmojiTextView) {
                        ((ResizableEmojiTextView) widget).linkClicked = true;
                    }
                    return true;
                }
            }
            return super.onTouchEvent(widget, text, event);
        }

    }

    public void setTextViewHTML(String html) {
        // Html.fromHtml turns the tags into spans, and the result is copied into an editable
        // builder before it is set.
        Spanned sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        setText(strBuilder);
    }
}
