/*
 * Shows a rounded-corner reply preview with a heading, an optional description and an optional
 * blurred thumbnail, and slides it in and out. bindReply is the central path: setReplyFromChat and
 * setReplyDataFromFeed build a ChatReplyData and pass it in. dismissReply clears it again. The
 * current replyData is shared state that dismissReply, bindOpenLink and getReplyData all read.
 * Children are clipped to a rounded path that onSizeChanged rebuilds.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatReplyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.blur.BlurTransformation;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.util.DataConverter;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.ViewAnimations;
import com.vanniktech.emoji.EmojiTextView;

public class ChatReplyLayout extends FrameLayout {
    TextView heading;
    EmojiTextView description;
    /**
     * A null value means no reply is bound. dismissReply does nothing while it is null.
     */
    ChatReplyData replyData=null;
    ImageView thumbnail, dismissButton;
    RelativeLayout iconContainer;
    private final RectF rect = new RectF();
    private final Path clipPath = new Path();
    /**
     * The field initializer runs before the constructor body. A new value set through
     * setCornerRadius only shapes the clip once onSizeChanged rebuilds the path.
     */
    int cornerRadius = getResources().getDimensionPixelSize(R.dimen.default_corner_radius);

    public ChatReplyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void hideDismissButton() {
        dismissButton.setVisibility(View.GONE);
    }

    public void dismissReply() {
        // The early return keeps repeated dismiss taps from replaying the slide-down animation.
        if (replyData == null) return;
        ViewAnimations.animateAndSetVisibility(this,getContext(),R.anim.slide_down_anim,200,0, View.GONE);
        replyData = null;
    }

    public void hideIcon() {
        iconContainer.setVisibility(View.GONE);
    }

    public void bindDismissClick(){
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissReply();
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring around the clip limits the rounded clip to this view's children, so
        // later drawing on the same canvas is unaffected.
        int checkpoint = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(checkpoint);
    }

    /**
     * Reads replyData, so it must be called after bindReply. A listener is installed only for a
     * type 5 reply whose content_ID passes the https check; in every other case any existing click
     * listener is left in place.
     */
    public void bindOpenLink() {
        // type 5 is a link reply
        if (replyData != null && replyData.type == 5) {
            final String linkUrl = replyData.content_ID;
            if (MessageFormatter.LinkHelper.isHttpsUrl(linkUrl)) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Uses the URL checked at bind time, not replyData at click time.
                        i.setData(Uri.parse(linkUrl));
                        getContext().startActivity(i);
                    }
                });
            }
        }
    }

    public void setCornerRadius(Context context, int cornerRadius) {
        // The value is taken in dp and stored in pixels.
        this.cornerRadius = DimensionUtils.dpToPx(context,cornerRadius);
    }

    /**
     * replyData must be non-null, because its fields are read without a check.
     */
    public void bindReply(ChatReplyData replyData,boolean animate) {
        this.replyData = replyData;
        // For any type other than 5, the heading is "You" when the reply's userID matches the
        // signed-in Firebase user, and otherwise the userName. " | Feed" is appended for every
        // type except 1, so a type 2 reply from someone else reads "userName | Feed".
        if (replyData.type == 5)
            heading.setText(replyData.userName);
        else
            heading.setText((replyData.userID.equals(TabbedActivity.getFirebaseUser().getUid())? "You" :replyData.userName )+(replyData.type == 1 ? "":" | Feed"));

        // A null description hides the text. For links, a non-empty description is shown above the
        // URL and the text is limited to 4 lines; other types get markdown spans applied.
        if (replyData.description != null) {
            description.setVisibility(VISIBLE);
            if (replyData.type == 5) {
                if (replyData.description.length() > 0)
                    description.setText(replyData.description + "\n" + replyData.content_ID);
                else
                    description.setText(replyData.content_ID);
                description.setMaxLines(4);
            } else {
                description.setText(MessageFormatter.applyMarkdownSpans(getContext(), replyData.description, true));
            }
        }
        else
            description.setVisibility(GONE);

        // The thumbnail is shown only when contentUri is non-null and does not contain the
        // substring "null". Link replies load contentUri through Glide, while other types treat it
        // as Base64 image bytes; both are blurred.
        if (replyData.contentUri != null && !replyData.contentUri.contains("null")) {
            if (replyData.type == 5) {
                showIconContainer();
                Glide.with(getContext()).load(replyData.contentUri).transform(new BlurTransformation(getContext())).into(thumbnail);
            }
            else {
                showIconContainer();
                setImageBitmap(DataConverter.bytesToBitmap(DataConverter.decodeBase64(replyData.contentUri)));
            }
        }
        else {
            hideIcon();
        }

        // The panel animates in only when it is currently GONE. Rebinding while it is visible just
        // updates the contents.
        if (getVisibility() == GONE) {
            showReply(animate);
        }

    }

    public ChatReplyData getReplyData() {
        return replyData;
    }

    public void setReplyFromChat(GroupChatData gcd, UserWholeData selectedUserData) {
        ChatReplyData crd = ChatReplyData.getReplyDataFromChatData(getContext(),gcd,selectedUserData);
        bindReply(crd,true);
    }

    public void showReply(boolean animate) {
        if (animate) {
            ViewAnimations.animateAndSetVisibility(this, getContext(), R.anim.slide_up_anim_from_out, 500, 0, View.VISIBLE);
        }
        else
            setVisibility(VISIBLE);
    }

    public void showIconContainer() {
        iconContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The dismiss listener is attached here, after inflation has completed.
        bindDismissClick();
    }

    public ChatReplyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this view, so the child lookups that follow need it to be in
        // place first.
        inflate(context, R.layout.chat_reply_viewsection,this);
        thumbnail = findViewById(R.id.thumbline);
        findViewById(R.id.replyColorImage);
        heading = findViewById(R.id.heading);
        description = findViewById(R.id.description);
        dismissButton = findViewById(R.id.quote_dismiss);
        iconContainer = findViewById(R.id.icon_container);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect.left = 0f;
        rect.top = 0f;
        rect.right = getWidth();
        rect.bottom = getHeight();
        clipPath.reset();
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CCW);
        clipPath.close();
    }

    public void setImageBitmap(Bitmap bp) {
        Glide.with(getContext()).load(bp).transform(new BlurTransformation(getContext())).into(thumbnail);
    }

    public void setImageUri(Uri pickedUri) {
        // Unlike setImageBitmap, this sets the image directly, without Glide or the blur.
        thumbnail.setImageURI(pickedUri);
    }

    public void setReplyDataFromFeed(GroupFeedData gfd) {
        // replyData is assigned here and then assigned again with the same object inside
        // bindReply, which also animates the panel in.
        replyData = ChatReplyData.getReplyDataFromFeedData(getContext(),gfd);
        bindReply(replyData,true);
    }
}
