/*
 * Shortens a TextView's text to about three lines with a clickable "see more" suffix, or appends a
 * "see less" suffix to the full text, and flips between the two when the suffix is tapped.
 * applyTruncation keeps the untouched text in the view's default tag, estimates lines and a cut
 * point from the width the text measures with the view's text size, applies markdown spans and
 * always makes the suffix a LinkSpan. The click handler restores the tag text, stores the new
 * state under R.id.amountTag, calls applyTruncation again in the other mode and notifies the
 * ObjectListener.
 */
package com.welvivia.aroundme.Views.CustomMakers;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.ResizableEmojiTextView;
import com.welvivia.aroundme.text.LinkSpan;
import com.welvivia.aroundme.util.MessageFormatter;

public class TextTruncator {

    private static SpannableStringBuilder buildClickableText(Spanned text, int maxWidth , TextView textView, int originalHeight, String expandText, int expandTextColor, boolean shouldExpand, ObjectListener objectListener){
        String str = text.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        // The span goes on the first match of the suffix, and text that does not contain it stays
        // plain.
        if (str.contains(expandText)) {
            ssb.setSpan(new LinkSpan(false, expandTextColor){
                @Override
                public void onClick(View tv) {
                    textView.setLayoutParams(textView.getLayoutParams());
                    textView.setText(textView.getTag().toString(),TextView.BufferType.SPANNABLE);
                    textView.invalidate();
                    if (shouldExpand) {
                        textView.setTag(R.id.amountTag,true);
                        // Expanding passes maxLines -1, which appends "(Read less)" to the full
                        // text instead of cutting it.
                        applyTruncation(textView,maxWidth, -1,"(Read less)",expandTextColor,false, objectListener);
                        if(objectListener != null) {
                            objectListener.onObjectRemoved(null);
                        }
                    } else {
                        textView.setTag(R.id.amountTag,false);
                        // Collapsing always asks for three lines with "Read more", whatever
                        // maxLines the first call used.
                        applyTruncation(textView,maxWidth,3,"Read more",expandTextColor,true, objectListener);
                        if(objectListener != null) {
                            objectListener.onObjectAdded(null);
                        }
                    }
                }
            }, str.indexOf(expandText), (str.indexOf(expandText) + expandText.length()), 0);

        }

        return ssb;
    }

    public static void applyTruncation(TextView textView, Integer maxWidth, int maxLines, String seeMoreString, int seeMoreColor, boolean shouldExpand, ObjectListener objectListener){
        // The click handler restores this saved text, so every toggle starts from the text without
        // a suffix.
        textView.setTag(textView.getText());
        String singleText = textView.getText().toString();
        Rect cTextArea = new Rect();
        Paint cTextPaint = new Paint();
        cTextPaint.setTextSize(textView.getTextSize());
        cTextPaint.getTextBounds(singleText, 0, singleText.length(), cTextArea);
        // Lines are the measured text width over maxWidth, rounded up: 2400px at a 600px width
        // gives 4.
        int currentTextLines = (int) Math.ceil((float)cTextArea.width() / maxWidth);
        String txt =  singleText;
        // The cut-off point is always computed for three lines of text
        int singleLine = maxWidth * 3;
        float i = ((float) singleLine) / cTextArea.width();
        // Characters that fit in three lines at the text's average width: 1800 / 2400 = 0.75, so a
        // 200-character text gives 150.
        int shallOccupy = (int) (txt.length() * i);
        if(maxLines > 0) {
            if (currentTextLines > maxLines) {
                textView.scrollTo(0, 0);
                // Trims back by the suffix length so the result stays near three lines: 150 - 9 +
                // 1 = 142 characters, then "... Read more".
                txt = txt.substring(0,shallOccupy-seeMoreString.length()+1)+
                        "... "+ seeMoreString;
            }
        }else if (maxLines < 0) {
            txt = txt.substring(0, txt.length()) + " "+ seeMoreString;
        }

        CharSequence sequence = MessageFormatter.applyMarkdownSpans(textView.getContext(),
                txt, true);
        textView.setText(sequence);
        // The link-aware movement method lets the suffix span receive clicks; it is set whether or
        // not the text was cut.
        textView.setMovementMethod(ResizableEmojiTextView.LinkTouchMovementMethod.getInstance());
        textView.setText(buildClickableText((Spannable) textView.getText(), maxWidth,textView, 0, seeMoreString,seeMoreColor,shouldExpand,objectListener), TextView.BufferType.SPANNABLE);
    }

}
