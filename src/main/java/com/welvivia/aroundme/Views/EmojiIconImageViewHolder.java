/*
 * Holds the emoji and sticker buttons and reorders them in response to EmojiLayout drawer events.
 * Opening a drawer moves its button to the first child slot, shows all children and gives that
 * button the keyboard icon while the other button reverts. Dismissing the drawers or requesting
 * the keyboard hides every child except the first, and a keyboard request also resets both icons.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Utils.Activity.EmojiLayout;

public class EmojiIconImageViewHolder extends LinearLayout implements EmojiLayout.EmojiDrawerListener {

	EmojiIconImage emojiIcon, stickerIcon;

	public EmojiIconImageViewHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onEmojiDrawerHidden() {
		emojiIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_emoticon_fg));

	}

	@Override
	public void onStickerDrawerOpened() {
		setActiveChild(stickerIcon);
		onEmojiDrawerHidden();
		stickerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_keyboard_fg));
	}

	@Override
	public void onStickerDrawerHidden() {
		stickerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sticker_fg));

	}

	@Override
	public void onEmojiDrawerOpened() {
		setActiveChild(emojiIcon);
		onStickerDrawerHidden();
		emojiIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_keyboard_fg));
	}

	@Override
	public void onDrawersDismissing() {
		setChildrenVisible(false);
	}

	@Override
	public void onKeyboardRequested() {
		emojiIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_emoticon_fg));
		stickerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sticker_fg));
		setChildrenVisible(false);
	}

	/**
	 * True shows every child. False hides every child except index 0 and leaves that one as it is,
	 * so the button last moved to the front stays visible.
	 */
	void setChildrenVisible(boolean value) {
		for (int i = 0; i < getChildCount(); i++) {

			if (value) {
				getChildAt(i).setVisibility(VISIBLE);
			}

			else {

				if (i > 0) {
					getChildAt(i).setVisibility(GONE);
				}
			}
		}
	}

	public EmojiIconImage getEmojiEmotIcon() {
		return emojiIcon;
	}

	public View getStickerEmotIcon() {
		return stickerIcon;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both icons are looked up by id once inflation is done, and every child after the first
		// is hidden from the start.
		stickerIcon =  findViewById(R.id.stickerEmojiimg);
		emojiIcon = findViewById(R.id.emotimg);

		setChildrenVisible(false);

	}

	/**
	 * Removing the view and adding it back at index 0 makes it the first child. For example,
	 * children [emoji, sticker] become [sticker, emoji] when the sticker drawer opens.
	 */
	void setActiveChild(View view) {

		removeView(view);
		addView(view, 0);
		setChildrenVisible(true);

	}


}
