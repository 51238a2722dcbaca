/*
 * Chat composer built from a text field, a send/record toggle, an audio recorder and an extras
 * panel holding self-destruct and scheduled-send timers. onFinishInflate wires everything through
 * setupListeners, which also creates recordingTimer. setUserData must be called afterwards and
 * before typing in chat or fullscreen mode, opening the timer dialogs or recording, because those
 * paths read userData. Each text edit strips size-affecting spans, re-applies markdown, starts a
 * link-preview task and updates which button the toggle shows. Holding the toggle records an
 * MPEG-4/AAC file, and releasing it broadcasts the file as new chat media or deletes it when it is
 * too short.
 */
package com.welvivia.aroundme.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatReplyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ToggleListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Utils.Activity.EmojiLayout;
import com.welvivia.aroundme.Views.Medias.ChatReplyLayout;
import com.welvivia.aroundme.Views.Medias.ChatScheduleLayout;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCall_Service;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.PermissionHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.ViewAnimations;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class AroundChatInputSection extends LinearLayout{
    EmojiEditText messageEditText;
    MediaRecorder recorder;
    AroundToggleViewFrameLayout toggleView;
    TextWatcher textWatcher;
    RecordingTimer recordingTimer;
    LinearLayout audioStatusLayout;
    Context context;
    /**
     * Non-null only between a successful start in canStart and the end of onRelease or onCancel.
     * updateSendButtons and stopRecording use it as the "recording in progress" flag.
     */
    String recordingPath;
    ImageView addExtrasView;
    LinearLayout extraSection;
    LinearLayout chatSection;
    ImageView extraSectionCloseView;
    TimerWithTextView scheduledTimer;
    TimerWithTextView destroyTimer;
    public ChatReplyLayout replyLayout;
    ChatScheduleLayout scheduleLayout;
    public UserWholeData userData;
    /**
     * Defaults to CHAT_WINDOW, so the constructor's updateSendButtons call shows the record button
     * while the text field is empty.
     */
    WindowMode windowMode = WindowMode.CHAT_WINDOW;
    public enum WindowMode{CHAT_WINDOW, COMMENT_WINDOW,FEED_FULLSCREEN};
    RecordStateListener recordListener;
    EmojiIconImageViewHolder emojiViewHolder;
    ImageButton sendButton;
    View sendProgress;
    ImageButton recordButton;
    WeakReference<Activity> activityRef;
    ImageView attachmentsView;

    public AroundChatInputSection(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        this.context = context;
        LinearLayout.inflate(context, R.layout.chat_inputsection_textarea,this);
        toggleView = findViewById(R.id.chatToggleButton);
        audioStatusLayout = findViewById(R.id.audioRecordingStatus);
        EmojiIconImage emotImg = findViewById(R.id.emotimg);

        emojiViewHolder = findViewById(R.id.emojiIconImageViewHolder);
        attachmentsView = findViewById(R.id.attachments);
        sendButton = findViewById(R.id.sendMsgButton);
        sendProgress = findViewById(R.id.sendMsgProgress);
        recordButton = findViewById(R.id.recordMsgButton);
        messageEditText = findViewById(R.id.chat_message);
        addExtrasView = findViewById(R.id.addExtras);
        extraSection = findViewById(R.id.chatExtraSection);
        chatSection = findViewById(R.id.chatSection);
        extraSectionCloseView = findViewById(R.id.extraSectionClose);
        scheduledTimer = findViewById(R.id.scheduledMessage);
        destroyTimer = findViewById(R.id.destroyTimer);
        replyLayout = findViewById(R.id.replySection);
        scheduleLayout = findViewById(R.id.chatScheduleSection);
        updateSendButtons();
    }


    public AroundChatInputSection(Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);

    }

    public void resetInput(){
        toggleView.switchViewAnimated(sendButton);
    }

    /** CHECK IF APP HAS RECORD AUDIO PERMISSION */
    boolean hasRecordPermission(){
        // Until setContextActivity is called, the permission check falls back to the view's own
        // context.
        if (activityRef == null)
            return PermissionHelper.checkMicrophonePermission(getContext());
        return PermissionHelper.checkMicrophonePermission(activityRef.get());
    }

    /** CHECK IF APP HAS STORAGE PERMISSION */
    boolean hasStoragePermission(){
        if (activityRef == null)
            return PermissionHelper.checkStoragePermission(getContext());
        return PermissionHelper.checkStoragePermission(activityRef.get());
    }

    /** DISPLAY STANDARD CHAT WINDOW */
    void showChatSection(){
       ViewAnimations.fadeOut(extraSection);
       ViewAnimations.fadeIn(chatSection);
    }

    public void setupListeners(){
        {
            // The enter-to-send preference is read once here. A later change to it takes effect
            // only if setupListeners runs again.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean enterToSend = prefs.getBoolean("pref_chat_enter_send",false);
            if (enterToSend){
                messageEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                messageEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);

            }
            messageEditText.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) ){
                        // A hardware Enter is replayed on the send button as a down and an up
                        // event, because a view fires its click on the key-up after the key-down.
                        // Returning true consumes Enter only when enter-to-send is on.
                        if (enterToSend && keyCode == KeyEvent.KEYCODE_ENTER){
                            sendButton.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                            sendButton.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                            return true;
                        }


                    }
                    return false;
                }
            });
            // An IME send action clicks the send button. The keyboard offers that action only when
            // enter-to-send set IME_ACTION_SEND above.
            messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        sendButton.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        getRootView();
        MessageFormatter.LinkHelper.LinkPreviewListener linkPreviewListener = new MessageFormatter.LinkHelper.LinkPreviewListener() {
            @Override
            public void onPreviewLoaded(ChatReplyData replyData) {
                // A preview is bound only if the current text still contains its content ID. A
                // late result for a link the user has already deleted is therefore dropped.
                if (messageEditText.getText().toString().contains(replyData.content_ID))
                    replyLayout.bindReply(replyData,true);
            }

            @Override
            public void onPreviewFailed() {
                // On failure, the reply bar is dismissed only when the reply it holds has type 5.
                // Other replies stay untouched.
                if (replyLayout.getReplyData() != null && replyLayout.getReplyData().type == 5){
                    replyLayout.dismissReply();
                }
            }
        };
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // All size-affecting spans across the whole text are removed before markdown is
                // applied again. Formatting from markup the user just deleted therefore does not
                // linger.
                CharacterStyle[] toRemove = messageEditText.getText().getSpans(0,s.length(), MetricAffectingSpan.class);

                for(int x = 0;x<toRemove.length;x++ ){
                    messageEditText.getText().removeSpan(toRemove[x]);
                }
                updateSendButtons();
                MessageFormatter.applyMarkdownToEditable(getContext(), messageEditText.getText(), false);
                // A new preview task starts on every change. Stale results are filtered by the
                // content-ID check in onPreviewLoaded.
                MessageFormatter.LinkHelper.LinkPreviewTask linkPreviewTask = new MessageFormatter.LinkHelper.LinkPreviewTask(linkPreviewListener);
                linkPreviewTask.execute(s.toString());
                if (windowMode == WindowMode.CHAT_WINDOW || windowMode == WindowMode.FEED_FULLSCREEN){
                    // A typing heartbeat is sent only when characters were added to non-empty
                    // text, and never in the comment window. For example, deleting one character
                    // gives count 0 and before 1, so nothing is sent. userData must already be
                    // set.
                    if (count>before && s.length()>0)
                        OnlineStatusTracker.Heartbeat.sendTyping(1,userData.user_id,userData.type);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        messageEditText.addTextChangedListener(textWatcher);

        addExtrasView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showExtraSection();
            }
        });

        extraSectionCloseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showChatSection();
            }
        });

        destroyTimer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen value goes both to the active ChatWindow, if there is one, and to
                // this view's stored setting through updateExpireTime.
                FeedDialogs.showExpirationDialog(getContext(), 5, new FeedDialogs.ChoiceListener() {
                    @Override
                    public void onClick(int value) {
                        ChatWindow w = ChatWindow.activeInstance;
                        if (w != null)
                            w.setExpireTime(value);
                        updateExpireTime(value);
                    }
                });
                // The extras panel closes as soon as the dialog opens, without waiting for a
                // choice.
                showChatSection();
            }
        });

        scheduledTimer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is seeded with the current schedule time. enabled decides whether
                // setScheduleTime saves the new value or only refreshes the display.
                FeedDialogs.showScheduleDialog(getContext(), userData.chat_scheduletime, new ToggleListener() {
                    @Override
                    public void onToggle(Long value, boolean enabled) {
                        ChatWindow w = ChatWindow.activeInstance;
                        if (w != null)
                            w.setScheduleTime(value);
                        setScheduleTime(value,enabled);
                    }
                });
                showChatSection();
            }
        });

        scheduleLayout.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedDialogs.showScheduleDialog(getContext(), userData.chat_scheduletime, new ToggleListener() {
                    @Override
                    public void onToggle(Long value, boolean enabled) {
                        ChatWindow w = ChatWindow.activeInstance;
                        if (w != null)
                            w.setScheduleTime(value);
                        setScheduleTime(value,enabled);
                    }
                });
            }
        });
        // Dismissing saves 0 as the schedule time. updateScheduleTimer treats 0 as not in the
        // future, so the schedule UI hides.
        scheduleLayout.dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatWindow w = ChatWindow.activeInstance;
                if (w != null)
                    w.setScheduleTime(0L);
                setScheduleTime(0L, true);
                scheduleLayout.hideSchedule();
            }
        });

        // The timer receives whatever userData holds at this point. setUserData later replaces the
        // user and ID, and run() reads user.type on every tick.
        recordingTimer = new RecordingTimer((TextView) findViewById(R.id.record_time),(ImageView)findViewById(R.id.microphoneAnimation),userData);
        toggleView.setListner(new AroundToggleViewFrameLayout.ToggleListener() {
            String newFilePath;

            @Override
            public boolean canStart(float x) {
                // A non-null tag means text is present, so pressing the toggle does not start a
                // recording.
                if (recordButton.getTag() != null) //text has been typed, button acts as send
                {
                    toggleView.stopRecording();
                    return false;
                }
                if (WebCall_Service.callState != WebCall_Service.CallState.IDLE) {
                    Toast.makeText(context, "Cannot record while calling",Toast.LENGTH_SHORT).show();
                    return false;
                }
                AppStorage.vibrate2(context,40);
                // record check
                if (!hasRecordPermission()||!hasStoragePermission()){
                    toggleView.cancelLongPress();
                    return false;
                }
                // The recording UI and timer start before the recorder is prepared. The catch
                // block below uses onCancel to undo them.
                setRecordingVisible(true);
                recordingTimer.start();

                if (recordListener != null)
                    recordListener.onRecordStarted();
                //Start Recording
                newFilePath = AppStorage.audioMediaDir(getContext());
                String fileName = MessageFormatter.createMediaFileName(2) + ".mp3";
                newFilePath = newFilePath+"/"+fileName;
                recordingPath = newFilePath;
                // MediaRecorder needs the source set before the output format, and the format set
                // before the file and encoder. Without that order, prepare or the setters fail.
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setOutputFile(recordingPath);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                String LOG = "record2 "+recordingPath;
                try {
                    recorder.prepare();
                    recorder.start();
                }catch (IOException e){
                    Toast.makeText(context, "Failed to record. Try again later",Toast.LENGTH_SHORT).show();
                    // canStart returns false after this failure. By then the recording state
                    // has already been reset by onCancel.
                    onCancel(false);
                    return false;
                }
                return true;
            }

            // stop() can throw, for example when almost no audio was captured, so release() runs
            // in finally. Setting recorder to null makes repeated calls do nothing.
            void releaseRecorder(){
                if (recorder != null){
                    try {
                        recorder.stop();
                    }catch (Exception e){

                    }finally {
                        recorder.release();
                        recorder = null;
                    }
                }
            }

            @Override
            public void onRelease(float x) {
                if (recordListener != null)
                    recordListener.onRecordStopped();

                releaseRecorder();
                // The duration must be read before setRecordingVisible(false), because that method
                // calls stop() again, resets the start time to 0 and would return a meaningless
                // value.
                long timeDuration =recordingTimer.stop();
                setRecordingVisible(false);
                // The cast assumes the view lives in an Activity context. The cast fails
                // otherwise.
                Activity activity = (Activity)getContext();
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // The recording needs more than 1600 ms. For example, a 1.2 s clip is deleted with
                // a toast, while a 2 s clip is broadcast as one type-2 MediaData holding its file
                // URI and duration.
                if (timeDuration > 1600 && recordingPath != null) {
                    Intent intent = new Intent("aroundme.NEWCHAT");
                    ArrayList<MediaData> ext = (ArrayList<MediaData>) new ArrayList();
                    MediaData data = new MediaData();
                    data.type = 2;
                    data.uri = Uri.fromFile(new File(recordingPath)).toString();
                    data.metaData = FeedAdapter.putJsonValue(data.metaData, FeedStore.contentDurationKey,timeDuration);
                    ext.add(data);
                    intent.putExtra("mediaarray",ext);
                    intent.putExtra("recorded",true);
                    getContext().sendBroadcast(intent);
                }else {
                    Toast.makeText(context, "Audio snippet is too short",Toast.LENGTH_SHORT).show();
                    if (recordingPath != null)
                        new File(recordingPath).delete();
                    //delete the file
                }
                // Clearing the path ends the "recording" state checked by updateSendButtons and
                // stopRecording.
                recordingPath = null;
            }

            @Override
            public void onMove(float x, float y) {

            }

            @Override
            public void onCancel(boolean force) {
                if (!force)
                    AppStorage.vibrate2(getContext(),50);
                if (recordListener != null)
                    recordListener.onRecordStopped();
                releaseRecorder();
                setRecordingVisible(false);
                Activity activity = (Activity)getContext();
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (recordingPath != null)
                    new File(recordingPath).delete();
                recordingPath = null;
            }
        });
        toggleView.setupTouchListener();
    }

    /**
     * Acts only while a recording is running. It deletes the partial file through onCancel, then
     * stops the toggle's recording state.
     */
    public void stopRecording(){
        if (recordingPath != null){
            toggleView.listener.onCancel(true);
            toggleView.stopRecording();
        }
    }

    void updateExpireTimer(){
        // A positive expire time gives a red tint and a short duration label. A null or
        // non-positive time gives the neutral tint and no text.
        if (userData.chat_expiretime != null && userData.chat_expiretime > 0){
            destroyTimer.setImageTint(R.color.red_500);
            destroyTimer.setText(MessageFormatter.formatShortDuration(userData.chat_expiretime));
            destroyTimer.setTextVisibility(VISIBLE);
        }else {
            destroyTimer.setImageTint(R.color.semiblack_drawable);
            destroyTimer.setTextVisibility(GONE);
        }
    }

    public ImageView getAtachmentView(){
        return attachmentsView;
    }

    public EmojiEditText getEditTextView(){
        return messageEditText;
    }

    public ImageButton getSendMsgButton(){
        return sendButton;
    }

    void updateScheduleTimer(){
        // Only a time still in the future counts as scheduled. A past time is shown the same as no
        // schedule.
        if (userData.chat_scheduletime != null && userData.chat_scheduletime > System.currentTimeMillis()){
            scheduledTimer.setImageTint(R.color.green_dark);
            scheduledTimer.setText(MessageFormatter.formatDurationFromNow(userData.chat_scheduletime));
            scheduledTimer.setTextVisibility(VISIBLE);
            scheduledTimer.setTime(null,userData.chat_scheduletime);
            scheduledTimer.setTimerListener(new LongStringListener() {
                @Override
                public void onAdd(Long milliseconds, String timeString) {

                }

                // When the timer reports removal, the whole update runs again. A schedule time
                // that has passed by then switches the UI to the unscheduled branch.
                @Override
                public void onRemove(Long milliseconds, String timeString) {
                    updateScheduleTimer();
                }
            });
            scheduleLayout.setVisibility(VISIBLE);
            scheduleLayout.bindSchedule(null,userData.chat_scheduletime);
            scheduleLayout.showSchedule();
        }else {
            scheduleLayout.setVisibility(GONE);
            scheduledTimer.setImageTint(R.color.semiblack_drawable);
            scheduledTimer.setTextVisibility(GONE);
        }
    }


    public void setEmojiLayout(WeakReference<EmojiLayout> activityEmoji,boolean showIcon){
        // activityEmoji must still refer to a live layout, because get() is dereferenced directly.
        activityEmoji.get().attachTo(new WeakReference(messageEditText), new WeakReference<>(emojiViewHolder),showIcon);
    }


    void showExtraSection(){
        ViewAnimations.fadeIn(extraSection);
        ViewAnimations.fadeOut(chatSection);
        ViewAnimations.popInWithFlag(scheduledTimer,50,false);
        ViewAnimations.popInWithFlag(destroyTimer,100,false);
    }

    public void showSendProgress(){
        toggleView.switchViewAnimated(sendProgress);
    }

    /**
     * Saves the expire time for this chat user, passing null in the schedule argument, and then
     * refreshes the timer badge.
     */
    public void updateExpireTime(int expireTime){
        UserDataManager.setChatDestruct(userData.user_id,expireTime,null);
        updateExpireTimer();
    }

    /**
     * Hiding also stops the recording timer. Each fade runs only when the visibility actually
     * changes, so repeated calls do not restart the animation.
     */
    void setRecordingVisible(boolean visible){
        if (visible){
            if (audioStatusLayout.getVisibility() != VISIBLE)
                ViewAnimations.fadeIn(audioStatusLayout);
        }else {
            recordingTimer.stop();
            if (audioStatusLayout.getVisibility() == VISIBLE){
                ViewAnimations.fadeOut(audioStatusLayout);
            }

        }
    }

    /**
     * When isGlobal is false, scheduleTime is not used. The refresh reads
     * userData.chat_scheduletime instead.
     */
    public void setScheduleTime(long scheduleTime,boolean isGlobal){
        if (isGlobal)
            UserDataManager.setChatDestruct(userData.user_id,null,scheduleTime);
        updateScheduleTimer();
    }

    /**
     * In chat mode, whitespace-only text shows the record button with a single line. Text with no
     * recording running shows the send button with up to 4 lines. During a recording nothing
     * changes. Every other mode always shows the send button.
     */
    void updateSendButtons(){
        if (windowMode == WindowMode.CHAT_WINDOW){
            if (messageEditText.getText().toString().trim().length() == 0){
                toggleView.switchViewAnimated(recordButton);
                recordButton.setTag(null);
                messageEditText.setMaxLines(1);
                return;
            }
            if (recordingPath == null){
                messageEditText.setMaxLines(4);
                // tag marks that text is present, so recording is not started
                recordButton.setTag(1);
                toggleView.switchViewAnimated(sendButton);
                return;
            }
            return;
        }

        toggleView.switchViewAnimated(sendButton);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupListeners();
    }

    /**
     * A Runnable that reposts itself on the main looper every 5 ms while the start time is
     * non-zero and finished is false. Each tick updates the label, the listener and the typing
     * heartbeat. With hasLimit set it counts down from limitMillis instead of up.
     */
    public static class RecordingTimer implements Runnable{
        String userId;
        String timeFormat;
        private TextView timeText = null;
        private ImageView animView= null;
        private final AtomicLong startTime = new AtomicLong(0L);
        Long limitMillis = null;
        LongStringListener listener;
        boolean finished = false;
        UserWholeData user;
        boolean hasLimit = false;
        public RecordingTimer(@Nullable TextView textView, ImageView imageView,UserWholeData user) {
            timeText = textView;
            animView = imageView;
            this.user = user;
        }

        /**
         * Setting the tag to null lets the blinking microphone loop in animateVisibility run again
         * after an earlier markStopped.
         */
        public void  start(){
            finished = false;
            startTime.set(System.currentTimeMillis());
            if (timeText != null)
                timeText.setText(DateUtils.formatElapsedTime(0L));
            animView.setTag(null);
            animateVisibility();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this,5);
        }

        long elapsedMillis(){
            return System.currentTimeMillis()-startTime.get();
        }

        /**
         * With a limit, this returns the remaining time. For example, a 60000 ms limit after 15000
         * ms returns 45000. hasLimit must only be true when limitMillis is set, or unboxing fails.
         */
        long getDisplayMillis(){
            long tempStartTime = startTime.get();
            if (hasLimit){
                return limitMillis - (System.currentTimeMillis()-tempStartTime);
            }
            return System.currentTimeMillis()-tempStartTime;
        }


        /**
         * Seconds are truncated, so 65400 ms becomes 65 s and shows as 01:05. A non-null
         * timeFormat must contain one %s for that text.
         */
        String formatTime(){
            String formattedTime = null;
            if (hasLimit){
                formattedTime = DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(limitMillis-elapsedMillis()));

            }else {
                formattedTime = DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(elapsedMillis()));
            }
            if (timeFormat != null)
                return String.format(timeFormat,formattedTime);
            else
                return formattedTime;
        }

        /**
         * Setting the start time to 0 makes the next pending run() exit without reposting. The
         * returned duration is only meaningful when start() came before.
         */
        public long stop(){
            long timeDuration = System.currentTimeMillis()- startTime.get();
            startTime.set(0);
            finished = true;
            markStopped();
            return timeDuration;
        }

        void setUser(UserWholeData user){
            this.user = user;
        }

        void setUserId(String userId){
            this.userId = userId;
        }

        /**
         * Alternates 500 ms fade-outs and fade-ins, each ending by calling this method again. The
         * loop ends once markStopped sets the tag.
         */
        void animateVisibility(){
            if (animView == null)
                return;
            if (animView.getTag() == null){
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animateVisibility();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                };
                if (animView.getVisibility() == VISIBLE){
                    ViewAnimations.fadeOutWithListener(animView,500,listener);
                }else {
                    ViewAnimations.fadeInWithListener(animView,500,listener);
                }
            }
        }

        void markStopped(){
            animView.setTag(1);
        }

        @Override
        public void run() {
            // A start time of 0 means stop() was called, so the tick does nothing and the loop
            // ends.
            long tempStartTime = startTime.get();
            if (tempStartTime > 0){
                long elapsed = System.currentTimeMillis()- tempStartTime;
                if (timeText != null){
                    timeText.setText(formatTime());
                }
                if (listener!= null)
                    listener.onAdd(getDisplayMillis(),formatTime());
                // A type-2 heartbeat goes out on every tick, using the user ID and type given by
                // setUserData.
                OnlineStatusTracker.Heartbeat.sendTyping(2,userId,user.type);
                if (limitMillis != null){
                    // Passing the limit reports onRemove once and sets finished, so no further
                    // tick is posted.
                    if (elapsed > limitMillis){
                        if (listener != null)
                            listener.onRemove(getDisplayMillis(),formatTime());
                        finished = true;
                    }
                }
                if (!finished){
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this,5);
                }

            }
        }
    }

    /**
     * Shows the send button, allows up to 4 lines and hides the extras and attachment buttons.
     * setActivityContext applies this whenever the mode changes.
     */
    public void resetInputView(){
        messageEditText.setMaxLines(4);
        toggleView.switchViewAnimated(sendButton);
        addExtrasView.setVisibility(GONE);
        attachmentsView.setVisibility(GONE);
    }

    public void setActivityContext(WindowMode mode){
        windowMode = mode;
        resetInputView();
    }

    public void setContextActivity(WeakReference<Activity> activityWeakReference){
        activityRef = activityWeakReference;
    }

    public void setRecordStartStopListener(RecordStateListener listener){
        recordListener = listener;
    }

    /**
     * Refreshes both timer badges from the new data. It requires recordingTimer, which
     * setupListeners creates during inflation.
     */
    public void setUserData(UserWholeData userData){
        this.userData = userData;
        updateExpireTimer();
        updateScheduleTimer();
        recordingTimer.setUserId(userData.user_id);
        recordingTimer.setUser(userData);
    }

    public interface RecordStateListener{
        void onRecordStarted();
        void onRecordStopped();
    }
}
