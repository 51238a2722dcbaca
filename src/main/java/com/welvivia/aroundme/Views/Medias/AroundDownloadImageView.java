/*
 * Shows a chat or feed image in a zoomable TouchImageView under a download overlay made of a
 * progress view, its background and a size label. setChatMedia, and setFeedMedia through
 * setMediaFromData, decide per item whether the media is usable already, is the local user's own
 * pending upload, or must be fetched over HTTPS. The last case goes through loadPendingMedia,
 * which shows a blurred preview, installs a listener that swaps in the downloaded file and starts
 * bindDownloadWithDataUsage. All image loads pass through loadImage, and the closing loadUri calls
 * in the binders replace earlier previews. postType and the listener fields must be set before the
 * download methods that read them.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.FirebaseStorage;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.TouchImageView;
import com.welvivia.aroundme.OtherClasses.blur.BlurTransformation;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.OtherClasses.callbacks.PairUtils;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.StyleableIds;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.CustomMakers.AroundDownloadView;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.MessageFormatter;

public class AroundDownloadImageView extends RelativeLayout
{
    View rootView;

    TextView sizeText;
    AroundDownloadView downloadView;
    LinearLayout downloadViewBG;
    TouchImageView touchImage;

    /**
     * Kept from initViews and used by loadImage to build BlurTransformation.
     */
    public Context context;
    /**
     * Passed to bindDownloadWithDataUsage by downloadMedia; loadPendingMedia replaces it with its
     * own wrapper before each download.
     */
    LongStringCallback secondaryFileDownloadListener = null;
    GroupChatListener fileUploadListener = null;
    FeedListener feedFileUploadListener = null;
    int postType = 0;//0 chat, 1 feed

    public AroundDownloadImageView(Context context, AttributeSet attrs) {
        super(context,attrs);

        initViews(context,attrs);
    }
    private void initViews(Context context, AttributeSet attrs)
    {
        this.context = context;
        rootView = RelativeLayout.inflate(context, R.layout.around_imageview,this);

        touchImage= (TouchImageView) rootView.findViewById(R.id.imageContent);

        downloadView = (AroundDownloadView) rootView.findViewById(R.id.downloadView);
        downloadViewBG = rootView.findViewById(R.id.downloadViewBG);

        sizeText = (TextView) rootView.findViewById(R.id.sizeText);
        if (attrs!=null)
        {
            context.getTheme().obtainStyledAttributes(attrs,
                    StyleableIds.attrsGroupC, 0, 0).recycle();

        }
    }

    /**
     * Hides the whole overlay and clears the background's click listener, so taps on a finished
     * item's background reach no handler.
     */
    public void hideDownloadUi()
    {

        downloadView.setVisibility(GONE);
        downloadViewBG.setVisibility(GONE);
        downloadViewBG.setOnClickListener(null);
        sizeText.setVisibility(GONE);

    }
    /**
     * Shows the progress view, background and size label; no click listener is set here.
     */
    public void showDownloadUi()
    {
        downloadView.setVisibility(VISIBLE);
        downloadViewBG.setVisibility(VISIBLE);
        sizeText.setVisibility(VISIBLE);
    }
    public void setSizeTextHidden(boolean hide)
    {
        if (hide)
        {
            sizeText.setVisibility(GONE);
        }
        else {
            sizeText.setVisibility(VISIBLE);

        }

    }
    /**
     * Shared download path for feed and chat data. It reads the final and temp URIs, media id and
     * size from either type, and returns without touching the view for any other object. A blurred
     * temp preview shows first. A wrapper listener then replaces secondaryFileDownloadListener: on
     * onPairAdded it loads value unblurred if it exists on the device, or the temp URI otherwise,
     * switches to the content state, and forwards to dataCallback if one was given.
     */
    void loadPendingMedia(final RequestManager requestManager, Object data, LongStringCallback dataCallback, boolean settingPrivate)
    {
        String finalUri ="";
        String tempUri = "";
        // Set from the feed or chat data below.
        long mediaSize = 0;
        long mediaId = 0;
        if (data instanceof GroupFeedData)
        {
            GroupFeedData feedData = (GroupFeedData)data;
            finalUri = feedData.uri;
            mediaId = feedData.media_id;
            tempUri = feedData.semi_uri;
            mediaSize = feedData.mediaSize;
            // Feed items hide the size label here, but downloadMedia and
            // setLocallyAvailable(false) below make it visible again.
            setSizeTextHidden(true);
        }
        else if (data instanceof GroupChatData)
        {
            GroupChatData chatData = (GroupChatData) data;
            finalUri = chatData.final_url;
            mediaId = chatData.media_id;
            tempUri = chatData.temp_url;
            mediaSize = chatData.mediaSize;

        }
        else
        {
            return;
        }


        loadImage(requestManager, Uri.parse(tempUri), true);
        setSizeText(MessageFormatter.formatFileSize(mediaSize));

        // Copy for the anonymous listener, since tempUri is reassigned above and is not
        // effectively final.
        final String finalTempUri = tempUri;
        setSecondaryFileDownloadListener(new LongStringCallback() {
            @Override
            public void onPairAdded(long key, String value) {
                loadUri(requestManager, Uri.parse(AppStorage.uriExists(getContext(), Uri.parse(value)) ?
                        value:
                        finalTempUri));
                setLocallyAvailable(true);
                if (dataCallback != null)
                {
                    dataCallback.onPairAdded(
                            key,
                            value);
                }
            }
            @Override
            public void onPairRemoved(long key, String value) {
                PairUtils.applyPair(this,key,value);
            }

        });
        // mediaType is always 1 on this path. The wrapper must already be stored because
        // downloadMedia reads the field.
        downloadMedia(mediaId,finalUri, 1, settingPrivate);
        // The download state is set after the bind, so the overlay stays until onPairAdded calls
        // setLocallyAvailable(true).
        setLocallyAvailable(false);
    }
    /**
     * Used for the sender's own unseen chat images: shows the overlay, calls reset on the progress
     * view, and hands it with fileUploadListener, as it stands, to bindChatMediaDownload.
     */
    public void downloadChatMedia(String downloadUrl, GroupChatData dataInChat, StorageReference storage)
    {
        showDownloadUi();
        downloadView.reset();
        MediaDownloadHelper.bindChatMediaDownload(getContext(),
                downloadUrl,
                MediaDownloadHelper.MediaType.MEDIA_CHAT, dataInChat, downloadViewBG,downloadView,storage,fileUploadListener);
    }
    /**
     * Forwards postType, the stored secondary listener and settingsPrivate to
     * bindDownloadWithDataUsage; downloadViewBG keeps whatever visibility it had.
     */
    public void downloadMedia(long mediaId, String url, int mediaType, boolean settingsPrivate)
    {
        downloadView.setVisibility(VISIBLE);
        sizeText.setVisibility(VISIBLE);

        MediaDownloadHelper.bindDownloadWithDataUsage(getContext(),
                url,
                mediaId,mediaType,postType, downloadViewBG,this.downloadView,secondaryFileDownloadListener, settingsPrivate);

    }
    AroundDownloadView getDownloadView()
    {
        return  downloadView;
    }
    public ImageView getImageView()
    {
        return  touchImage;
    }


    /**
     * Own unseen feed uploads: shows the progress view and size label and passes
     * feedFileUploadListener, which setMediaFromData stores first, to bindFeedMediaDownload.
     */
    public void downloadFeedMedia(String downloadUrl, GroupFeedData data)
    {


        downloadView.setVisibility(VISIBLE);
        sizeText.setVisibility(VISIBLE);

        MediaDownloadHelper.bindFeedMediaDownload(getContext(),
                downloadUrl,
                MediaDownloadHelper.MediaType.MEDIA_FEED, data,downloadViewBG,downloadView,feedFileUploadListener);
    }
    public void loadUri(RequestManager requestManager, Uri uri)
    {
        loadImage(requestManager, uri, false);
    }
    /**
     * Each load skips the memory cache, uses AUTOMATIC disk caching and HIGH priority, and shows
     * placeholder_image_fg until the result arrives; blur adds BlurTransformation ahead of these
     * options. Glide drops the earlier request for touchImage when a new one starts, so the latest
     * call decides the image.
     */
    public void loadImage(RequestManager requestManager, Uri uri, boolean blur)
    {
        RequestOptions requestOptions =  new RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true)
                .placeholder(getContext().getResources().getDrawable(R.drawable.placeholder_image_fg))
                .priority(Priority.HIGH);

        if (blur)
        {
            requestManager.load(uri)
                    .transform(new BlurTransformation(context))

                    .apply(requestOptions)
                    .into(touchImage);
            touchImage.invalidate();
        }
        else {
            requestManager.load(uri)
                    .apply(requestOptions)
                    .into(touchImage);
            touchImage.invalidate();

        }
    }

    /**
     * Binds a chat item; sender == 0 means the local user sent it. An own message with msgseen ==
     * 0 shows a blurred temp preview and waits for onChatAdded from the upload helper. Otherwise a
     * final_url that is present and not HTTPS counts as available. An HTTPS or missing final_url
     * goes through loadPendingMedia with callback and settingPrivate.
     */
    public void setChatMedia(final RequestManager requestManager, GroupChatData dataInChat , LongStringCallback callback, boolean settingPrivate)
    {
        setMediaType(dataInChat.type);
        setPostType(0);
        setSizeText(MessageFormatter.formatFileSize(dataInChat.mediaSize));

        if (dataInChat.sender == 0)
        {

            //you sent
            if (dataInChat.msgseen == 0)
            {
                loadImage(requestManager, Uri.parse(dataInChat.temp_url), true);

                setOnFileUploadListener(new GroupChatListener() {
                    @Override
                    public void onChatAdded(GroupChatData data) {
                        setLocallyAvailable(true);
                    }

                    @Override
                    public void onChatRemoved(GroupChatData data) {

                    }
                });
                // Reads fileUploadListener, so the listener above must be set first; storage
                // points at chat_datas/<userid>.
                downloadChatMedia(dataInChat.final_url, dataInChat, FirebaseStorage.getInstance().getReference().child("chat_datas").child(dataInChat.userid));
            }
            else {


                String finalUrl = dataInChat.final_url;
                // A final_url containing the text null is handled like a missing one and goes to
                // loadPendingMedia.
                if (finalUrl != null && !finalUrl.contains("null"))
                {
                    if (!MessageFormatter.LinkHelper.isHttpsUrl(dataInChat.final_url))
                    {

                        setLocallyAvailable(true);

                    }
                    else
                    {
                        loadPendingMedia(requestManager, dataInChat, callback, settingPrivate);
                    }

                }
                else
                {
                    loadPendingMedia(requestManager, dataInChat, callback, settingPrivate);

                }

                // Runs after either branch and is the last load into touchImage. It replaces
                // loadPendingMedia's blurred preview with an unblurred one: the final_url if it is
                // on the device, otherwise temp_url. For example, a seen message whose final_url
                // is null loads temp_url. The null check keeps a missing final_url from being
                // parsed.
                loadUri(requestManager, Uri.parse(finalUrl != null && AppStorage.uriExists(getContext(), Uri.parse(dataInChat.final_url)) ?
                        dataInChat.final_url:
                        dataInChat.temp_url));

            }


        }
        else
        {

            String finalUrl = dataInChat.final_url;
            if (finalUrl != null && !finalUrl.contains("null"))
            {
                // Non-HTTPS final URL: shown at once, from the device when it exists there,
                // otherwise from temp_url.
                if (!MessageFormatter.LinkHelper.isHttpsUrl(dataInChat.final_url) )
                {
                    setLocallyAvailable(true);
                    loadUri(requestManager, Uri.parse(AppStorage.uriExists(getContext(), Uri.parse(dataInChat.final_url)) ?
                            dataInChat.final_url:
                            dataInChat.temp_url));

                }
                else
                {
                    loadPendingMedia(requestManager, dataInChat, callback, settingPrivate);
                }


            }
            else
            {
                loadPendingMedia(requestManager, dataInChat, callback, settingPrivate);

            }


        }



    }
    /**
     * Sets postType to 1 before setMediaFromData, whose download paths forward it to the helper.
     */
    public void setFeedMedia(final RequestManager requestManager, GroupFeedData data, LongStringCallback listener, boolean settingsPrivate)
    {

        setMediaType(data.type);
        setPostType(1);

        setMediaFromData(requestManager, data, listener, settingsPrivate);

    }
    public void setMediaType(int type)
    {
    }
    /**
     * Only GroupFeedData is handled; any other object leaves the view unchanged. The publisher's
     * own unseen post shows the overlay until onFeedLiked from the upload listener. A seen own
     * post, or another user's post, downloads through loadPendingMedia when its uri is HTTPS and
     * is shown directly otherwise.
     */
    public void setMediaFromData(final RequestManager requestManager, Object data, LongStringCallback listener, boolean settingsPrivate)
    {
        if (data instanceof GroupFeedData)
        {
            GroupFeedData data2 = (GroupFeedData) data;
            String publisher = data2.userid;
            int type = data2.type;
            int ifseen = data2.ifseen;
            long mediaSize = data2.mediaSize;

            String finalUri = data2.uri;
            String semiUri = data2.semi_uri;
            setSizeText(MessageFormatter.formatFileSize(mediaSize));

            setSizeTextHidden(true);
            if (publisher.equals(TabbedActivity.getFirebaseUser().getUid()))
            {
                if (ifseen == 0)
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
                    // Makes the size label visible; the setSizeTextHidden(true) after the branch
                    // hides it again.
                    downloadFeedMedia(finalUri, data2);

                }
                else
                {
                    if (MessageFormatter.LinkHelper.isHttpsUrl(finalUri) )
                    {

                        loadPendingMedia(requestManager, data2, listener, settingsPrivate);

                    }

                    else
                    {
                        setLocallyAvailable(true);
                    }
                }

                // Last load for the publisher's own posts: the final uri when it exists on the
                // device, else semi_uri. It replaces any blurred preview from loadPendingMedia.
                loadUri(requestManager, Uri.parse(!AppStorage.uriExists(getContext(), Uri.parse(finalUri)) ? semiUri: finalUri));

                setSizeText(MessageFormatter.formatFileSize(mediaSize));
                // Hides again the label that downloadFeedMedia or loadPendingMedia made visible.
                setSizeTextHidden(true);

            }
            else
            {
                if (MessageFormatter.LinkHelper.isHttpsUrl(finalUri) )
                {
                    // For other publishers the size label stays visible while the download runs,
                    // since nothing hides it again afterwards.
                    loadPendingMedia(requestManager, data2,listener, settingsPrivate);

                }

                else
                {
                    loadUri(requestManager, Uri.parse(!AppStorage.uriExists(getContext(), Uri.parse(finalUri)) ? semiUri: finalUri));

                    setLocallyAvailable(true);
                }


            }
        }
    }
    /**
     * true hides the overlay and clears its background listener; false shows the overlay.
     */
    public void setLocallyAvailable(boolean show)
    {
        if (show)
        {
            hideDownloadUi();
        }
        else {
            showDownloadUi();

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
    void setPostType(int type)
    {
        this.postType = type;
    }
    /**
     * loadPendingMedia overwrites this with its own wrapper, which forwards to the callback it was
     * given.
     */
    public void setSecondaryFileDownloadListener(LongStringCallback callback)
    {
        this.secondaryFileDownloadListener = callback;
    }
    public void setSizeText(String text)
    {
        sizeText.setText(text);
    }


}
