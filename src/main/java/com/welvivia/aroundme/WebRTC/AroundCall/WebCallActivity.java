/*
 * Runs the screen for a call that WebCall_Service carries out: it starts or resumes that call,
 * shows the service's state, and passes user actions back to the service as service intents. When
 * the service is idle, onCreate reads the call settings from the launch intent and loads the
 * remote user. It then waits for an ICE-server snapshot from IceServerLoader before sendCallIntent
 * starts the service. When a call already exists, the screen is rebuilt from WebCall_Service's
 * static fields. Service events arrive as local broadcasts on "LOCAL_CALL_BROADCAST" with an
 * "action" extra and are handled in onCallEvent. Shared state includes a static AudioManager, a
 * Timer that feeds a Handler to update the duration text, and a main-looper Handler that hides the
 * controls after a delay.
 */
package com.welvivia.aroundme.WebRTC.AroundCall;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.OtherClasses.DataTypes.CallData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.Services.MyFirebaseMessagingService;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.CustomMakers.FancyToggleButton;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.call.CallManager;
import com.welvivia.aroundme.data.PermissionHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.turn.IceServerLoader;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.NetworkUtils;
import com.welvivia.aroundme.util.ViewAnimations;

import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.SurfaceViewRenderer;

/**
 * The activity is itself the listener for every toggle button and for the quality spinner, so all
 * user input goes through onCheckedChanged and onItemSelected.
 */
public class WebCallActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    public static String webCallTag = "web_call";

    ImageView userInfoBgImage, userInfoImage;
    ScreenLockController screenLock;
    FancyToggleButton muteButton, cameraFlipButton, videoMuteButton, speakerButton, bluetoothButton, screenCaptureButton, settingsButton;
    View settingsSection, controlSection, answerCallButton, answerVideoCallButton, hangVideoCallButton;
    TextView statusText, statusText2, durationText, durationText2, userNumberText;
    UserNameTextView userNameView;
    AppCompatSpinner qualitySpinner;
    /**
     * remoteUserId comes from the launch intent or from WebCall_Service.remoteUserId. callId is
     * set only for incoming calls, in sendCallIntent.
     */
    String remoteUserId, callId;
    /**
     * isOffering is true on the caller's side. animating keeps the ringing shake loop running.
     * callEnded is set by hangCallAction so that a late ICE snapshot callback cannot still start
     * an outgoing call.
     */
    boolean isOffering, isVideoCall, animating = false, isIncognito, callEnded = false;
    RequestManager glideRequests;
    /**
     * Stopped inside its own callback after it delivers a snapshot, so it does not keep listening
     * once the call intent has been sent.
     */
    IceServerLoader snapshotListener;
    /**
     * Null until loadCallUser finds or fetches the user; putCallExtras and updateUserDisplay both
     * handle the null case.
     */
    UserWholeData userData;
    LocalBroadcastManager localBroadcastManager;


    /**
     * These hold the SurfaceViewRenderer views owned by CallManager; attachRenderer moves a
     * renderer into one of them and removeVideoView empties them.
     */
    FrameLayout remoteRenderContainer, localRenderContainer;

    /**
     * Both are created lazily on the first showControlsTemporarily call, which is why
     * cancelHideControls checks uiHandler for null.
     */
    Handler uiHandler;
    Runnable hideControlsRunnable;

    /**
     * Passed to startActivityForResult by startScreenCapture and matched again in
     * onActivityResult.
     */
    public static int screenCaptureRequestCode = 64565;


    /**
     * Item index 1 of R.array.call_options starts a video call and any other index starts an audio
     * call, so the array order must stay in step with this switch.
     */
    public static void showCallOptionsDialog(final Activity activity, final String userId) {
        final androidx.appcompat.app.AlertDialog.Builder callOptionsDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        callOptionsDialogBuilder.setItems(R.array.call_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 1:
                        placeOutgoingCall(activity, userId, true);
                        break;
                    default:
                        placeOutgoingCall(activity, userId, false);
                }
            }
        });
        androidx.appcompat.app.AlertDialog callOptionsDialog = callOptionsDialogBuilder.create();
        callOptionsDialog.show();
    }


    /**
     * Returns early when the target is the signed-in user or when PermissionHelper reports no
     * microphone permission. Otherwise it opens this activity with action "CALL_OUTGOING" and
     * isOffering true, which onCreate reads on its idle path.
     */
    public static void placeOutgoingCall(final Activity activity, final String userId, final boolean isVideoCall) {
        if (userId.equals(TabbedActivity.getFirebaseUser().getUid())) {
            Toast.makeText(activity, "Nice try! But you cannot call yourself!", Toast.LENGTH_LONG).show();
            return;
        }

        if (!PermissionHelper.checkMicrophonePermission(activity)) return;

        Intent callIntent = new Intent(activity, WebCallActivity.class);
        callIntent.setAction("CALL_OUTGOING");
        callIntent.putExtra("userid", userId);
        callIntent.putExtra("isOffering", true);
        callIntent.putExtra("isVideoCall", isVideoCall);
        activity.startActivity(callIntent);

    }


    /**
     * Opens the system screen-capture consent screen; the user's answer comes back through
     * onActivityResult.
     */
    private void startScreenCapture() {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), screenCaptureRequestCode);
    }


    /**
     * Runs on the Timer's own thread, so it only computes the elapsed time and posts a Message.
     * The TextViews are changed in TimeHandler, which was created during field initialisation and
     * is therefore bound to the main thread's Looper.
     */
    TimerTask durationTimerTask = new TimerTask() {
        @Override
        public void run() {
            // Example: if startTime was set 65,000 ms ago, elapsedTime becomes 65000, and
            // TimeHandler passes that value to MessageFormatter.formatElapsed.
            elapsedTime = System.currentTimeMillis() - startTime;
            Bundle bundle = new Bundle();
            bundle.putLong("timestamp", elapsedTime);
            Message msg = timeHandler.obtainMessage();
            msg.setData(bundle);
            timeHandler.sendMessage(msg);
        }
    };

    /**
     * -1 means the timer has not started; startCallTimer only replaces startTime with a positive
     * value.
     */
    private long startTime = -1, elapsedTime = -1;
    TimeHandler timeHandler = new TimeHandler();

    class TimeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            long timestamp = msg.getData().getLong("timestamp");

            // durationText stays hidden until the first tick, so it does not appear before the
            // timer is running. durationText2 is shown or hidden by setUserInfoVisible instead.
            if (durationText.getVisibility() != View.VISIBLE)
                durationText.setVisibility(View.VISIBLE);
            durationText.setText(MessageFormatter.formatElapsed(elapsedTime));
            durationText2.setText(MessageFormatter.formatElapsed(elapsedTime));
        }
    }

    /**
     * With userClick true, the speaker setting is applied right away and, if ctx is this activity,
     * both audio buttons are refreshed. With userClick false (automatic routing), nothing happens
     * while Bluetooth SCO is on, so a headset route is kept; otherwise the method calls itself
     * once with userClick true.
     */
    public static void applySpeakerphone(Context ctx, boolean enableSpeaker, boolean userClick) {

        AudioManager audioManager = getAudioManager(ctx);

        if (userClick) {
            audioManager.setSpeakerphoneOn(enableSpeaker);
            if (ctx instanceof WebCallActivity) {
                ((WebCallActivity) ctx).updateBluetoothButton();
                ((WebCallActivity) ctx).updateSpeakerButton();
            }
            return;
        }

        if (!audioManager.isBluetoothScoOn())
            applySpeakerphone(ctx, enableSpeaker, true);
    }


    /**
     * Returns the value from CallDataStore.insertCall, which sendCallIntent forwards as the
     * "callrow" extra. Incognito calls store nothing and return -1.
     */
    public static long createCallRecord(Context ctx, String userId, boolean isCaller, boolean isVideoCall, boolean isIncognitoCall) {
        CallData callData = CallDataStore.createCallData(userId, isCaller, isVideoCall, null);
        callData.userid = userId;
        if (!isIncognitoCall)
            return CallDataStore.insertCall(ctx, callData);
        return -1;
    }


    /**
     * Reverses setSecureWindow; onDestroy calls it.
     */
    private void clearSecureWindow() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }


    /**
     * A single static instance shared by every activity instance and the static helpers; it is
     * filled from whichever context calls getAudioManager first.
     */
    static AudioManager audioManager;

    public static AudioManager getAudioManager(Context ctx) {
        if (audioManager != null) return audioManager;
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        return audioManager;
    }


    /**
     * FLAG_SECURE keeps the call window out of screenshots and off non-secure displays. onCreate
     * sets it only after the network check has passed.
     */
    private void setSecureWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }


    /**
     * Returns false on devices with no Bluetooth adapter, when the adapter is off, or when no
     * headset-profile device is connected.
     */
    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }


    public static boolean isWiredHeadsetConnected(Context context) {
        return getAudioManager(context).isWiredHeadsetOn();
    }

    /**
     * statusText gets the long wording and statusText2 the short one used in the compact video
     * layout. CONNECTED and CONNECTION_RE_ESTABLISHED both show "connected", RINGING depends on
     * call direction, and any other state shows its enum name.
     */
    void updateCallStatus(WebCall_Service.CallState callState, boolean isOffering) {
        if (callState == WebCall_Service.CallState.CONNECTED || callState == WebCall_Service.CallState.CONNECTION_RE_ESTABLISHED) {
            statusText.setText(R.string.connected);
            statusText2.setText(R.string.connected);
            return;
        }

        if (callState == WebCall_Service.CallState.RINGING) {
            statusText.setText(isOffering ? R.string.outgoingcall_ringing : R.string.incoming_call);
            statusText2.setText(isOffering ? R.string.outgoingcall_ringing_short : R.string.incoming_call);
        } else if (callState == WebCall_Service.CallState.DIALING) {
            statusText.setText(R.string.outgoingcall_dialing);
            statusText2.setText(R.string.outgoingcall_dialing_short);
        } else if (callState == WebCall_Service.CallState.RE_CONNECTING) {
            statusText.setText(R.string.lost_connection_reconnecting);
            statusText2.setText(R.string.lost_connection_reconnecting_short);
        } else if (callState == WebCall_Service.CallState.RECEIVER_BUSY) {
            statusText.setText(R.string.lost_connection_busy);
            statusText2.setText(R.string.lost_connection_busy_short);
        } else {
            statusText.setText(callState.toString());
            statusText2.setText(callState.toString());
        }
    }


    /**
     * Routing example: a video call with no wired headset asks for the speakerphone, while an
     * audio call asks for it off. Either request is skipped by applySpeakerphone while SCO is on.
     * The video toggle starts in line with the call type, and controls that cannot work before the
     * connection are disabled; CALL_CONNECTED enables them later.
     */
    void initCallAction() {
        String action = getIntent().getAction();

        applySpeakerphone(this, isVideoCall && !isWiredHeadsetConnected(getApplicationContext()), false);
        videoMuteButton.setToggled(isVideoCall, false);

        if (action == "CALL_OUTGOING") {
            statusText.setText(R.string.outgoingcall_connecting);
            statusText2.setText(R.string.outgoingcall_connecting_short);

            if (!isVideoCall) {
                videoMuteButton.setEnabled(false);
                videoMuteButton.setVisibility(View.VISIBLE);
            }
            screenCaptureButton.setEnabled(false);
            screenCaptureButton.setVisibility(View.VISIBLE);

        } else if (action == "CALL_INCOMING") {
            videoMuteButton.setEnabled(false);
            videoMuteButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Fills the intent for WebCall_Service and, as a side effect, stores the call record. For the
     * caller, incognito comes from the remote user's call_incognito flag when that user is known
     * (else it stays as launched). That flag is copied into
     * isIncognito before createCallRecord reads it, so this order must stay. The callee keeps the
     * value from its launch intent.
     */
    Intent putCallExtras(Intent intent) {
        if (isOffering) {
            if (userData != null) {
                MyFirebaseMessagingService.prefetch(userData.device_token, 2);
                intent.putExtra("isIncognito", userData.call_incognito == 1);
                isIncognito = userData.call_incognito == 1;
            }
        } else {
            intent.putExtra("isIncognito", isIncognito);
        }

        intent.putExtra("userid", remoteUserId);
        intent.putExtra("isOffering", isOffering);
        intent.putExtra("isVideoCall", isVideoCall);
        intent.putExtra("callrow", createCallRecord(this, remoteUserId, isOffering, isVideoCall, isIncognito));
        return intent;
    }

    /**
     * The userData argument is ignored and the display reads the userData field, so callers set
     * that field first. A null call shows the "Unknown user" placeholder.
     */
    void onUserLoaded(UserWholeData userData) {
        updateUserDisplay(WebCall_Service.isScreencasting);
    }

    void setControlsVisible(boolean visible) {
        // The bar slides in only when it is not already shown, so repeated calls from
        // showControlsTemporarily do not restart the animation.
        if (visible && controlSection.getVisibility() != View.VISIBLE) {
            ViewAnimations.animateAndSetVisibility(controlSection, WebCallActivity.this, R.anim.slide_up_anim_from_out, 350, null, View.VISIBLE);
        } else {
            controlSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zero or negative start times are ignored, so the timer does not run while the service has no
     * start time. Otherwise the first tick runs at once and later ticks follow every 1000 ms.
     */
    void startCallTimer(long starttime) {
        if (starttime <= 0) return;
        startTime = starttime;
        durationTimer = new Timer();
        durationTimer.schedule(durationTimerTask, 0, 1000);
    }

    /**
     * Ends the ringing shake loop, because each shake's onAnimationEnd checks this flag before
     * starting again.
     */
    public void clearAnimating() {
        animating = false;
    }

    /**
     * The Timer's thread ends once it is cancelled; purge clears its task queue.
     */
    void stopCallTimer() {
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer.purge();
        }
    }

    Timer durationTimer;


    /**
     * In screencast mode the remote user's identity is hidden and a screen-share notice is shown
     * instead. In normal mode the avatar and styled name come from userData, and the blurred
     * background image is shown only when that data has loaded.
     */
    void updateUserDisplay(boolean isScreencast) {
        if (isScreencast) {
            findViewById(R.id.userScreenShareImage).setVisibility(View.VISIBLE);
            userNumberText.setText("Your screen is being presented");
            userNumberText.setVisibility(View.VISIBLE);
            userNameView.setVisibility(View.GONE);
            userInfoBgImage.setVisibility(View.GONE);
            userInfoImage.setVisibility(View.GONE);
        } else {
            userNumberText.setVisibility(View.GONE);
            findViewById(R.id.userScreenShareImage).setVisibility(View.GONE);
            userInfoImage.setVisibility(View.VISIBLE);
            userNameView.setVisibility(View.VISIBLE);

            if (userData != null) {
                UserDataManager.loadUserAvatar(glideRequests, userInfoImage, userData, false);
                userNameView.setNameWithStyle(userData.type, null, userData.user_name, true);
                userInfoBgImage.setVisibility(View.VISIBLE);
            } else {
                userNameView.setText("Unknown user");
            }
        }
    }


    /**
     * A View can have only one parent, and addView throws if the renderer is still attached
     * elsewhere. So the renderer is first removed from its old parent, the target is emptied, and
     * layout params matching the container type are applied.
     */
    void attachRenderer(SurfaceViewRenderer surfaceViewRenderer, ViewGroup renderContainer) {
        ViewGroup.LayoutParams remoteViewlayoutParams;
        if (renderContainer.getChildCount() > 0)
            renderContainer.removeAllViews();
        if (surfaceViewRenderer.getParent() != null)
            ((ViewGroup) surfaceViewRenderer.getParent()).removeView(surfaceViewRenderer);

        if (renderContainer instanceof FrameLayout)
            remoteViewlayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        else
            remoteViewlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        surfaceViewRenderer.setLayoutParams(remoteViewlayoutParams);

        renderContainer.addView(surfaceViewRenderer);
    }

    void updateVideoViews(boolean isLocalVideo) {
        // The local branch runs only once CallManager.localView is activated; the remote branch
        // only needs a non-null remoteView.
        if (isLocalVideo && CallManager.localView.isActivated()) {

            videoMuteButton.setEnabled(true);
            videoMuteButton.setVisibility(View.VISIBLE);

            localRenderContainer.setVisibility(View.VISIBLE);

            attachRenderer(CallManager.localView, localRenderContainer);

            // The camera flip button is enabled, and the video toggle set on, only while
            // WebCall_Service.isScreenRecording is true; otherwise flip stays visible but
            // disabled.
            if (WebCall_Service.isScreenRecording) {

                cameraFlipButton.setEnabled(true);
                cameraFlipButton.setVisibility(View.VISIBLE);
                videoMuteButton.setToggled(true, false);

            } else {

                cameraFlipButton.setEnabled(false);
                cameraFlipButton.setVisibility(View.VISIBLE);
            }

            settingsButton.setEnabled(true);
            settingsButton.setVisibility(View.VISIBLE);
        }

        if (!isLocalVideo && CallManager.remoteView != null) {

            remoteRenderContainer.setVisibility(View.VISIBLE);
            attachRenderer(CallManager.remoteView, remoteRenderContainer);
        }
    }


    /**
     * A cached user is shown at once and extraListener is called synchronously. Otherwise a
     * placeholder is shown while MainServiceThread.loadUser fetches the user, and onUserUpdated
     * then stores it, redraws and forwards it. With a null id, extraListener is never called, so
     * on onCreate's idle path no call intent is sent.
     */
    void loadCallUser(final String userid, final UserWholeListener extraListener) {
        if (userid == null) {
            onUserLoaded(null);
            return;
        }

        userData = UserDataManager.getUserById(this, userid);

        if (userData != null) {
            onUserLoaded(userData);
            if (extraListener != null) extraListener.onUserUpdated(userData);
        } else {
            onUserLoaded(null);
            MainServiceThread.loadUser(getApplicationContext(), userid, new UserWholeListener() {
                @Override
                public void onUserUpdated(UserWholeData user) {
                    userData = user;
                    WebCallActivity.this.onUserLoaded(user);
                    if (extraListener != null) extraListener.onUserUpdated(user);
                }

                @Override
                public void onUserLoaded(UserWholeData user) {
                    // Passes the anonymous listener itself as the first argument to
                    // UserUtils.updateUser.
                    UserUtils.updateUser(this, user);
                }
            });
        }
    }


    /**
     * true means remote video is showing: the controls appear, then hide 10 s later, and tapping
     * the video shows them again. The user-info sections slide away and the compact statusText2
     * and durationText2 take over. false pins the controls, drops any pending hide and the tap
     * handler, and slides the info sections back in with staggered 50, 150 and 350 ms animations.
     */
    void setUserInfoVisible(boolean showUserInfo) {

        View userInfoView = findViewById(R.id.userInfoSection);

        if (showUserInfo) {

            showControlsTemporarily();
            remoteRenderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showControlsTemporarily();
                }
            });

            // Both branches keep the screen on; onDestroy clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            ViewAnimations.animateAndSetVisibility(userInfoView.findViewById(R.id.userInfoImageContainer),
                    WebCallActivity.this, R.anim.slide_up_anim, 350, null, View.GONE);
            ViewAnimations.animateAndSetVisibility(userInfoView.findViewById(R.id.userInfoHeadingSection),
                    WebCallActivity.this, R.anim.slide_up_anim, 350, null, View.GONE);
            ViewAnimations.animateAndSetVisibility(userInfoView.findViewById(R.id.userInfoSubHeadingSection),
                    WebCallActivity.this, R.anim.slide_up_anim, 350, null, View.GONE);

            statusText2.setVisibility(View.VISIBLE);
            durationText2.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);

        } else {
            setControlsVisible(true);
            cancelHideControls();

            remoteRenderContainer.setOnClickListener(null);

            statusText2.setVisibility(View.GONE);
            durationText2.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Checks the image container only, on the assumption that the three sections are
            // always shown and hidden together as shown above.
            if (userInfoView.findViewById(R.id.userInfoImageContainer).getVisibility() != View.VISIBLE) {
                ViewAnimations.animateAndSetVisibility(userInfoView.findViewById(R.id.userInfoImageContainer),
                        WebCallActivity.this, R.anim.slide_down_anim_from_out, 50, null, View.VISIBLE);
                ViewAnimations.animateAndSetVisibility(userInfoView.findViewById(R.id.userInfoHeadingSection),
                        WebCallActivity.this, R.anim.slide_down_anim_from_out, 150, null, View.VISIBLE);
                ViewAnimations.animateAndSetVisibility(userInfoView.findViewById(R.id.userInfoSubHeadingSection),
                        WebCallActivity.this, R.anim.slide_down_anim_from_out, 350, null, View.VISIBLE);
            }

        }
    }

    /**
     * The runnable is removed and posted again on every call, so each call restarts the 10-second
     * countdown. Example: calls at 0 s and at 7 s hide the controls at 17 s rather than at 10 s.
     */
    void showControlsTemporarily() {

        setControlsVisible(true);

        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
            hideControlsRunnable = new Runnable() {
                @Override
                public void run() {
                    hideControls(true);
                }
            };
        }

        uiHandler.removeCallbacks(hideControlsRunnable);
        uiHandler.postDelayed(hideControlsRunnable, 10 * 1000);
    }

    /**
     * Only user clicks change audio routing. The mode is set to MODE_IN_COMMUNICATION before SCO
     * starts or stops. The speaker button is refreshed at once, but the Bluetooth button only
     * after 500 ms, because the SCO link changes state asynchronously and isBluetoothScoOn may not
     * have settled yet.
     */
    void setBluetoothSco(boolean enabled, boolean userClick) {

        AudioManager am = getAudioManager(this);
        if (userClick) {
            if (enabled) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
            } else {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
            updateSpeakerButton();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateBluetoothButton();
                }
            }, 500);
        }
    }


    /**
     * Answers with local video off, even on a video call, by sending CALL_VIDEO_MUTE false.
     * setUserInfoVisible(isVideoCall) then picks the layout. onCreate also calls this with a null
     * view to answer automatically.
     */
    public void answerCallAction(View view) {
        if (!PermissionHelper.checkMicrophonePermission(this)) return;

        setAnswerButtonsVisible(true);
        controlSection.setVisibility(View.VISIBLE);

        startService(WebCall_Service.buildServiceIntent(this, "ANSWER_CALL_INCOMING2"));

        sendToggleAction("CALL_VIDEO_MUTE", false);
        videoMuteButton.setToggled(false, false);
        setUserInfoVisible(isVideoCall);
    }

    /**
     * Needs both microphone and camera permission, and returns before answering if either check
     * fails; it then sends CALL_VIDEO_MUTE true so local video starts.
     */
    public void answerVideoCallAction(View view) {
        if (!PermissionHelper.checkMicrophonePermission(this)) return;
        if (!PermissionHelper.checkCameraPermission(this)) return;

        setAnswerButtonsVisible(true);
        controlSection.setVisibility(View.VISIBLE);

        startService(WebCall_Service.buildServiceIntent(this, "ANSWER_CALL_INCOMING2"));


        sendToggleAction("CALL_VIDEO_MUTE", true);
        videoMuteButton.setToggled(true, false);

        setUserInfoVisible(isVideoCall);
    }


    /**
     * The different start delays mean the hang button shakes first (700 ms), then video answer
     * (1100 ms), then audio answer (1500 ms).
     */
    public void startRingingShake() {

            shakeView(answerCallButton, 1500);
            shakeView(answerVideoCallButton, 1100);
            shakeView(hangVideoCallButton, 700);

    }

    /**
     * Each shake lasts 200 ms, using translationX keyframes that shrink from 35 to 0. When a shake
     * ends it restarts after 900 ms, but only while animating is true and the view is VISIBLE.
     * Either clearAnimating or hiding the buttons ends the loop.
     */
    public void shakeView(final View v, int delay) {

        animating = true;


        ObjectAnimator mAnimation = ObjectAnimator.ofFloat(v, "translationX", 0, 35, -30, 25, -25, 20, -15, 10, -5, 5, -3, 0);
        mAnimation.setDuration(200);
        mAnimation.setStartDelay(delay);
        mAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                if (animating && v.getVisibility() == View.VISIBLE) {
                    animation.setStartDelay(900);
                    animation.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        });
        mAnimation.start();
    }


    /**
     * Called from the ICE snapshot callback. For an outgoing call it does nothing once the user
     * has hung up. For an incoming call it forwards the launch intent's callid. Both paths pass
     * through putCallExtras before the service is started.
     */
    void sendCallIntent() {
        String action = getIntent().getAction();

        if (action == "CALL_OUTGOING") {
            if (callEnded) return;
            Intent intent = WebCall_Service.buildServiceIntent(this, "CALL_OUTGOING");
            putCallExtras(intent);
            startService(intent);
        } else if (action == "CALL_INCOMING") {

            callId = getIntent().getStringExtra("callid");
            Intent intent = WebCall_Service.buildServiceIntent(this, "CALL_INCOMING");
            intent.putExtra("callid", callId);
            putCallExtras(intent);
            startService(intent);

        }
    }

    /**
     * IDLE and CALL_ENDED both mean there is no call to resume, and onCreate chooses between
     * starting a new call and rebuilding the screen based on this.
     */
    boolean isCallIdle() {
        return WebCall_Service.callState == WebCall_Service.CallState.IDLE || WebCall_Service.callState == WebCall_Service.CallState.CALL_ENDED;
    }

    /**
     * overridePendingTransition is called right after finish so that the exit uses the slide-down
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_down_anim_from_out, R.anim.slide_down_anim);
    }

    void setImmersiveMode(boolean enable) {
        if (enable) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // toggles the sticky-immersive and hide-navigation flags on the current state
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                ^ (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }

    /**
     * callEnded is set before the terminate intent so that a pending ICE callback cannot send
     * CALL_OUTGOING after the hang-up.
     */
    public void hangCallAction(View view) {
        callEnded = true;
        startService(WebCall_Service.buildServiceIntent(this, "CALL_TERMINATE"));
        finish();
    }


    boolean isSpeakerphoneOn() {
        return getAudioManager(this).isSpeakerphoneOn();
    }


    /**
     * The argument means "answered": true hides all three answer/decline buttons and false shows
     * them. onCreate starts with them hidden, and only a callee's CALL_RINGING shows them.
     */
    void setAnswerButtonsVisible(boolean answered) {
        answerCallButton.setVisibility(answered ? View.GONE : View.VISIBLE);
        answerVideoCallButton.setVisibility(answered ? View.GONE : View.VISIBLE);
        hangVideoCallButton.setVisibility(answered ? View.GONE : View.VISIBLE);
    }


    /**
     * The animation runs only when the bar is not already GONE, so a second hide does not replay
     * the slide.
     */
    void hideControls(boolean animated) {
        if (animated && controlSection.getVisibility() != View.GONE) {
            ViewAnimations.animateAndSetVisibility(controlSection, WebCallActivity.this, R.anim.slide_down_anim, 350, null, View.GONE);
        } else {
            controlSection.setVisibility(View.GONE);
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * All buttons are synced from the audio and service state before any listener is attached, so
     * this first sync cannot send intents to the service. Settings and camera flip start disabled
     * until local video appears.
     */
    void initViews()
    {
        speakerButton = (FancyToggleButton) findViewById(R.id.speakerButton);
        bluetoothButton = (FancyToggleButton) findViewById(R.id.bluetoothButton);
        screenCaptureButton = (FancyToggleButton) findViewById(R.id.screenCaptureButton);
        muteButton = (FancyToggleButton) findViewById(R.id.muteButton);
        videoMuteButton = (FancyToggleButton) findViewById(R.id.video_mute_button);
        cameraFlipButton = (FancyToggleButton) findViewById(R.id.camera_flip_button);
        settingsSection = findViewById(R.id.settings_section);
        settingsSection.setVisibility(View.GONE);
        settingsButton = (FancyToggleButton) findViewById(R.id.settings_button);
        settingsButton.setEnabled(false);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setToggled(false, false);

        updateSpeakerButton();
        updateVideoMuteButton();
        updateScreenShareButton();
        updateBluetoothButton();
        updateMuteButton();


        muteButton.setOnCheckedChangeListener(this);
        videoMuteButton.setOnCheckedChangeListener(this);
        cameraFlipButton.setOnCheckedChangeListener(this);
        speakerButton.setOnCheckedChangeListener(this);
        bluetoothButton.setOnCheckedChangeListener(this);
        screenCaptureButton.setOnCheckedChangeListener(this);
        settingsButton.setOnCheckedChangeListener(this);

        cameraFlipButton.setEnabled(false);
        cameraFlipButton.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the screen-capture request is handled here. A denial untoggles the button without
        // notifying the service.
        if (requestCode != screenCaptureRequestCode)
            return;
        if (resultCode != RESULT_OK) {
            screenCaptureButton.setToggled(false, false);
            return;
        }

        // The consent result is stored in the static CallManager.screenCaptureIntent before the
        // service is asked to start screen sharing.
        CallManager.screenCaptureIntent = data;
        Intent screenCaptureIntent = WebCall_Service.buildServiceIntent(this, "ACTION_RECORD_SCREEN");
        screenCaptureIntent.putExtra("enableScreen", true);
        startService(screenCaptureIntent);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Handles every toggle by view id. Speaker is both applied locally and reported to the
        // service, while Bluetooth is handled only locally.
        switch (buttonView.getId()) {
            case R.id.muteButton:
                sendToggleAction("CALL_AUDIO_MIC_MUTE", isChecked);
                break;
            case R.id.speakerButton:
                applySpeakerphone(this, isChecked, true);
                sendToggleAction("CALL_SPEAKER_MODE", isChecked);
                break;
            case R.id.bluetoothButton:
                setBluetoothSco(isChecked, true);
                break;
            case R.id.video_mute_button:
                // Without camera permission, the toggle is switched back to its previous state and
                // nothing is sent to the service.
                if (!PermissionHelper.checkCameraPermission(this)) {
                    videoMuteButton.setToggled(!isChecked, false);
                    return;
                }
                sendToggleAction("CALL_VIDEO_MUTE", isChecked);
                break;
            case R.id.camera_flip_button:
                sendToggleAction("CALL_VIDEO_FLIP", isChecked);
                break;
            case R.id.screenCaptureButton:
                // Turning screen capture on goes through the consent flow first, and
                // onActivityResult sends the service intent. Turning it off tells the service
                // directly.
                if (isChecked)
                    startScreenCapture();
                else {
                    Intent screenCaptureIntent = WebCall_Service.buildServiceIntent(this, "ACTION_RECORD_SCREEN");
                    screenCaptureIntent.putExtra("enableScreen", false);
                    startService(screenCaptureIntent);
                }
                break;
            case R.id.settings_button:
                // The settings toggle only opens the dialog; it is untoggled again when the dialog
                // is dismissed.
                FeedDialogs.showDialogView(this, settingsSection, new FeedDialogs.DismissListener() {
                    @Override
                    public void onDismiss() {
                        settingsButton.setToggled(false, false);
                    }
                });
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The enter transition is set before super.onCreate so that it applies to this launch.
        overridePendingTransition(R.anim.slide_up_anim_from_out, R.anim.slide_up_anim);
        super.onCreate(savedInstanceState);
        glideRequests = Glide.with(this);

        setContentView(R.layout.activity_webcall);

        // From O_MR1 on, the activity APIs show the call over the lock screen, wake the screen and
        // ask to dismiss the keyguard; older releases use the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);

            Context context = getApplicationContext();
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        setImmersiveMode(true);



        // Acquired here and released in onDestroy using the same FULL_LOCK mode.
        screenLock = new ScreenLockController(this);
        screenLock.acquire(ScreenLockController.LockMode.FULL_LOCK);

        durationText = (TextView) findViewById(R.id.status_duration);
        durationText.setVisibility(View.GONE);

        durationText2 = (TextView) findViewById(R.id.status_duration2);
        durationText2.setVisibility(View.GONE);

        findViewById(R.id.fancyToggleContainer);


        qualitySpinner = (AppCompatSpinner) findViewById(R.id.qualityChooserSpinner);
        // The saved quality is selected before the listener is attached, without animation.
        qualitySpinner.setSelection(CallManager.getVideoQuality(this), false);
        qualitySpinner.setOnItemSelectedListener(this);

        userNameView = (UserNameTextView) findViewById(R.id.userInfoName);
        userInfoBgImage = (ImageView) findViewById(R.id.userInfoImage_bg);
        userNumberText = (TextView) findViewById(R.id.userInfoNumber);
        userInfoImage = (ImageView) findViewById(R.id.userInfoImage);


        answerCallButton = findViewById(R.id.hangCallActionButton);
        controlSection = findViewById(R.id.controlSection);
        answerCallButton = findViewById(R.id.answerCallActionButton);
        answerVideoCallButton = findViewById(R.id.answerVideoCallActionButton);

        hangVideoCallButton = findViewById(R.id.hangVideoCallActionButton);

        // Answer buttons start hidden; only a callee's CALL_RINGING shows them.
        setAnswerButtonsVisible(true);

        statusText = (TextView) findViewById(R.id.status_Text_View);
        statusText2 = (TextView) findViewById(R.id.status_Text_View2);
        statusText2.setVisibility(View.GONE);

        remoteRenderContainer = (FrameLayout) findViewById(R.id.remoteRenderContainer);
        localRenderContainer = (FrameLayout) findViewById(R.id.localRenderContainer);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the early-finish paths below, so the unregister in onDestroy always
        // has a registration to match.
        localBroadcastManager.registerReceiver(callEventReceiver, new IntentFilter("LOCAL_CALL_BROADCAST"));

        final WebCallActivity ctx = this;


        // With no network the screen closes before any call is set up or any record is stored.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(), R.string.no_network_connection, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setSecureWindow();

        initViews();


        // New call: SCO is turned on first when a headset is connected, so initCallAction's
        // automatic speaker routing leaves it alone. Call settings come from the launch intent.
        // Once the user has loaded, IceServerLoader is started, and its snapshot is stored in
        // CallManager.iceServerData before sendCallIntent reads it.
        if (isCallIdle()) {

            if (isBluetoothHeadsetConnected())
                setBluetoothSco(true, true);
            remoteUserId = getIntent().getStringExtra("userid");
            isOffering = getIntent().getBooleanExtra("isOffering", false);
            isVideoCall = getIntent().getBooleanExtra("isVideoCall", false);
            isIncognito = getIntent().getBooleanExtra("isIncognito", false);

            initCallAction();
            loadCallUser(remoteUserId, new UserWholeListener() {
                @Override
                public void onUserUpdated(UserWholeData user) {
                    snapshotListener = new IceServerLoader();
                    snapshotListener.startListening(new SnapshotCallback() {
                        @Override
                        public void onSnapshot(com.google.firebase.database.DataSnapshot dataSnapshot) {
                            CallManager.iceServerData = dataSnapshot;

                            sendCallIntent();
                            snapshotListener.stopListening();
                        }
                    });
                }

                @Override
                public void onUserLoaded(UserWholeData user) {
                    UserUtils.updateUser(this, user);
                }
            });

        } else {

            // An active call with no known remote user cannot be shown, so the screen closes.
            if (WebCall_Service.remoteUserId == null || WebCall_Service.remoteUser == null) {
                finish();
                return;
            }


            // While ringing, a launch with no action reuses the service's settings, and any other
            // launch reads them from its intent extras.
            if (WebCall_Service.callState == WebCall_Service.CallState.RINGING) {
                if (getIntent().getAction() == null) {
                    remoteUserId = WebCall_Service.remoteUserId;
                    isOffering = WebCall_Service.isOffering;
                    isVideoCall = WebCall_Service.isVideoCall;
                    isIncognito = WebCall_Service.isIncognito;
                } else {
                    remoteUserId = getIntent().getStringExtra("userid");
                    isOffering = getIntent().getBooleanExtra("isOffering", false);
                    isVideoCall = getIntent().getBooleanExtra("isVideoCall", false);
                    isIncognito = getIntent().getBooleanExtra("isIncognito", false);
                }

                // not offering
                if (!isOffering) {
                    String temp = getIntent().getStringExtra("temp");

                    initCallAction();
                    loadCallUser(remoteUserId, null);

                    Intent intent = new Intent();
                    intent.putExtra("action", "CALL_RINGING");
                    onCallEvent(ctx, intent);

                    if ("ANSWER_CALL_INCOMING2" .equals(getIntent().getAction())) {
                        answerCallAction(null);
                    }

                    return;
                }// offering
                else {
                    if (!isVideoCall) {
                        videoMuteButton.setEnabled(false);
                        videoMuteButton.setVisibility(View.VISIBLE);
                    }
                }
            }


            // For connected calls and for a caller who is still ringing, the service's values take
            // precedence over the intent.
            remoteUserId = WebCall_Service.remoteUserId;
            isOffering = WebCall_Service.isOffering;
            isVideoCall = WebCall_Service.isVideoCall;
            isIncognito = WebCall_Service.isIncognito;

            // The compact video layout is used only when a remote view exists and is enabled and
            // WebCall_Service.isLocalVideoActive is true; otherwise the full user info is shown.
            if (CallManager.remoteView == null || !CallManager.remoteView.isEnabled() || !WebCall_Service.isLocalVideoActive) {
                //if no video, allow controls showing

                setUserInfoVisible(false);
            } else {
                setUserInfoVisible(true);
            }


            // Rebuilds status, both video views, the timer, the user display and every button from
            // the service's current state.
            updateCallStatus(WebCall_Service.callState, isOffering);
            updateVideoViews(true);
            updateVideoViews(false);

            startCallTimer(WebCall_Service.callStartTime);
            loadCallUser(remoteUserId, null);

            updateSpeakerButton();
            updateBluetoothButton();
            updateVideoMuteButton();
            updateScreenShareButton();
            updateMuteButton();
        }

    }


    /**
     * Only tears down this screen: shake loop, window flags, receiver, timer, screen lock and
     * secure flag. The call in WebCall_Service is not ended here.
     */
    @Override
    protected void onDestroy() {
        clearAnimating();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Unregistering stops service broadcasts from reaching views that are being destroyed.
        localBroadcastManager.unregisterReceiver(callEventReceiver);
        stopCallTimer();

        screenLock.releaseLock(ScreenLockController.LockMode.FULL_LOCK);

        clearSecureWindow();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }



    void refreshOnResume() {
    }

    @Override
    protected void onPause() {
        // Sets the slide-down transition for leaving this screen.
        overridePendingTransition(R.anim.slide_down_anim_from_out, R.anim.slide_down_anim);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOnResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // A grant for request code 2 switches the video toggle on.
            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    videoMuteButton.setToggled(true, false);
                }

                return;

            case 9877:
                if (grantResults.length > 0) {

                    int grantResult = grantResults[0];
                }


            default:
                return;
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so onCallEvent can touch views directly.
     */
    BroadcastReceiver callEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCallEvent(context, intent);
        }
    };

    /**
     * The action string is used in a switch, so an intent with no "action" extra throws a
     * NullPointerException. Unknown actions are ignored. onCreate also calls this directly with a
     * built intent.
     */
    void onCallEvent(Context context, Intent intent) {
        String callEvent = intent.getStringExtra("action");

        switch (callEvent) {
            case "CALL_RINGING":


                updateCallStatus(WebCall_Service.CallState.RINGING, isOffering);
                // The callee gets the answer buttons and the shake with the controls hidden, while
                // the caller sees the controls while the other side rings.
                if (!isOffering) {
                    setAnswerButtonsVisible(false);

                    controlSection.setVisibility(View.GONE);
                    startRingingShake();
                } else {
                    controlSection.setVisibility(View.VISIBLE);
                }
                break;

            case "CALL_DIALING":
                // setCallStatus fixes isOffering to true, which only affects RINGING, and it is
                // not given that state here.
                setCallStatus(WebCall_Service.CallState.DIALING);
                break;

            case "CALL_RECONNECTING":
                setCallStatus(WebCall_Service.CallState.RE_CONNECTING);
                break;

            case "CALL_RE_ESTABLISHED":
                setCallStatus(WebCall_Service.CallState.CONNECTION_RE_ESTABLISHED);
                break;

            case "CALL_RECEIVER_BUSY":
                setCallStatus(WebCall_Service.CallState.RECEIVER_BUSY);
                break;

            case "CALL_CONNECTED":

                // Starts the duration timer from the service's start time and replaces the answer
                // buttons with the full control bar.
                startCallTimer(WebCall_Service.callStartTime);
                setAnswerButtonsVisible(true);

                setCallStatus(WebCall_Service.CallState.CONNECTED);


                videoMuteButton.setEnabled(true);
                videoMuteButton.setVisibility(View.VISIBLE);


                // The screen capture button is enabled only on API levels above 21 and stays
                // visible but disabled on older releases.
                if (Build.VERSION.SDK_INT > 21) {
                    screenCaptureButton.setEnabled(true);
                    screenCaptureButton.setVisibility(View.VISIBLE);
                } else {
                    screenCaptureButton.setEnabled(false);
                    screenCaptureButton.setVisibility(View.VISIBLE);
                }

                controlSection.setVisibility(View.VISIBLE);
                break;

            case "BLUETOOTH_STATUS_CHANGE":
                updateBluetoothButton();
                updateSpeakerButton();
                break;

            case "LOUDSPEAKER_STATUS_CHANGE":
                updateSpeakerButton();
                updateBluetoothButton();
                break;

            case "REMOTE_VIDEO_STATUS_CHANGE":
                // When remote video is on, the compact layout is used and the remote renderer is
                // attached; when it is off, the renderer is removed and the user info returns.
                boolean remoteVideoEnabled = intent.getBooleanExtra("videoActive", false);
                setUserInfoVisible(remoteVideoEnabled);

                if (remoteVideoEnabled) updateVideoViews(false);
                else removeVideoView(false);
                break;

            case "CALL_VIDEO_INIT":
                // A missing extra counts as local video. Local video also triggers automatic
                // speaker routing unless a wired headset is connected.
                Boolean isLocal = intent.getBooleanExtra("isLocal", true);
                updateVideoViews(isLocal);
                updateUserDisplay(WebCall_Service.isScreencasting);

                if (isLocal)
                    applySpeakerphone(this, (isLocal && !isWiredHeadsetConnected(getApplicationContext())), false);
                break;

            case "CALL_VIDEO_REMOVE":
                // Settings stay disabled until video starts again, and the user display leaves
                // screencast mode.
                removeVideoView(intent.getBooleanExtra("isLocal", true));
                settingsButton.setEnabled(false);
                settingsButton.setVisibility(View.VISIBLE);
                updateUserDisplay(false);
                break;

            case "ACTION_CALL_SCREENCAST_REMOVE":
                screenCaptureButton.setToggled(false, false);
                settingsButton.setEnabled(false);
                settingsButton.setVisibility(View.VISIBLE);
                updateUserDisplay(false);
                break;

            case "CAMERA_FLIP_ERROR":
                // After a camera flip error the video toggle is disabled until a later
                // CALL_CONNECTED or local video init enables it again.
                videoMuteButton.setEnabled(false);
                videoMuteButton.setVisibility(View.VISIBLE);
                Toast.makeText(context, "ACTION_CAMERA_FLIP_ERROR", Toast.LENGTH_SHORT).show();
                break;

            case "ANSWER_CALL_INCOMING2":
                // The call was answered elsewhere, so the answer buttons are hidden and the shake
                // loop ends.
                setAnswerButtonsVisible(true);
                clearAnimating();
                controlSection.setVisibility(View.VISIBLE);
                break;

            case "CALL_TERMINATE":
                finish();
                break;
        }

    }

    /**
     * Removing the views detaches the renderer, so attachRenderer can add it again later. Losing
     * local video also resets the flip and video toggles.
     */
    void removeVideoView(boolean isLocal) {

        if (isLocal) {
            cameraFlipButton.setEnabled(false);
            cameraFlipButton.setVisibility(View.VISIBLE);
            localRenderContainer.setVisibility(View.GONE);
            localRenderContainer.removeAllViews();
            videoMuteButton.setToggled(false, false);
        } else {
            remoteRenderContainer.setVisibility(View.GONE);
            remoteRenderContainer.removeAllViews();
        }

    }

    /**
     * Every toggle sends its state in the "toggleStatus" extra, under the action name the service
     * dispatches on.
     */
    void sendToggleAction(String action, boolean toggleValue) {
        Intent intent = WebCall_Service.buildServiceIntent(this, action);
        intent.putExtra("toggleStatus", toggleValue);
        startService(intent);
    }

    /**
     * Without a connected headset the button stays visible but disabled. When SCO is on, the
     * button is toggled and startBluetoothSco is called again. The static audioManager field is
     * non-null here because getAudioManager ran in the condition just before.
     */
    void updateBluetoothButton() {
        if (isBluetoothHeadsetConnected()) {
            if (getAudioManager(this).isBluetoothScoOn()) {
                bluetoothButton.setToggled(true, false);
                audioManager.startBluetoothSco();
            } else bluetoothButton.setToggled(false, false);

            bluetoothButton.setEnabled(true);
            bluetoothButton.setVisibility(View.VISIBLE);
        } else {
            bluetoothButton.setEnabled(false);
            bluetoothButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These sync methods only mirror the service or audio state onto their buttons; none of them
     * sends anything back.
     */
    void updateMuteButton() {
        if (WebCall_Service.isMicMuted) muteButton.setToggled(true, false);
        else muteButton.setToggled(false, false);
    }

    void updateScreenShareButton() {
        if (WebCall_Service.isScreencasting) screenCaptureButton.setToggled(true, false);
        else screenCaptureButton.setToggled(false, false);
    }

    void updateSpeakerButton() {
        if (isSpeakerphoneOn()) speakerButton.setToggled(true, false);
        else speakerButton.setToggled(false, false);
    }

    /**
     * The video toggle follows WebCall_Service.isScreenRecording, the same flag updateVideoViews
     * checks before enabling camera flip.
     */
    void updateVideoMuteButton() {
        if (WebCall_Service.isScreenRecording) videoMuteButton.setToggled(true, false);
        else videoMuteButton.setToggled(false, false);
    }


    /**
     * Passed to IceServerLoader.startListening; onCreate's implementation starts the call from
     * inside onSnapshot.
     */
    public interface SnapshotCallback {
        void onSnapshot(com.google.firebase.database.DataSnapshot dataSnapshot);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // The spinner position is sent as is, so the order of the spinner's entries is what the
        // service receives as the quality value.
        Intent intent = WebCall_Service.buildServiceIntent(this, "ACTION_CALL_VIDEO_QUALITY_CHANGE");
        intent.putExtra("quality", position);
        startService(intent);
    }


    /**
     * uiHandler is null until the first showControlsTemporarily call, and then there is nothing to
     * cancel.
     */
    void cancelHideControls() {
        if (uiHandler != null) {
            uiHandler.removeCallbacks(hideControlsRunnable);
        }
    }

    /**
     * Used for every broadcast state except RINGING, so the fixed isOffering value has no effect
     * on the text shown.
     */
    void setCallStatus(WebCall_Service.CallState callState) {
        updateCallStatus(callState, true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null)
            bundle.getString("temp");
    }
}
