/*
 * An image button that swaps its icon in response to EmojiLayout drawer events. An open emoji
 * drawer shows the keyboard icon, and a hidden drawer or a keyboard request restores the emoticon
 * icon. Sticker and dismiss events leave the icon as it is.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Utils.Activity.EmojiLayout;

public class EmojiIconImage extends ImageButton implements EmojiLayout.EmojiDrawerListener {

	public EmojiIconImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public void onEmojiDrawerHidden() {
		setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_emoticon_fg));
	}

	@Override
	public void onEmojiDrawerOpened() {
        setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_keyboard_fg));
	}

	@Override
    public void onDrawersDismissing() {
    	
    }

	@Override
	public void onStickerDrawerOpened() {
		
	}

	@Override
	public void onStickerDrawerHidden() {
		
	}

	@Override
	public void onKeyboardRequested() {
        setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_emoticon_fg));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Clears the background after inflation so only the icon drawable is drawn.
		this.setBackground(null);
	}


}
