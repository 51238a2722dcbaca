/*
 * A square rail tile that shows one media item as an image, text or audio panel, with a download
 * indicator for files not yet present. Callers set the listeners first and then call one of the
 * download methods, which pass the stored listeners to MediaDownloadHelper. setLocallyAvailable
 * toggles the indicator. Rounded corners come from outline clipping on API 21 and up, or from a
 * path clip in dispatchDraw when useClipPath is set. That path is rebuilt on size change and in
 * setforRounderCorner.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.storage.StorageReference;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.CustomMakers.AroundDownloadView;
import com.welvivia.aroundme.Views.Medias.CircularRelativeLayout;
import com.welvivia.aroundme.Views.Medias.MediaDownloadHelper;
import com.welvivia.aroundme.util.AudioPlayer;
import com.welvivia.aroundme.util.MessageFormatter;
import com.vanniktech.emoji.EmojiTextView;

public class FeedRailItemView extends CircularRelativeLayout {

    RelativeLayout bodyView;
    AroundDownloadView downloadView;
    ImageView imageView;
    EmojiTextView textView;
    LinearLayout  audioView;
    /**
     * When true, dispatchDraw clips children to clipPath2. initViews sets it on older APIs, and
     * setforRounderCorner sets it on every API.
     */
    boolean useClipPath = false;

    public FeedRailItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    /**
     * These listeners are read when a download call starts, so each must be set before the
     * matching download call.
     */
    FeedListener feedUploadListener = null;
    GroupChatListener chatUploadListener = null;

    LongStringCallback secondaryDownloadListener;

    public FeedRailItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }


    /**
     * Runs from onFinishInflate, after the child views exist, so the ids resolve.
     */
    void initViews() {

        int SDK_INT = Build.VERSION.SDK_INT;

        if (SDK_INT >= 21) {

            setClipToOutline(true);
            useClipPath = false;
        } else {
            useClipPath = true;
        }

        imageView = findViewById(R.id.imgView);
        textView = findViewById(R.id.textView);
        bodyView = findViewById(R.id.bodyView);
        audioView = findViewById(R.id.audioView);
        downloadView = findViewById(R.id.downloadView);

    }

    /**
     * Expands the indicator and binds the download with secondaryDownloadListener as it stands at
     * call time. The indicator is passed for both view arguments.
     */
    public void downloadMedia(long mediaId, String fileName, int type) {
        downloadView.expand();

        MediaDownloadHelper.bindDownload(getContext(),
                fileName,
                mediaId,
                type,
                0,
                downloadView,
                downloadView,
                this.secondaryDownloadListener);

    }

    /**
     * Calls cancel on the indicator before binding a chat media download that reports to
     * chatUploadListener.
     */
    public void downloadChatMedia(String fileName, GroupChatData chat, long mediaId, StorageReference uploadTask) {

        downloadView.cancel();

        MediaDownloadHelper.bindChatMediaDownload(getContext(),
                fileName,
                MediaDownloadHelper.MediaType.MEDIA_CHAT,
                chat,
                downloadView,
                downloadView,
                uploadTask,
                chatUploadListener);

    }

    /**
     * Like downloadChatMedia but for feed data. It also makes the indicator non-clickable and
     * reports to feedUploadListener.
     */
    public void downloadFeedMedia(String fileName, GroupFeedData chat, long mediaId, StorageReference uploadTask) {

        downloadView.cancel();
        downloadView.setClickable(false);

        MediaDownloadHelper.bindFeedMediaDownload(getContext(),
                fileName,
                MediaDownloadHelper.MediaType.MEDIA_FEED,
                chat,
                null,
                downloadView,
                feedUploadListener);


    }

    /**
     * Saves the canvas, clips to the rounded path while the children draw, then restores to the
     * saved count so the clip does not affect later drawing.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (useClipPath) {
            final int checkPoint = canvas.save();
            canvas.clipPath(clipPath2);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(checkPoint);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    public LongStringCallback getSecondaryFileDownloadListener() {
        return secondaryDownloadListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * The height spec is passed for both dimensions, so the width follows the height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // force square
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }

    /**
     * Corner radius in pixels, used for both x and y of every corner. It stays 45 until
     * setforRounderCorner changes it.
     */
    int clipCornerRadius = 45;
    private final RectF clipBounds = new RectF();
    private final Path clipPath2 = new Path();

    /**
     * The path is rebuilt for the new bounds. For example, a 200 by 200 view gets a rectangle from
     * 0,0 to 200,200 with the current corner radius.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is rebuilt here and when a corner size is set.
        if (useClipPath) {
            clipBounds.left = 0;
            clipBounds.top = 0;
            clipBounds.right = getWidth();
            clipBounds.bottom = getHeight();
            clipPath2.reset();
            clipPath2.addRoundRect(clipBounds, clipCornerRadius, clipCornerRadius,
                    Path.Direction.CCW);
            clipPath2.close();
        }

    }

    /**
     * The duration is read from the file at uri, divided by 1000 and formatted, so 90000 shows as
     * "01:30". The text and image views are hidden.
     */
    void setAudio(Uri uri) {
        audioView.setVisibility(VISIBLE);
        textView.setVisibility(GONE);
        imageView.setVisibility(GONE);
        ((TextView) findViewById(R.id.timeIndication))
                .setText(DateUtils.formatElapsedTime(
                        AudioPlayer.getDuration(getContext(), uri.toString()) / 1000));


    }

    /**
     * Glide loads the uri into imageView asynchronously, and the text and audio panels are hidden.
     */
    void setImgResource(Uri uri) {
        imageView.setVisibility(VISIBLE);
        com.bumptech.glide.Glide.with(getContext())
                .load(uri).into(imageView);
        textView.setVisibility(GONE);
        audioView.setVisibility(GONE);
    }

    public void setLocallyAvailable(boolean value) {
        if(value)
            downloadView.setVisibility(GONE);
        else
            downloadView.setVisibility(VISIBLE);
    }

    public void setOnChatUploadListener(GroupChatListener listener) {
        this.chatUploadListener = listener;
    }

    /**
     * Clicks are attached to bodyView, not to this view itself.
     */
    void setOnClickListner(OnClickListener listener) {
        bodyView.setOnClickListener(listener);
    }

    public void setOnFeedUploadListener(FeedListener listener) {
        this.feedUploadListener = listener;
    }

    public void setSecondaryFileDownloadListener(LongStringCallback secondaryDownloadListener) {
        this.secondaryDownloadListener = secondaryDownloadListener;
    }

    /**
     * The text is rendered with markdown spans from MessageFormatter.
     */
    void setText(String text) {
        textView.setVisibility(VISIBLE);
        textView.setText(MessageFormatter.applyMarkdownSpans(getContext(),
                text, true));
        imageView.setVisibility(GONE);
        audioView.setVisibility(GONE);

    }

    /**
     * Switches to the path clip on every API, clears the background and rebuilds the path from the
     * current size. If called before layout, the bounds are 0 by 0 and the path stays empty until
     * onSizeChanged rebuilds it.
     */
    public void setforRounderCorner(int cornerSize) {
        int SDK_INT = Build.VERSION.SDK_INT;

        if (SDK_INT >= 21)
            setClipToOutline(true);
        this.setBackground(null);
        useClipPath = true;
        clipCornerRadius = cornerSize;
        clipBounds.set(0, 0, getWidth(), getHeight());
        clipPath2.reset();
        clipPath2.addRoundRect(clipBounds, clipCornerRadius, clipCornerRadius,
                Path.Direction.CCW);
        clipPath2.close();
        this.invalidate();
    }
}
