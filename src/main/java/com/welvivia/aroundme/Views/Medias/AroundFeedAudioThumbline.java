/*
 * Shows one audio attachment of a feed post or chat message as a rounded card that switches
 * between a transfer state (download or upload progress) and a player state. bindFeedMedia and
 * bindChatMedia look at the data to decide whether the file must be uploaded, downloaded or played
 * from a local uri. Transfers go to MediaDownloadHelper, together with the transfer views and the
 * listener fields that must be set first. setLocallyAvailable switches the card between its two
 * states, and setAudioUri wires the play button to the static AudioPlayer. Playback is shared
 * through AudioPlayer, so isPlayingThis checks that this card's seek bar is the one the player is
 * bound to; an optional controller is told about playback events.
 */
package com.welvivia.aroundme.Views.Medias;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chibde.visualizer.LineBarVisualizer;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.OtherClasses.callbacks.PlaybackListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.CircleColorImageView;
import com.welvivia.aroundme.Views.CustomMakers.AroundDownloadView;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.AudioPlayer;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.ViewAnimations;

public class AroundFeedAudioThumbline extends RelativeLayout{

     public TextView sizeText;
     public CircleColorImageView playPause;
     public SeekBar audioSeek;
     public TextView timeIndication;
     RelativeLayout audioDetailSection;
     AroundDownloadView downloadView;
     View downloadViewBackground;
     CircularRelativeLayout circularLayout;

    LineBarVisualizer visualizer;

    String audioUri;
    com.welvivia.aroundme.Views.CustomMakers.FeedFullView.FeedFullViewController controller;

    public boolean locallyAvailable;


    LongStringCallback secondaryFileDownloadListener = null;
    GroupChatListener fileUploadListener = null;

    /**
     * Set to 0 by bindChatMedia and to 1 by bindFeedMedia, and forwarded by downloadFile to
     * MediaDownloadHelper, so a bind call must come before any download for the value to match the
     * data.
     */
    int postType = 1 ;
    FeedListener feedFileUploadListener = null;

    /**
     * Rebuilt in onSizeChanged and used by dispatchDraw to clip every child to a rounded rectangle
     * of the view's current size.
     */
    private final RectF     bounds   = new RectF();
    private final Path      clipPath = new Path();
    /**
     * Read in a field initializer, which runs after the super constructor, so getResources is
     * already usable here.
     */
    int cornerRadius = getResources().getDimensionPixelSize(R.dimen.default_corner_radius);


    public AroundFeedAudioThumbline(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Static so it can drive any button and visualizer pair. A true play_mode shows the pause
     * state and fades the visualizer in; false shows the play state and fades it out. Each fade
     * runs only when the current visibility is the opposite one, so repeated calls do not restart
     * the animation. On API 21 and up the drawable is cast to AnimatedVectorDrawable and started,
     * so those resources must stay animated vectors.
     */
    public static void updatePlayPauseIcon( ImageView playPause, boolean play_mode, LineBarVisualizer visualizer ){

        if( play_mode ){

            if( visualizer != null
                    && visualizer.getVisibility() == View.GONE ){
                ViewAnimations.fadeIn( visualizer );
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                playPause.setImageResource( R.drawable.ic_anim_play_to_pause );
                AnimatedVectorDrawable avd = (AnimatedVectorDrawable)playPause.getDrawable();
                avd.start();
            }else{
                playPause.setImageResource( R.drawable.ic_pause_fg );
            }

        }else{

            if( visualizer != null
                    && visualizer.getVisibility() == View.VISIBLE ){
                ViewAnimations.fadeOut( visualizer );
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                playPause.setImageResource( R.drawable.ic_anim_pause_to_play );
                AnimatedVectorDrawable avd = (AnimatedVectorDrawable)playPause.getDrawable();
                avd.start();
            }else{
                playPause.setImageResource( R.drawable.ic_anim_play_to_pause );
            }
        }
    }

    /**
     * Inflates the card layout into this view and then caches its children; every other method
     * uses these fields without null checks, so each id must exist in that layout.
     */
    public  AroundFeedAudioThumbline(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.around_audio_thumbline_view, this);

        sizeText = findViewById(R.id.sizeText);
        playPause = findViewById(R.id.playPause);
        audioSeek = findViewById(R.id.audioSeek);
        timeIndication = findViewById(R.id.timeIndication);
        audioDetailSection = findViewById(R.id.audioDetailSection);
        downloadView = findViewById(R.id.downloadView);
        downloadViewBackground = findViewById(R.id.downloadViewBG);
        circularLayout = findViewById(R.id.circularLayout);

        visualizer = findViewById(R.id.visualizerView2);
        visualizer.setColor(ContextCompat.getColor(this.getContext(), R.color.colorSecondary));
        visualizer.setDensity(120);

    }

    /**
     * Hides the transfer overlay, drops its click handler so a tap on the hidden overlay does
     * nothing, and makes the circular layout square.
     */
    public void showAudioDetail(){
        downloadViewBackground.setVisibility(View.GONE);
        audioDetailSection.setVisibility(View.VISIBLE);

        downloadViewBackground.setOnClickListener(null);
        circularLayout.setWidthSameAsHeight(true);
    }

    public void showDownloadView(){
        downloadViewBackground.setVisibility(View.VISIBLE);
        audioDetailSection.setVisibility(View.GONE);
        circularLayout.setWidthSameAsHeight(false);
    }

    public void setSizeTextHidden(boolean hidden ){
        sizeText.setVisibility( hidden ? GONE : View.VISIBLE );
    }

    /**
     * True only when the shared player exists, its bound seek bar is this card's audioSeek, and it
     * is playing, so one card never reports another card's audio as its own.
     */
    boolean isPlayingThis(){
        return AudioPlayer.player !=null
                &&
                (AudioPlayer.seekBarRef).equals(audioSeek)
                &&
                AudioPlayer.player.isPlaying();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saves the canvas before clipping and restores to that count afterwards, so the rounded
        // clip applies to the children only and not to drawing outside this view.
        int  save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Accepts GroupFeedData or GroupChatData and returns without any change for other types. Only
     * feed data supplies a media size and hides the size text; chat data leaves mediaSize at 0.
     * Media type 2 is always passed to downloadFile.
     */
    void startDownload(Object data, LongStringCallback secondaryListener, boolean market_exclusive){

        String uri = null;
        long id = 0;
        long mediaSize = 0;

        if (data instanceof GroupFeedData){
            GroupFeedData feed = (GroupFeedData) data;

            uri = feed.uri;
            id =feed.media_id;
            mediaSize = feed.mediaSize;

            setSizeTextHidden( true );
        }else if( data instanceof GroupChatData){
            GroupChatData chat = (GroupChatData) data;

            uri = chat.final_url;
            id =chat.media_id;

        }else{
            return;
        }

        // Makes the play button inactive and shows the download view before the transfer begins.
        setLocallyAvailable(false);
        setSizeText(MessageFormatter.formatFileSize(mediaSize));
        // Must come before downloadFile, because downloadFile passes the field rather than a
        // parameter.
        setSecondaryFileDownloadListener(secondaryListener);
        downloadFile(id, uri, 2, market_exclusive);
    }

    /**
     * Pauses only when this card owns the shared playback, so pausing one card never stops audio
     * started by another.
     */
    public void pausePlayback( ){
        if(isPlayingThis()){
            updatePlayPauseIcon( playPause, false, visualizer );
            AudioPlayer.pause();
        }
    }

    /**
     * Shows the transfer view and resets the download view first. The current fileUploadListener
     * is passed along, so setOnFileUploadListener has to be called beforehand, as bindChatMedia
     * does.
     */
    public void uploadChatMedia(String path, final GroupChatData data, StorageReference task){

        showDownloadView();
        downloadView.cancel();

        MediaDownloadHelper.bindChatMediaDownload(getContext(), path,
                MediaDownloadHelper.MediaType.MEDIA_CHAT,
                data,
                downloadViewBackground,
                downloadView,
                task,
                fileUploadListener);
    }

    public LongStringCallback getSecondaryFileDownloadListener() {
        return secondaryFileDownloadListener;
    }

    /**
     * Passes the current feedFileUploadListener, so it must be set before this call.
     */
    public void uploadFeedMedia(String path, final GroupFeedData data){

        downloadView.setVisibility(VISIBLE);
        sizeText.setVisibility( VISIBLE );

        MediaDownloadHelper.bindFeedMediaDownload(getContext(), path,
                MediaDownloadHelper.MediaType.MEDIA_FEED,
                data,
                downloadViewBackground,
                downloadView,
                feedFileUploadListener);
    }

    /**
     * Three outcomes: a chat with sender 0 and msgseen 0 is uploaded; otherwise a missing,
     * "null"-containing or https final_url is downloaded; any other value is taken as a local uri.
     * The upload listener marks the card playable once onChatAdded fires.
     */
    public void bindChatMedia(final GroupChatData cdata, LongStringCallback secondaryListener, boolean market_exclusive){

        setPostType( 0 );
        setSizeText(MessageFormatter.formatFileSize(cdata.mediaSize));

        if(cdata.sender == 0){

               if(cdata.msgseen == 0){

                setSizeText(MessageFormatter.formatFileSize(cdata.mediaSize));
                setOnFileUploadListener(new GroupChatListener() {
                    @Override
                    public void onChatAdded(GroupChatData chat) {
                        setLocallyAvailable(true);
                    }

                    @Override
                    public void onChatRemoved(GroupChatData chat) {}
                });

                // Uploads under chat_datas/<userid> in the default Firebase Storage bucket.
                uploadChatMedia(cdata.final_url, cdata, FirebaseStorage.getInstance().getReference().child("chat_datas").child(cdata.userid));

            }else{

                // For example, an https link goes to startDownload, while a local content uri is
                // parsed and checked for existence.
                if(cdata.final_url == null || cdata.final_url.contains("null") || MessageFormatter.LinkHelper.isHttpsUrl(cdata.final_url)){
                    startDownload(cdata, secondaryListener, market_exclusive);
                }else {
                    // The audio uri is set only when the local file exists, but the card is marked
                    // available in both cases.
                    if( AppStorage.uriExists(getContext(), Uri.parse(cdata.final_url)) ){
                        setAudioUri( (Uri.parse(cdata.final_url)).toString() );
                    }
                    setLocallyAvailable(true);
                }

            }
        }else {

            if(cdata.final_url == null || cdata.final_url.contains("null") || MessageFormatter.LinkHelper.isHttpsUrl(cdata.final_url)){
                startDownload(cdata, secondaryListener, market_exclusive);
            }else {
                if( AppStorage.uriExists(getContext(), Uri.parse(cdata.final_url)) ){
                    setAudioUri( (Uri.parse(cdata.final_url)).toString() );
                }
                setLocallyAvailable(true);
            }
        }

    }

    /**
     * Own posts (userid equal to the current user) with ifseen 0 are uploaded, and their local uri
     * is wired at once. Any other post is downloaded when its uri is missing, https or contains
     * "null", and played directly otherwise. Own posts always end with the size text hidden.
     */
    public void bindFeedMedia(final GroupFeedData data, LongStringCallback secondaryListener, boolean market_exclusive){

        setPostType( 1 );

        if( data.userid.equals(TabbedActivity.getInstance().getCurrentUserId())
                ){

            if( data.ifseen == 0){
                // Keeps the button inactive until the upload listener's onFeedLiked callback marks
                // the file available.
                setLocallyAvailable(false);

                setOnFeedFileUploadListener(new FeedListener() {
                    @Override
                    public void onFeedLiked(FeedData feed) {
                        setLocallyAvailable(true);

                    }

                    @Override
                    public void onFeedClicked(FeedData feedData) {

                    }
                });

                uploadFeedMedia(data.uri, data);
                // Attaches the play click listener and duration text right after the upload
                // starts, using the same local uri that is being uploaded.
                setAudioUri( (Uri.parse(data.uri)).toString() );

            }else {

                if(data.uri == null || MessageFormatter.LinkHelper.isHttpsUrl(data.uri) || data.uri.contains("null")){
                    startDownload(data, secondaryListener, market_exclusive);
                }else {
                    if( data.uri != null ){
                        setAudioUri( (Uri.parse( data.uri )).toString() );
                        setLocallyAvailable(true);
                    }else{
                        startDownload(data, secondaryListener, market_exclusive);
                    }
                }

            }

            // Sets the text even though the next line hides it, so the formatted size is in place
            // if it is shown again later.
            setSizeText(MessageFormatter.formatFileSize(data.mediaSize));
            setSizeTextHidden( true );

        }else{

            if(data.uri == null || MessageFormatter.LinkHelper.isHttpsUrl(data.uri) || data.uri.contains("null")){
                startDownload(data, secondaryListener, market_exclusive);
            }else {
                if( data.uri != null ){
                    setAudioUri( ( Uri.parse( data.uri ) ).toString() );
                    setLocallyAvailable(true);
                }else{
                    startDownload(data, secondaryListener, market_exclusive);
                }
            }

        }

    }

    /**
     * Switches to the download view and expands it before delegating. The id, url and media type
     * come from the caller; postType and the secondary listener come from fields.
     */
    public void downloadFile(long id, String url, int msgType, boolean market_exclusive){

        showDownloadView();
        downloadView.expand();

        MediaDownloadHelper.bindDownloadWithDataUsage(getContext(),
                url,
                id,
                msgType,
                postType,
                downloadViewBackground,
                downloadView,
                secondaryFileDownloadListener,
                market_exclusive);

    }

    /**
     * Starts shared playback of audioUri, bound to this card's seek bar, time text and visualizer.
     * The listener updates this card's icon and forwards playback events to the controller, if one
     * is set.
     */
    public void startPlayback(){
        AudioPlayer.play(getContext(), audioUri, audioSeek, timeIndication, visualizer, new PlaybackListener() {
            @Override
            public void onFinish() {
                // On finish the play state returns and the controller learns that playback
                // stopped.
                updatePlayPauseIcon( playPause, false, visualizer );
                if( controller != null ){
                    controller.onPlaybackStopped();
                }
            }

            @Override
            public void onStop() {
                // In this callback the pause state is shown, the visualizer is forced visible, and
                // the controller receives the shared player instance before onPlaying.
                updatePlayPauseIcon( playPause, true, visualizer );
                visualizer.setVisibility(View.VISIBLE);
                if( controller != null ){
                    controller.attachPlayer(AudioPlayer.player);
                    controller.onPlaying();
                }
            }

            @Override
            public void onSeek(final long position) {
                // progress may be reported off the main thread
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Position is in milliseconds, so 65000 becomes 65 seconds, shown as
                        // "01:05".
                        timeIndication.setText(DateUtils.formatElapsedTime(position / 1000L));
                    }
                });
            }

            @Override
            public void onStart() {
                // In this callback the play state is shown and the controller's own playback is
                // stopped.
                updatePlayPauseIcon( playPause, false, visualizer );
                if( controller != null ){
                    controller.stop();
                }
            }
        });
    }

    public void stopPlayback(){
        // The icon is reset only if this card was playing, but AudioPlayer.stop runs in every case
        // and stops whatever the shared player holds.
        if(isPlayingThis()){
            updatePlayPauseIcon( playPause, false, visualizer );
        }
        AudioPlayer.stop();

        if( controller != null ){
            controller.onPlaybackStopped();
        }

    }


    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        // Rebuilds the rounded clip for the new size; a 300 by 120 view gets a 300 by 120
        // rectangle with cornerRadius on each corner, replacing the previous path.
        super.onSizeChanged(w, h, oldw, oldh);

        bounds.left = 0;
        bounds.top = 0;
        bounds.right = getWidth();
        bounds.bottom = getHeight();

        clipPath.reset();
        clipPath.addRoundRect( bounds, cornerRadius, cornerRadius, Path.Direction.CCW );
        clipPath.close();
    }

    public void setAudioUri( String audioUri ){
        this.audioUri = audioUri;
        // Shows the total length: getDuration returns milliseconds, so 125000 is divided to 125
        // seconds and shown as "02:05".
        timeIndication.setText(DateUtils.formatElapsedTime(AudioPlayer.getDuration( getContext(), audioUri) / 1000));

        playPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startPlayback();
            }
        });

        // Called after the field and click listener are set, with this card's own views, so the
        // shared player can be matched to this card.
        AudioPlayer.togglePlayback(this.audioUri, audioSeek, playPause, timeIndication, visualizer);
    }

    public void setController(com.welvivia.aroundme.Views.CustomMakers.FeedFullView.FeedFullViewController controller) {
        this.controller = controller;
    }

    /**
     * Keeps three things in step: the button's active look, its clickability, and which of the two
     * sections is visible.
     */
    public void setLocallyAvailable( boolean locallyAvailable ){

        this.locallyAvailable = locallyAvailable;
        playPause.setActive(locallyAvailable);
        playPause.setClickable( this.locallyAvailable );

        if( this.locallyAvailable ){
            showAudioDetail();
        }else{
            showDownloadView();
        }


    }

    public void setOnFeedFileUploadListener( FeedListener fileUploadListener ){
        this.feedFileUploadListener = fileUploadListener;
    }

    public void setOnFileUploadListener( GroupChatListener fileUploadListener ){
        this.fileUploadListener = fileUploadListener;
    }


    void setPostType(int postType) {
        this.postType = postType;
    }

    public void setSecondaryFileDownloadListener(LongStringCallback secondaryFileDownloadListener) {
        this.secondaryFileDownloadListener = secondaryFileDownloadListener;
    }

    public void setSizeText( String text ){
        sizeText.setText( text );
    }

}
