/*
 * Shows a row that toggles its checkbox when the row itself is tapped, and exposes the checked
 * state. The checkbox is looked up in onFinishInflate, so getChecked and setChecked need inflation
 * to have finished first.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.welvivia.aroundme.R;

public class FeedFilterOptionItem extends LinearLayout {
    CheckBox checkBox;

    public FeedFilterOptionItem(Context context, AttributeSet attrs) {
        super(context,attrs,0);
    }

    void bindCheckBox(){
        checkBox=findViewById(R.id.checkBoxItem);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row flips the state, so the row and the checkbox act as one control.
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
    }

    public boolean getChecked() {
        return checkBox.isChecked();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindCheckBox();
    }

    public void setChecked(boolean b) {
        checkBox.setChecked(b);
    }
}
