/*
 * Bottom sheet for sharing a feed post taken from the "feedToShare" argument. It shows a preview,
 * an emoji-capable caption box and a visibility spinner. One button shares a copy through
 * FeedShareHelper with the new caption and visibility, and another passes the post to
 * FeedFullScreen.shareFeed. setArguments must run before the view is created, since onCreateView
 * reads the post's type, uri, text and userid. The back key goes to the emoji layout first, and on
 * API 27 and later the window gets a white strip below the screen.
 */
package com.welvivia.aroundme.OtherClasses;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welvivia.aroundme.FeedFullScreen;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Utils.Activity.EmojiLayout;
import com.welvivia.aroundme.Views.AroundFeedRailView;
import com.welvivia.aroundme.Views.EmojiIconImage;
import com.welvivia.aroundme.util.FeedShareHelper;
import com.welvivia.aroundme.util.MessageFormatter;
import com.vanniktech.emoji.EmojiEditText;

import java.lang.ref.WeakReference;

public class FeedShareDialog extends BottomSheetDialogFragment {

    /**
     * Last selected spinner position, used directly as the shared post's visibility; onCreateView
     * resets it to 0.
     */
    int visibility;
    GroupFeedData feed;
    /**
     * Set in onCreateView; canDismiss dereferences it, so it must not be called before the view
     * exists.
     */
    EmojiLayout emojiLayout;
    private void cancelClicked(View v){
        dismiss();
    }
    private void openFeedClicked(View v){
        FeedFullScreen.shareFeed(getContext(), feed);
        dismiss();
    }
    private void shareFeed(final EmojiEditText textBox, View v){
        // Works on a copy so the feed held in the arguments keeps its original text and
        // visibility.
        GroupFeedData groupFeedData = new GroupFeedData(feed);
        groupFeedData.text = textBox.getText().toString();
        groupFeedData.visibility = visibility;
        FeedShareHelper.shareFeedWithLocation(getContext(), groupFeedData, getContext());
        dismiss();
    }


    private void applyWindowBackground(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics display = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(display);

            Drawable transparentDrawable = new GradientDrawable();
            GradientDrawable backgroundDrawable = new GradientDrawable();
            backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
            backgroundDrawable.setColor(Color.WHITE);

            // the white layer starts at the screen height, so it only fills the area below the display
            Drawable[] layers = {transparentDrawable, backgroundDrawable};
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            layerDrawable.setLayerInsetTop(1, display.heightPixels);

            window.setBackgroundDrawable(layerDrawable);
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog =  super.onCreateDialog(savedInstanceState);

        // The window background is replaced only from API 27 up; older versions keep the default.
        if (Build.VERSION.SDK_INT >= 27) {
            applyWindowBackground(dialog);
        }
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Returning true consumes the key and keeps the dialog open. When Back is
                // released, that happens if emojiLayout.handleBackPress returns false; if it
                // returns true, the dialog's own back handling dismisses it. The down event always
                // passes through so that handling can pair it with the release.
                if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        return !canDismiss(true);
                    }
                    return false;
                } else {
                    return false;
                }
            }
        });
        return dialog;
    }
    public boolean canDismiss(boolean restore) {
        // With restore false the answer is true without asking the emoji layout.
        return !restore || emojiLayout.handleBackPress();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.feed_share_dialogview, container, false);
        AppCompatSpinner spinnerVisibility = (AppCompatSpinner)v.findViewById(R.id.visibilitySpinner);
        // Example: picking the third spinner row sets visibility to 2; the adapter gives rows 0 to
        // 3 distinct icons.
        visibility = 0;
        spinnerVisibility.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                visibility = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        VisibilitySpinnerAdapter visibilitySpinnerAdapter = new VisibilitySpinnerAdapter(getContext(), getContext().getResources().getStringArray(R.array.profile_status_title));
        visibilitySpinnerAdapter.setTintColor(ContextCompat.getColor(getContext(), R.color.arnd_text_color_primary));
        spinnerVisibility.setAdapter(visibilitySpinnerAdapter);
        // Type 0 posts get no preview. Others are bound through a single-item FeedRailAdapter,
        // which is told whether the signed-in user owns the post.
        if(feed.type == 0){
            v.findViewById(R.id.feedViewHolder).setVisibility(View.GONE);
        }else {
            AroundFeedRailView.FeedRailAdapter.FeedRailViewHolder quoteChatViewHolder = new AroundFeedRailView.FeedRailAdapter.FeedRailViewHolder(v.findViewById(R.id.feed_rail_item), true);
            AroundFeedRailView.FeedRailAdapter feedRailAdapter = new AroundFeedRailView.FeedRailAdapter(getContext(), null, null, null, feed.userid.equals(TabbedActivity.getFirebaseUser().getUid()));
            feedRailAdapter.bindFeed(quoteChatViewHolder, feed);
        }
        final EmojiEditText textBox = v.findViewById(R.id.feedTextBox);
        textBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Markdown styling is reapplied to the whole Editable on every change, including
                // the setText below, since this listener is added first.
                MessageFormatter.applyMarkdownToEditable(getContext(), textBox.getText(), false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        if(feed.text != null) {
            textBox.setText(feed.text);
        }
        emojiLayout = v.findViewById(R.id.emojiLayout);
        emojiLayout.setViewAsInDialog(true);
        // The emoji layout is attached after the text is set and holds the box and the emoji icon
        // only through weak references.
        emojiLayout.attachTo(new WeakReference<>(textBox), new WeakReference<View>((EmojiIconImage) v.findViewById(R.id.emotimg)), false);
        View btn_close = v.findViewById(R.id.quote_dismiss);
        TextView btn_postAsChat = v.findViewById(R.id.postAsChatButton);
        MessageFormatter.tintCompoundDrawable(getContext(), btn_postAsChat, 0, R.color.white);
        TextView btn_post = v.findViewById(R.id.postButton);
        btn_close.setOnClickListener((view)->cancelClicked(view));
        // The second button is shown when the post is type 0 or its uri is neither https nor the
        // text "null"; otherwise it is hidden.
        if(feed.type == 0 || (!MessageFormatter.LinkHelper.isHttpsUrl(feed.uri) && !feed.uri.equals("null"))){
            btn_postAsChat.setOnClickListener((view)->openFeedClicked(view));
        }else {
            btn_postAsChat.setVisibility(View.GONE);
        }
        // The post button is hidden when the post's userid matches the signed-in user, so users
        // cannot share their own post here.
        if(!feed.userid.equals(TabbedActivity.getFirebaseUser().getUid())) {
            btn_post.setOnClickListener((view) -> shareFeed(textBox, view));
        }else {
            btn_post.setVisibility(View.GONE);
        }
        return v;
    }
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            // Reads the post each time arguments are set; a missing key leaves feed null.
            feed = (GroupFeedData) args.getSerializable("feedToShare");
        }
    }
}
