/*
 * Shows a full-width popup at the bottom of the window with a rail of recent photos and videos, a
 * set of attachment-type buttons and a close/send toggle. showAt reloads the rail's data, places
 * the popup, waits for the first layout pass to play an enter animation, and staggers a scale-in
 * of each button. Every dismissal goes through the overridden dismiss, which plays the matching
 * exit animation and calls PopupWindow.dismiss only when it ends. Button taps report a fixed
 * integer to AttachmentSelectedListener, tapping a rail item opens UploadActivity, and the send
 * button broadcasts the rail's media list.
 */
package com.welvivia.aroundme.Views;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.UploadActivity;
import com.welvivia.aroundme.util.ViewAnimations;

import java.util.ArrayList;

public class AttachmentMenuPopup extends PopupWindow {
	private final androidx.loader.app.LoaderManager loaderManager;
	private final RecentPhotoViewRail recentPhotoRail;
	private final ImageView galleryButton, audioButton, documentButton, contactButton, cameraButton, locationButton, giphyButton, closeButton;
	private final AroundToggleViewFrameLayout sendToggle;
	private final ImageView sendButton;
	private final TextView sendText;
	/**
	 * May be null; the click listener checks it before reporting a button.
	 */
	private AttachmentSelectedListener listener;
	/**
	 * Set by showAt and read by dismiss to centre the exit reveal; null before the first showAt,
	 * in which case getCenterOffset falls back to the content's top-left corner.
	 */
	private View anchorView;
	Context context;
	/**
	 * True while the send button rather than the close button is showing; setSendMode compares
	 * against it so the toggle animation plays only on a real change.
	 */
	boolean sendMode;
	public AttachmentMenuPopup(final Context ctx, final androidx.loader.app.LoaderManager loaderManager, AttachmentSelectedListener listener) {
		super(ctx);
		this.context = ctx;

		final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root the inflated LinearLayout itself is returned, and it becomes the
		// popup's content view below.
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.attachment_type_selector, null, true);
		this.listener = listener;
		this.loaderManager = loaderManager;
		recentPhotoRail = (RecentPhotoViewRail) layout.findViewById(R.id.recent_photos);
		galleryButton = (ImageView) layout.findViewById(R.id.gallery_button);
		audioButton = (ImageView) layout.findViewById(R.id.audio_button);
		documentButton = (ImageView) layout.findViewById(R.id.document_button);
		contactButton = (ImageView) layout.findViewById(R.id.contact_button);
		cameraButton = (ImageView) layout.findViewById(R.id.camera_button);
		locationButton = (ImageView) layout.findViewById(R.id.location_button);
		giphyButton = (ImageView) layout.findViewById(R.id.giphy_button);
		closeButton = (ImageView) layout.findViewById(R.id.close_button);
		sendToggle = (AroundToggleViewFrameLayout) layout.findViewById(R.id.cancelSendToggle);
		sendButton = (ImageView) layout.findViewById(R.id.send_button);
		sendText = (TextView) layout.findViewById(R.id.textSendText);

		// Set Click Listeners for all buttons
		galleryButton.setOnClickListener(new AttachmentClickListener(1));
		audioButton.setOnClickListener(new AttachmentClickListener(3));
		documentButton.setOnClickListener(new AttachmentClickListener(2));
		contactButton.setOnClickListener(new AttachmentClickListener(4));
		// Without a camera the button gets no click listener, so taps do nothing, and its icon is
		// tinted grey instead.
		if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			cameraButton.setOnClickListener(new AttachmentClickListener(5));
		} else {
			cameraButton.getDrawable().setColorFilter(ContextCompat.getColor(ctx, R.color.grey_50), PorterDuff.Mode.SRC_IN);
		}
		locationButton.setOnClickListener(new AttachmentClickListener(6));
		giphyButton.setOnClickListener(new AttachmentClickListener(7));

		closeButton.setOnClickListener(new DismissClickListener());
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				broadcastNewChat();
			}
		});

		recentPhotoRail.setListener(new RailListener());
		// The rail reports send state through this string listener: a changed string switches back
		// to the close button, a selected one shows send; the string itself is ignored.
		recentPhotoRail.setSendButtonListener(new ExtendedStringListener() {
			@Override
			public void onStringChanged(String s) {
				setSendMode(false);
			}

			@Override
			public void onStringSelected(String s) {
				setSendMode(true);
			}
		});

		// INVISIBLE rather than GONE, so the hidden location entry keeps its space in the layout.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			layout.findViewById(R.id.location_linear_layout).setVisibility(View.INVISIBLE);
		}

		setContentView(layout);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background is needed by older PopupWindow versions before outside touches or
		// back close a focusable popup.
		setBackgroundDrawable(new BitmapDrawable());
		// Style 0 turns off window animations, leaving only the custom enter and exit animations
		// in this class.
		setAnimationStyle(0);
		setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
		setFocusable(true);
		setTouchable(true);
	}

	/**
	 * Grows the view from zero to full size, pivoting at its horizontal centre and top edge, with
	 * a slight overshoot over 300 ms after a delay of the given milliseconds.
	 */
	private void scaleInView(View view, int delay) {
		final AnimationSet scale = new AnimationSet(true);
		scale.addAnimation(new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.0f));
		scale.setInterpolator(new OvershootInterpolator(1.f));
		scale.setDuration(300);
		scale.setStartOffset(delay);
		view.startAnimation(scale);
	}

	/**
	 * Expands a circle centred on the anchor's centre, measured in content coordinates, to a
	 * radius equal to the content's larger side; used only on Lollipop and later, where
	 * createCircularReveal exists.
	 */
	private void revealFromAnchor(View anchor, View content) {
		final Pair<Integer, Integer> offset = getCenterOffset(anchor, content);
		final Animator reveal = ViewAnimationUtils.createCircularReveal(content, offset.first, offset.second, 0f, Math.max(content.getWidth(), content.getHeight()));
		reveal.setDuration(300);
		reveal.start();
	}

	private void slideInContent(View content) {
		// Starts one content-height below the final position and moves up to zero offset.
		final Animation slide = new TranslateAnimation(0, 0, content.getHeight(), 0);
		slide.setDuration(300);
		getContentView().startAnimation(slide);
	}

	/**
	 * Shrinks the circle back onto the anchor centre and closes the window only when the animation
	 * ends.
	 */
	private void revealDismiss(View anchor, View content) {
		Pair<Integer, Integer> offset = getCenterOffset(anchor, content);
		final Animator reveal = ViewAnimationUtils.createCircularReveal(getContentView(), offset.first, offset.second,
				Math.max(getContentView().getWidth(), getContentView().getHeight()), 0);
		reveal.setDuration(300);
		reveal.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// super.dismiss is needed here because this class's dismiss would only start
				// another exit animation.
				AttachmentMenuPopup.super.dismiss();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		reveal.start();
	}

	private void slideOutDismiss(View content) {
		// Moves the content down by its top plus its height, so it ends fully below its original
		// bottom edge before the window closes.
		final Animation slide = new TranslateAnimation(0, 0, 0, content.getTop() + content.getHeight());
		slide.setDuration(300);
		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				AttachmentMenuPopup.super.dismiss();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		getContentView().startAnimation(slide);
	}

	/**
	 * Converts the anchor's centre into the content's coordinates via both screen positions.
	 * Example: an anchor at (900, 1700) sized 100x100 has centre (950, 1750); content at (0, 1200)
	 * gives (950, 550).
	 */
	private Pair<Integer, Integer> getCenterOffset(View anchor, View content) {
		if (anchor == null) return new Pair<>(0, 0);

		final int[] anchorPos = new int[2];
		anchor.getLocationOnScreen(anchorPos);
		anchorPos[0] += anchor.getWidth() / 2;
		anchorPos[1] += anchor.getHeight() / 2;

		final int[] contentPos = new int[2];
		content.getLocationOnScreen(contentPos);
		final int x = anchorPos[0] - contentPos[0];
		final int y = anchorPos[1] - contentPos[1];
		return new Pair<>(x, y);
	}

	/***** LISTENER CLASSES ******/

	private class AttachmentClickListener implements View.OnClickListener {
		private final int buttonId;

		private AttachmentClickListener(int id) {
			buttonId = id;
		}

		@Override
		public void onClick(View v) {
			// The exit animation starts first and the listener runs right after, while the popup
			// is still animating out.
			dismiss();
			if (listener != null) {
				listener.onClick(buttonId);
			}
		}
	}

	private class DismissClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	}

	/**
	 * Sends the rail's media list under the action aroundme.NEWCHAT; setPackage limits delivery to
	 * this app's own receivers.
	 */
	private void broadcastNewChat() {
		dismiss();
		final Intent intent = new Intent("aroundme.NEWCHAT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("mediaarray", recentPhotoRail.getMediaArrayList());
		context.sendBroadcast(intent);
	}

	@Override
	public void dismiss() {
		// Circular reveal needs Lollipop; older versions slide the content out instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			revealDismiss(anchorView, getContentView());
		} else {
			slideOutDismiss(getContentView());
		}
	}

	public void showAt(Activity act, final View anchor) {
		// Forcing true makes setSendMode(false) see a change, so any send state left from the last
		// showing is animated back to the close button.
		sendMode = true;
		setSendMode(false);
		this.recentPhotoRail.setVisibility(View.VISIBLE);
		// Loader id 1 with the rail as callbacks; restarting discards earlier results and queries
		// the media again on each showing.
		loaderManager.restartLoader(1, null, recentPhotoRail);
		anchorView = anchor;
		showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		// The enter animations need the content's measured size and screen position, which exist
		// only after layout, so they wait for the first global layout; the listener removes itself
		// so they run once.
		getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getContentView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					revealFromAnchor(anchor, getContentView());
				} else {
					slideInContent(getContentView());
				}
			}
		});
		// Delays fall from 300 ms to 75 ms in pairs, so contact and close appear first and gallery
		// and camera last.
		scaleInView(galleryButton, 300);
		scaleInView(cameraButton, 300);
		scaleInView(audioButton, 150);
		scaleInView(locationButton, 150);
		scaleInView(documentButton, 100);
		scaleInView(giphyButton, 100);
		scaleInView(contactButton, 75);
		scaleInView(closeButton, 75);
	}

	/**
	 * Animates only when the mode changes; sendMode is stored either way.
	 */
	public void setSendMode(boolean mode) {
		if (sendMode != mode) {
			if (mode) {
				sendToggle.switchViewAnimated(sendToggle.findViewById(R.id.send_button));
				ViewAnimations.fadeIn(sendText);
			} else {
				sendToggle.switchViewAnimated(sendToggle.findViewById(R.id.close_button));
				ViewAnimations.fadeOut(sendText);
			}
		}

		sendMode = mode;
	}

	/**
	 * Selection changes are ignored; clicking an item closes the popup and opens the upload screen
	 * with that item and the whole list.
	 */
	private class RailListener implements RecentPhotoViewRail.PhotoSelectionListener {

		@Override
		public void onSelectionChanged(ArrayList<MediaData> list) {

		}

		@Override
		public void onItemClicked(MediaData item, ArrayList<MediaData> list) {
			dismiss();
			openUpload(item, list);
		}
	}

	/**
	 * Starts UploadActivity with the item's uri, the full list, forChat 0 and ChatWindow's current
	 * user id; FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context.
	 */
	void openUpload(MediaData data, ArrayList<MediaData> dataArray) {
		Intent intent = new Intent(context, UploadActivity.class);
		intent.putExtra("uri", data.uri);
		intent.putExtra("mediaarray", dataArray);
		intent.putExtra("forChat", 0);
		intent.putExtra("userid", ChatWindow.currentUserId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Receives the tapped button's fixed integer after the popup's exit animation has started.
	 */
	public interface AttachmentSelectedListener {
		void onClick(int buttonId);
	}
}
