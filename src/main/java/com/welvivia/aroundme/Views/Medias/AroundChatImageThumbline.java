/*
 * Chat image or video thumbnail that inflates its own layout, clips everything it draws to a
 * rounded rectangle, and shows either a download panel or a play or gif badge on top. The rounded
 * path is rebuilt in onSizeChanged and applied in dispatchDraw, so clipping follows the current
 * size. mediaType chooses which badge appears once the media is local, and downloadMedia passes
 * the stored postType to MediaDownloadHelper. Two sizing helpers turn a "WxH" string into a width
 * and height for the caller to apply.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.storage.StorageReference;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.CustomMakers.AroundDownloadView;
import com.welvivia.aroundme.StyleableIds;

public class AroundChatImageThumbline extends FrameLayout {
    /**
     * onSizeChanged rebuilds these bounds and this path, and dispatchDraw reads the path on every
     * draw.
     */
    private final RectF clipBounds = new RectF();
    private final Path clipPath = new Path();
    /**
     * Read by setMediaOverlayVisibility: 1 hides both badges, 3 uses the play badge and 5 the gif
     * badge; any other value leaves the badges as they are.
     */
    int mediaType;
    int postType = 0;
    /**
     * Read from attribute index 7 when attributes are given. When false, dispatchDraw draws
     * children without the rounded clip.
     */
    boolean clipEnabled = true;
    int cornerRadius;
    private ImageView imageView;
    private ImageView playOverlay;
    private ImageView gifOverlay;
    TextView sizeText;
    AroundDownloadView downloadView;
    LinearLayout downloadViewBackground;

    public AroundChatImageThumbline(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public boolean locallyAvailable = false;

    public void hideDownloadView() {
        downloadViewBackground.setVisibility(GONE);
        downloadViewBackground.setOnClickListener(null);
        // Shows the badge for the current mediaType, so setMediaType must be called before this.
        setMediaOverlayVisibility(VISIBLE);
    }

    public void showDownloadView() {
        downloadViewBackground.setVisibility(VISIBLE);
        // Both badges stay hidden while the download panel is up.
        gifOverlay.setVisibility(View.GONE);
        playOverlay.setVisibility(View.GONE);
    }

    public void setSizeTextVisible(boolean visible) {
        sizeText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void clearImageBackground() {
        imageView.setBackground(null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring to the same count keeps the clip from affecting later drawing on
        // the shared canvas.
        final int save = canvas.save();
        if (clipEnabled)
            canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Keeps the given width and scales the height by tall/wide, capped at 2. Example with maxWidth
     * 500: "400x300" gives a ratio of 0.75 and {500, 375}, while "100x400" is capped at 2 and
     * gives {500, 1000}. A null size, or one starting with "null", falls back to 0.7 of the width,
     * giving {500, 350}.
     */
    public int[] computeSizeByHeight(String size, int maxWidth) {
        if (size == null || size.startsWith("null")) {
            int imgHeight = (int) (maxWidth * .7f);
            return new int[]{maxWidth, imgHeight};
        }
        String[] res = size.split("x");
        int wide = Integer.parseInt(res[0]);
        int tall = Integer.parseInt(res[1]);
        float proportion = Math.min(2, ((float) tall / wide));
        return new int[]{maxWidth, (int) (maxWidth * proportion)};
    }

    /**
     * Uses maxWidth as the height and scales the width by wide/tall, with no cap. Example:
     * "400x300" with 500 gives 1.333 and {666, 500}, because the cast truncates. A missing size
     * gives a 500 by 500 square.
     */
    public int[] computeSizeByWidth(String size, int maxWidth) {
        if (size == null || size.startsWith("null")) {
            return new int[]{maxWidth, maxWidth};
        }
        String[] res = size.split("x");
        int wide = Integer.parseInt(res[0]);
        int tall = Integer.parseInt(res[1]);
        float proportion = ((float) wide / tall);
        return new int[]{(int) (maxWidth * proportion), maxWidth};
    }

    public void downloadMedia(long timestamp, String url, int mediaType, int dataUsage) {
        showDownloadView();
        downloadView.expand();
        // Unlike the other chat thumbnails, the caller supplies mediaType, and the stored postType
        // goes along with it. The background panel, not the inner control, is the view passed to
        // the helper.
        MediaDownloadHelper.bindDownloadWithDataUsage(getContext(), url, timestamp, mediaType, postType, downloadViewBackground, downloadView, secondaryFileDownloadListener, dataUsage != 5);
    }

    public ImageView getImageView() {
        return imageView;
    }

    GroupChatListener onFileUploadListener = null;

    public GroupChatListener getOnFileUploadListener() {
        return onFileUploadListener;
    }

    LongStringCallback secondaryFileDownloadListener = null;

    public LongStringCallback getSecondaryFileDownloadListener() {
        return secondaryFileDownloadListener;
    }

    public void sendChatMedia(String mediaLocalUri, GroupChatData chatData, long timestamp, StorageReference onMediaSentListener) {
        showDownloadView();
        downloadView.cancel();
        // As in downloadMedia, the panel is the view argument and the inner control the progress
        // argument.
        MediaDownloadHelper.bindChatMediaDownload(getContext(), mediaLocalUri, MediaDownloadHelper.MediaType.MEDIA_CHAT, chatData, downloadViewBackground, downloadView, onMediaSentListener, onFileUploadListener);
    }

    public void setMediaOverlayVisibility(int visibility) {
        switch (mediaType) {
            case 1:
                playOverlay.setVisibility(View.GONE);
                gifOverlay.setVisibility(View.GONE);
                break;
            case 3:
                gifOverlay.setVisibility(View.GONE);
                playOverlay.setVisibility(visibility);
                break;
            case 5:
                playOverlay.setVisibility(View.GONE);
                gifOverlay.setVisibility(visibility);
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path covers the whole view with corners of cornerRadius, and dispatchDraw clips to
        // it.
        clipBounds.left = 0;
        clipBounds.top = 0;
        clipBounds.right = getWidth();
        clipBounds.bottom = getHeight();
        clipPath.reset();
        clipPath.addRoundRect(clipBounds, cornerRadius, cornerRadius, Path.Direction.CCW);
        clipPath.close();
    }

    public void setImageScaleType(boolean animate) {
        if (animate) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    public void setImageUri(Uri uri) {
        imageView.setImageURI(uri);
    }

    /**
     * The flag is stored for callers to read; the panel and badges follow it.
     */
    public void setLocallyAvailable(boolean locallyAvailable) {
        this.locallyAvailable = locallyAvailable;
        if (locallyAvailable) {
            hideDownloadView();
        } else {
            showDownloadView();
        }
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setOnFileUploadListener(GroupChatListener onFileUploadListener) {
        this.onFileUploadListener = onFileUploadListener;
    }

    public void setPostType(int postType) {
        this.postType = postType;
    }

    public void setSecondaryFileDownloadListener(LongStringCallback secondaryFileDownloadListener) {
        this.secondaryFileDownloadListener = secondaryFileDownloadListener;
    }

    public void setSizeText(String text) {
        sizeText.setText(text);
    }

    public AroundChatImageThumbline(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflates into this frame, so the children exist right after construction rather than
        // waiting for onFinishInflate.
        inflate(context, R.layout.around_image_thumbline_view, this);
        // Corner radius comes from a fixed dimension resource, not from an attribute.
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.default_corner_radius);
        imageView = findViewById(R.id.thumbnail_image);
        playOverlay = findViewById(R.id.play_overlay);
        playOverlay.setVisibility(View.GONE);
        gifOverlay = findViewById(R.id.gif_overlay);
        sizeText = findViewById(R.id.sizeText);
        downloadView = findViewById(R.id.downloadView);
        downloadViewBackground = findViewById(R.id.downloadViewBG);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, StyleableIds.attrsGroupA, 0, 0);

            // Indices refer to the shared attribute group. Clipping defaults to on, and a max
            // height is applied only when the attribute is present, since -1 means it was not set.
            clipEnabled = a.getBoolean(7, true);
            boolean clipBackground = a.getBoolean(0, false);
            boolean centerInside = a.getBoolean(2, false);
            int maxHeightFromAttr = a.getDimensionPixelSize(3, -1);

            if (maxHeightFromAttr != -1) {
                imageView.setMaxHeight(maxHeightFromAttr);
            }

            // The TypedArray is recycled once the values are read.
            a.recycle();
        }
    }
}
