/*
 * Shortens a TextView's text to roughly a given number of lines with a clickable "more" suffix, or
 * appends a "less" suffix to the full text, and swaps between the two on each tap. applyTruncation
 * saves the text in the view's default tag, estimates the line count, cuts or extends the text,
 * applies markdown spans and, when a suffix was added, attaches a LinkSpan to it. Clicking that
 * span restores the saved text, records the new state under R.id.amountTag, calls applyTruncation
 * in the opposite mode and tells the ObjectListener.
 */
package com.welvivia.aroundme.Views.CustomMakers;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.ResizableEmojiTextView;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.text.LinkSpan;
import com.welvivia.aroundme.util.MessageFormatter;

public class LineTruncator {

    private static SpannableStringBuilder buildClickableText(Spanned text, final int maxLines, final int maxWidth, final TextView textView, String expandText, int expandTextColor, boolean shouldExpand, ObjectListener objectListener){
        String str = text.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        // The link covers the first occurrence of expandText in the text, so text without the
        // suffix gets no link.
        if (str.contains(expandText)) {
            ssb.setSpan(new LinkSpan(false, expandTextColor){
                @Override
                public void onClick(View tv) {
                    // Setting the same layout params requests a new layout, letting the view
                    // resize to the longer or shorter text.
                    textView.setLayoutParams(textView.getLayoutParams());
                    // The default tag holds the text as it was before the last truncation, without
                    // any suffix, so each toggle starts from it.
                    textView.setText(textView.getTag().toString(),TextView.BufferType.SPANNABLE);
                    textView.invalidate();
                    // shouldExpand is the mode of the call that built this span, so a click always
                    // switches to the other mode: a collapsed view opens with "(Read less)", an
                    // open one collapses with "Read more".
                    if (shouldExpand) {
                        textView.setTag(R.id.amountTag,true);
                        applyTruncation(textView,false,maxLines,maxWidth,"(Read less)",expandTextColor,objectListener);
                        if(objectListener != null) {
                            objectListener.onObjectRemoved(null);
                        }
                    } else {
                        textView.setTag(R.id.amountTag,false);
                        applyTruncation(textView,true,maxLines,maxWidth,"Read more",expandTextColor,objectListener);
                        if(objectListener != null) {
                            objectListener.onObjectAdded(null);
                        }
                    }
                }
            }, str.indexOf(expandText), (str.indexOf(expandText) + expandText.length()), 0);

        }

        return ssb;
    }

    public static boolean applyTruncation(TextView textView, Boolean shouldExpand,  Integer maxLines,final int maxWidth, String expandText, int expandTextColor, ObjectListener objectListener){
        boolean truncated = false;
        // Saved before any change, and restored by the click handler so repeated toggles do not
        // pile up suffixes.
        textView.setTag(textView.getText());
        String str = textView.getText().toString();
        Rect cTextArea = new Rect();
        Paint cTextPaint = new Paint();
        cTextPaint.setTextSize(textView.getTextSize());
        cTextPaint.getTextBounds(str, 0, str.length(), cTextArea);
        // Lines are estimated for a 14 text size at maxWidth, not from the paint measured above.
        int currentTextLines = FeedAdapter.measureTextLines(textView.getText().toString(),14,maxWidth);
        String txt =  str;
        // A null shouldExpand leaves the text as is and returns false.
        if(shouldExpand != null) {
            // maxLines is unboxed here, so it must not be null whenever shouldExpand is true.
            if (shouldExpand && maxLines > 0) {
                if (currentTextLines > maxLines) {

                    // Average characters per line, with no division by zero since currentTextLines
                    // is greater than maxLines, which is at least 1; 400 chars over 8 lines gives
                    // 50.
                    int singleLine = txt.length() / currentTextLines;
                    // Keeps maxLines - 1 average lines to leave room for the suffix: with 50 and
                    // maxLines 3 the cut is at 100, capped at the text length.
                    int lastCutIndex = Math.min(textView.getText().toString().length(), singleLine * (maxLines - 1));
                    txt = txt.substring(0, lastCutIndex) + "... " + expandText;
                    truncated = true;
                }
            } else if (shouldExpand != null && !shouldExpand) {
                // Expanded mode keeps the whole text and only adds the suffix, so the caller's
                // "(Read less)" lands at the end.
                txt = txt + " " + expandText;
                truncated = true;
            }
        }

        CharSequence sequence = MessageFormatter.applyMarkdownSpans(textView.getContext(),
                txt, true);
        textView.setText(sequence);
        // Only text that received a suffix gets a link and link-aware touch handling.
        if(truncated) {
            textView.setMovementMethod(ResizableEmojiTextView.LinkTouchMovementMethod.getInstance());
            textView.setText(buildClickableText(new SpannableString(textView.getText()), maxLines,maxWidth,textView, expandText, expandTextColor, shouldExpand,
                    objectListener), TextView.BufferType.SPANNABLE);
        }
        // Tells the caller whether a suffix was added, which only happens in a mode that changes
        // the text.
        return truncated;
    }
}
