/*
 * Shows a chat or feed GIF in a RelativeLayout that switches between a download overlay (a
 * progress view plus a size label) and the image itself. setChatMedia and setFeedMedia choose a
 * path from the item's sender, its seen flag and the kind of URL. Tenor links, non-HTTPS URLs and
 * the sender's own delivered items load straight away. Remote HTTPS media and the sender's own
 * not-yet-seen uploads show the overlay and pass the views to MediaDownloadHelper. The download
 * methods read postType and the listener fields when they are called, so the setters must run
 * first, and the anonymous listeners installed there switch the view to its content state on
 * completion.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.FirebaseStorage;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.CustomMakers.AroundDownloadView;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.ViewAnimations;

public class AroundDownloadGifView extends RelativeLayout
{
    View rootView;
    ImageView previewImage;
    TextView sizeText;
    AroundDownloadView downloadView;
    LinearLayout downloadViewBG;
    ImageView contentImage;
    ImageButton playButton;

    Context context;
    /**
     * Passed to MediaDownloadHelper.bindDownload by downloadMedia, so it must be stored
     * beforehand, as setChatMedia and setFeedMedia do with the caller's callback.
     */
    LongStringCallback secondaryFileDownloadListener = null;
    /**
     * Handed to bindChatMediaDownload; setChatMedia installs one whose onChatAdded switches the
     * view to its content state.
     */
    GroupChatListener fileUploadListener = null;
    int postType = 0;//0 chat, 1 feed
    /**
     * Handed to bindFeedMediaDownload; setFeedMedia installs one whose onFeedLiked switches the
     * view to its content state.
     */
    FeedListener feedFileUploadListener = null;



    public AroundDownloadGifView(Context context, AttributeSet attrs) {
        super(context,attrs);

        initViews(context,attrs);
    }
    private void initViews(Context context, AttributeSet attrs)
    {
        this.context = context;
        // With this layout as the parent, the inflated views are attached here and the returned
        // root is this view, so the lookups below search its new children.
        rootView = RelativeLayout.inflate(context, R.layout.around_gifview,this);
        downloadView = (AroundDownloadView) rootView.findViewById(R.id.downloadView);
        downloadViewBG = (LinearLayout) rootView.findViewById(R.id.downloadViewBG);
        previewImage = (ImageView) rootView.findViewById(R.id.imageContent);
        // contentImage and previewImage are one and the same ImageView, so every visibility change
        // or Glide load on either applies to both.
        contentImage = previewImage;
        playButton = (ImageButton) rootView.findViewById(R.id.playButton);
        sizeText = (TextView) rootView.findViewById(R.id.sizeText);
    }
    /**
     * Content state, used once the GIF is usable: overlay, play button and size label hidden,
     * image shown.
     */
    public void showContent()
    {
        downloadView.setVisibility(GONE);
        previewImage.setVisibility(VISIBLE);
        playButton.setVisibility(GONE);
        sizeText.setVisibility(GONE);
        contentImage.setVisibility(VISIBLE);
    }
    /**
     * Downloading state: progress view and size label shown, image and play button hidden.
     */
    public void showDownloading()
    {
        downloadView.setVisibility(VISIBLE);
        previewImage.setVisibility(GONE);
        playButton.setVisibility(GONE);
        sizeText.setVisibility(VISIBLE);
        contentImage.setVisibility(GONE);

    }

    /**
     * Used for the sender's own unseen chat items. The overlay shows while
     * MediaDownloadHelper.bindChatMediaDownload runs, and fileUploadListener is passed as it stands at
     * this call.
     */
    public void downloadChatMedia(String downloadUrl, GroupChatData dataInChat, StorageReference storage)
    {
        showDownloading();
        // reset runs on the progress view before the helper binds to it.
        downloadView.reset();
        MediaDownloadHelper.bindChatMediaDownload(getContext(),
                downloadUrl,
                MediaDownloadHelper.MediaType.MEDIA_CHAT, dataInChat, downloadViewBG,downloadView,storage,fileUploadListener);
    }
    /**
     * Starts a remote download through bindDownload with the current postType and
     * secondaryFileDownloadListener, so setPostType and setSecondaryFileDownloadListener have to
     * be called first.
     */
    public void downloadMedia(long mediaId, String url, int mediaType)
    {
        downloadView.setVisibility(VISIBLE);
        previewImage.setVisibility(VISIBLE);
        playButton.setVisibility(GONE);
        // Because previewImage and contentImage are the same view, this later GONE is the
        // visibility that holds, and the image is hidden while the progress view shows.
        contentImage.setVisibility(GONE);
        MediaDownloadHelper.bindDownload(getContext(),
                url,
                mediaId,mediaType,postType, downloadViewBG,this.downloadView,secondaryFileDownloadListener);


    }



    /**
     * Used for the publisher's own unseen feed items. It only makes the progress view and size
     * label visible, leaves the image as it was, and passes feedFileUploadListener as it stands
     * now.
     */
    public void downloadFeedMedia(String downloadUrl, GroupFeedData data)
    {


        downloadView.setVisibility(VISIBLE);
        sizeText.setVisibility(VISIBLE);

        MediaDownloadHelper.bindFeedMediaDownload(getContext(),
                downloadUrl,
                MediaDownloadHelper.MediaType.MEDIA_FEED, data,downloadViewBG,downloadView,feedFileUploadListener);
    }
    /**
     * Binds a chat item; sender == 0 marks the local user's message. For that message, msgseen ==
     * 0 with a non-Tenor final_url is a pending upload: the temp_url preview shows under the
     * overlay until onChatAdded. Otherwise a final_url present on the device loads as a GIF, or
     * else the preview loads, and the content state shows. callback reaches the download helper
     * only for media from other senders.
     */
    public void setChatMedia(long mediaId, GroupChatData dataInChat , LongStringCallback callback)
    {
        setPostType(0);
        if (dataInChat.sender == 0)
        {
            //you sent
            if (dataInChat.msgseen == 0 && !MessageFormatter.LinkHelper.isTenorUrl(dataInChat.final_url))
            {
                setSizeText(MessageFormatter.formatFileSize(dataInChat.mediaSize));
                setImageViewUri(Uri.parse(dataInChat.temp_url));
                setOnFileUploadListener(new GroupChatListener() {
                    @Override
                    public void onChatAdded(GroupChatData data) {
                        setLocallyAvailable(true);
                    }

                    @Override
                    public void onChatRemoved(GroupChatData data) {

                    }
                });
                // The storage reference is chat_datas/<userid>. setOnFileUploadListener above must
                // come first because downloadChatMedia passes the field's current value.
                downloadChatMedia(dataInChat.final_url, dataInChat, FirebaseStorage.getInstance().getReference().child("chat_datas").child(dataInChat.userid));
            }
            else {

                if (dataInChat.final_url != null && AppStorage.uriExists(getContext(), Uri.parse(dataInChat.final_url)))
                {
                    setUpGifUri(Uri.parse(dataInChat.final_url));

                }
                else {
                    //may be not downloaded, load the temp_url
                    setImageViewUri(Uri.parse(dataInChat.temp_url));
                }
                setLocallyAvailable(true);

            }

        }
        else
        {

            String finalUrl = dataInChat.final_url;
            // A final_url that contains the text null anywhere takes the same download path as a
            // missing one.
            if (finalUrl != null && !finalUrl.contains("null"))
            {
                // Non-HTTPS and Tenor URLs skip the download helper. Only a URL that also exists
                // on the device gets the GIF tap handlers.
                if (!MessageFormatter.LinkHelper.isHttpsUrl(dataInChat.final_url) || MessageFormatter.LinkHelper.isTenorUrl(dataInChat.final_url))
                {
                    //we have to check the user device
                    if (AppStorage.uriExists(getContext(),Uri.parse(dataInChat.final_url)))
                    {
                        setUpGifUri(Uri.parse(dataInChat.final_url));
                    }
                    else
                    {
                        // Falls back to a plain load of the same URL, which attaches no pause or
                        // play handlers.
                        setImageViewUri(Uri.parse(dataInChat.final_url));

                    }
                    setLocallyAvailable(true);
                }
                else
                {
                    // The overlay shows first, then the preview and size. The callback is stored
                    // before downloadMedia because downloadMedia reads the field.
                    setLocallyAvailable(false);

                    setImageViewUri(Uri.parse(dataInChat.temp_url));
                    setSizeText(MessageFormatter.formatFileSize(dataInChat.mediaSize));

                    setSecondaryFileDownloadListener(callback);
                    downloadMedia(mediaId,dataInChat.final_url, dataInChat.type);
                }

            }
            else
            {
                setLocallyAvailable(false);

                setImageViewUri(Uri.parse(dataInChat.temp_url));
                setSizeText(MessageFormatter.formatFileSize(dataInChat.mediaSize));

                setSecondaryFileDownloadListener(callback);
                downloadMedia(mediaId,dataInChat.final_url, dataInChat.type);


            }

        }



    }
    AroundDownloadView getDownloadView()
    {
        return  downloadView;
    }
    public ImageView getImageView()
    {
        return  previewImage;
    }
    /**
     * Binds a feed item by comparing its userid with the signed-in user's uid. The publisher's own
     * unseen non-Tenor post stays in the downloading state until the upload listener's
     * onFeedLiked. Another publisher's HTTPS non-Tenor post downloads through downloadMedia. The
     * remaining cases load directly and show the content state.
     */
    public void setFeedMedia(long mediaId, GroupFeedData data, LongStringCallback callback)
    {
        setPostType(1);
        if (data.userid.equals(TabbedActivity.getFirebaseUser().getUid()))
        {
            if (data.ifseen == 0 &&  !MessageFormatter.LinkHelper.isTenorUrl(data.uri))
            {


                setLocallyAvailable(false);
                setOnFeedFileUploadListener(new FeedListener() {
                    @Override
                    public void onFeedLiked(FeedData data) {
                        setLocallyAvailable(true);

                    }

                    @Override
                    public void onFeedClicked(FeedData data) {

                    }
                });
                // The semi_uri load runs last into the shared ImageView, so Glide replaces the GIF
                // request with the preview, while the tap and play handlers set by setUpGifUri
                // stay attached.
                downloadFeedMedia(data.uri, data);
                setUpGifUri(Uri.parse(data.uri));
                setImageViewUri(Uri.parse(data.semi_uri));

            }
            else
            {
                // The preview loads first: the GIF, loaded last into the same view, replaces it.
                setImageViewUri(Uri.parse(data.semi_uri));

                setUpGifUri(Uri.parse(data.uri));
                setLocallyAvailable(true);
            }
            // Runs for both of the publisher's branches, but the label is only visible in the
            // downloading state.
            setSizeText(MessageFormatter.formatFileSize(data.mediaSize));

        }

        else
        {

            // Only HTTPS links that are not from Tenor are fetched; the preview and size label
            // show while the download runs.
            if (MessageFormatter.LinkHelper.isHttpsUrl(data.uri) && !MessageFormatter.LinkHelper.isTenorUrl(data.uri))
            {

                setImageViewUri(Uri.parse(data.semi_uri));
                setSizeText(MessageFormatter.formatFileSize(data.mediaSize));

                setSecondaryFileDownloadListener(callback);
                downloadMedia(mediaId,data.uri, data.type);
                setLocallyAvailable(false);

            }
            else
            {
                // The same URI loads twice: the second load, through setUpGifUri, replaces the
                // first and adds the pause and play handlers.
                setImageViewUri(Uri.parse(data.uri));
                setUpGifUri(Uri.parse(data.uri));
                setLocallyAvailable(true);
            }

        }

    }
    /**
     * Plain Glide load into the shared ImageView, without the GIF tap handlers.
     */
    public void setImageViewUri(Uri uri)
    {
        Glide.with(getContext()).load(uri).into(previewImage);
    }
    /**
     * true shows the image (content state) and false shows the download overlay.
     */
    public void setLocallyAvailable(boolean show)
    {
        if (show)
        {
            showContent();
        }
        else {
            showDownloading();
        }

    }

    public void setOnFeedFileUploadListener(FeedListener listener)
    {
        this.feedFileUploadListener = listener;
    }
    public void setOnFileUploadListener(GroupChatListener listener)
    {
        this.fileUploadListener = listener;
    }
    /**
     * Set by setChatMedia and setFeedMedia before they may call downloadMedia, which forwards it
     * to the helper.
     */
    void setPostType(int type)
    {
        this.postType = type;
    }
    public void setSecondaryFileDownloadListener(LongStringCallback callback)
    {
        this.secondaryFileDownloadListener = callback;
    }
    public void setSizeText(String text)
    {
        sizeText.setText(text);
    }

    /**
     * Loads the URI into the image and attaches pause and resume handlers; calling it again
     * replaces both listeners.
     */
    public void setUpGifUri(Uri uri)
    {
        Glide
                .with(contentImage.getContext())
                .load(uri)
                .into(contentImage);
        contentImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap pauses only when the current drawable is a pl.droidsonroids GifDrawable
                // that is playing. A tap on any other drawable, or on a paused GIF, does nothing.
                if (contentImage != null &&
                        contentImage.getDrawable() != null &&
                        contentImage.getDrawable() instanceof pl.droidsonroids.gif.GifDrawable &&
                        ((pl.droidsonroids.gif.GifDrawable)contentImage.getDrawable()).isPlaying())
                {
                    ((pl.droidsonroids.gif.GifDrawable)contentImage.getDrawable()).stop();
                    ViewAnimations.toggleIn(playButton, context);

                }

            }
        });
        // Restarts the drawable by casting it to GifDrawable, then passes the button to
        // ViewAnimations.toggleOut.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((pl.droidsonroids.gif.GifDrawable)contentImage.getDrawable()).start();
                ViewAnimations.toggleOut(playButton, context);

            }
        });
    }


}
