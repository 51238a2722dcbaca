/*
 * Clickable text span whose click does nothing; it draws the text underlined or not, in the given
 * colour, and never fake bold.
 */
package com.welvivia.aroundme.text;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {
    private boolean underlined = true;
    Integer color;

    public LinkSpan(boolean underlined, Integer color) {
        this.underlined = underlined;
        this.color = color;
    }

    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {// override updateDrawState
        ds.setUnderlineText(this.underlined); // set to false to remove underline
        if (this.color == null) {
            // With no colour given, the link text is drawn white.
            ds.setColor(Color.parseColor("#FFFFFF"));
        } else {
            ds.setColor(this.color);
        }

        ds.setFakeBoldText(false);
    }
}
