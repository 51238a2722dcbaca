/*
 * Binds rows of NotificationData to one of two layouts chosen by type, fills in text, avatar,
 * media and action buttons per type, and routes taps to a profile, a feed or a comment thread.
 * Each bind looks the sender up locally; if absent it shows a spinner, follows the user and
 * rebinds the same row when the data arrives. Action buttons hand off to the small listener and
 * callback classes, which report back through the adapter's optional ActionListener or, for wave
 * back, update the row in place. Unseen rows are marked seen in the notification_data table as a
 * side effect of binding.
 */
package com.welvivia.aroundme.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.welvivia.aroundme.Comments.CommentsWindow_Activity;
import com.welvivia.aroundme.FeedFullScreen;
import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.Medias.AroundCircularImageView;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.MessageFormatter;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

/**
 * This Class represents notification in the notification window. It Displays
 * them in Simple Textviews
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>
		implements View.OnCreateContextMenuListener {
	/**
	 * Used for inflating strings and colours, starting activities and opening the database; the
	 * helper listeners reach it through this package-private field.
	 */
	Context context;
	/**
	 * Stored as passed in, not copied, so the adapter and its owner share one list; positions
	 * captured by listeners index into it.
	 */
	ArrayList<NotificationData> notifications;
	boolean compactMode;
	RequestManager glide;
	/**
	 * Optional; every callback checks it for null before reporting a position.
	 */
	ActionListener listener;


	public NotificationAdapter(Context context, ArrayList<NotificationData> notifications, boolean easyMode) {
		super();
		this.context = context;
		this.notifications = notifications;
		this.compactMode = easyMode;
		// One Glide RequestManager is made here and reused for every avatar load in
		// onBindViewHolder.
		glide = Glide.with(context);
	}

	/**
	 * Sets seen_status to 3 for the row with the given SQLite rowid and returns the number of rows
	 * changed, which is 0 when no such row exists.
	 */
	public static int markAsSeen(Context context, long rowId) {
		SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("seen_status", 3);
		return db.update("notification_data", values, "rowid =? ",
				new String[]{rowId + ""});
	}

	/**
	 * Writes status 1 for the notification's rowid; callers update the in-memory status
	 * themselves, as WaveBackCallback does.
	 */
	public static void markStatusAccepted(NotificationData notificationData) {
		SQLiteDatabase db = TabbedActivity.dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", 1);
		db.update("notification_data", values, "rowid =? ",
				new String[]{notificationData.rowId + ""});
	}

	@Override
	public int getItemCount() {
		return notifications.size();
	}

	/**
	 * Types below 10 use single_notification and all others use single_request_notification; for
	 * example type 5 gives 0, while 11, 900 and 3001 give 1.
	 */
	@Override
	public int getItemViewType(int position) {
		if (notifications.get(position).type < 10)
			return 0;
		else
			return 1;
	}

	@Override
	public void onBindViewHolder(final NotificationViewHolder holder, final int position) {
		final NotificationData data = notifications.get(position);
		if (!compactMode)
			setSwipeMode(holder.wholeView, 0);
		else
			setSwipeMode(holder.wholeView, 1);

		// A recycled view may arrive hidden, mid animation or shifted sideways, so visibility,
		// animation and translation are reset before anything else.
		holder.root.findViewById(R.id.wholeView).setVisibility(View.VISIBLE);
		holder.root.findViewById(R.id.wholeView).clearAnimation();
		holder.root.findViewById(R.id.wholeView).setTranslationX(0);
		holder.mediaImage.setVisibility(View.GONE);
		// A seen_status of 2 gets the unseen colour on this bind; the check at the end of the
		// method then marks it 3, so the next bind shows white.
		if (notifications.get(position).seen_status == 2) {
			holder.root.findViewById(R.id.notification_foreground).setBackgroundColor(
					ContextCompat.getColor(context, R.color.notification_unseeen));
		} else {
			holder.root.findViewById(R.id.wholeView)
					.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
			holder.root.findViewById(R.id.notification_foreground)
					.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
		}
		((TextView) holder.root.findViewById(R.id.notificationDate))
				.setText(MessageFormatter.formatChatTime(context, notifications.get(position).timestamp, true));

		// The position's own user id is looked up locally; a null result means the sender is not
		// cached yet and the row is drawn with what the notification alone holds.
		final UserWholeData user = UserDataManager.getUserById(context, notifications.get(position).userid);

		if (user == null) {
			holder.progressBar.setVisibility(View.VISIBLE);
			// Rebinding is guarded so a late answer only redraws if this holder still shows the
			// same position and the very same NotificationData object; otherwise a recycled holder
			// would be overwritten with stale content.
			UserDataManager.followUser(context, notifications.get(position).userid, null, null, new UserWholeListener() {

				@Override
				public void onUserLoaded(UserWholeData user) {
					UserUtils.updateUser(this, user);
				}

				@Override
				public void onUserUpdated(UserWholeData user) {
					if (holder.getAdapterPosition() == position && position < notifications.size()
							&& notifications.get(position) == data)
						onBindViewHolder(holder, position);
				}
			});
		} else {
			// user recieved from localdatabase
			holder.progressBar.setVisibility(View.GONE);
		}

		// Called even when user is null, so the avatar is refreshed by the rebind that follows
		// loading.
		UserDataManager.loadUserAvatar(glide, holder.userImage, user, false);

		// user related notifications open the sender's profile, feed related ones open the feed
		if (user != null) {
			// Taps need a known sender; types 1, 3, 4, 5, 11 and 12 open the sender's profile,
			// types 2 and 900 open data.link full screen, and any other type gets no tap here,
			// though 3001 and 3002 may set one in the switch below.
			if (notifications.get(position).type == 1
					|| notifications.get(position).type == 3
					|| notifications.get(position).type == 4
					|| notifications.get(position).type == 5
					|| notifications.get(position).type == 11
					|| notifications.get(position).type == 12)
				holder.root.findViewById(R.id.notification_foreground).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(context, Profile_Activity.class);
						intent.putExtra("userid", data.userid);
						context.startActivity(intent);
					}
				});
			else if (notifications.get(position).type == 2
					|| notifications.get(position).type == 900)
				holder.root.findViewById(R.id.notification_foreground).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FeedFullScreen.start(context, TabbedActivity.getFirebaseUser().getUid(), data.link);
					}
				});
			else
				holder.root.findViewById(R.id.notification_foreground)
						.setOnClickListener(null);
		} else
			holder.root.findViewById(R.id.notification_foreground).setOnClickListener(null);

		// Types not listed here fall through with the text and buttons left as the recycled view
		// had them.
		switch (notifications.get(position).type) {
			case 0:
				holder.text.setText(notifications.get(position).text);
				holder.actionButton.setVisibility(View.GONE);
				break;
			case 2: {
				String usernameDisplay = UserNameTextView.getSpannedName(context, user).toString();
				holder.text.setText(MessageFormatter.boldSpan(context.getString(R.string.shared_your_feed, usernameDisplay), 0, usernameDisplay.length()));
				holder.mediaImage.setImageURI(Uri.parse(notifications.get(position).image));
				holder.mediaImage.setVisibility(View.VISIBLE);
				holder.actionButton.setVisibility(View.GONE);
				break;
			}
			case 1: {
				String usernameDisplay = UserNameTextView.getSpannedName(context, user).toString();
				holder.text
						.setText(MessageFormatter.boldSpan(context.getString(R.string.waved_you, usernameDisplay), 0, usernameDisplay.length()));
				// Status 0 offers the wave back button; after a successful wave WaveBackCallback
				// sets status 1 and rebinds, landing in the else branch with the waved label.
				if (notifications.get(position).status == 0) {
					holder.actionButton.setText(R.string.wave_back);
					holder.actionButton.setVisibility(View.VISIBLE);
					holder.actionButton.setOnClickListener(new WaveBackClickListener(this, data, position));
				} else {
					holder.actionButton.setText(R.string.waved);
					holder.actionButton.setVisibility(View.VISIBLE);
				}
				break;
			}
			case 3: {
				String usernameDisplay = UserNameTextView.getSpannedName(context, user).toString();
				holder.text
						.setText(MessageFormatter
								.boldSpan(context.getString(R.string.accepted_your_follow_request, usernameDisplay),
										0, usernameDisplay.length()));
				holder.actionButton.setVisibility(View.GONE);
				break;
			}
			case 5: {

				String userLabelSpan = UserNameTextView.getSpannedName(context, user).toString();
				holder.text
						.setText(MessageFormatter
								.boldSpan(context.getString(R.string.started_following_you, userLabelSpan),
										0, userLabelSpan.length()));
				holder.actionButton.setVisibility(View.GONE);
				break;
			}
			case 4: {

				String userLabelSpan = UserNameTextView.getSpannedName(context, user).toString();
				holder.text
						.setText(MessageFormatter.boldSpan(context.getString(R.string.accepted_your_chat_request, userLabelSpan), 0,
								userLabelSpan.length()));
				holder.actionButton.setVisibility(View.GONE);
				break;
			}
			// Follow requests show both buttons, which send type 3 or 26 notifications through the
			// follow request listener classes.
			case 11: {

				String userLabelSpan = UserNameTextView.getSpannedName(context, user).toString();

				holder.text
						.setText(MessageFormatter.boldSpan(context.getString(R.string.wants_to_follow_you, userLabelSpan), 0,
								userLabelSpan.length()));
				holder.actionButton.setVisibility(View.VISIBLE);
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.actionButton.setOnClickListener(new FollowRequestAcceptListener(this, data, position));
				holder.cancelButton.setOnClickListener(new FollowRequestDeclineListener(this, data, position));
				break;
			}
			// Chat requests show both buttons; accept also records chat type 1 before sending type
			// 4, and decline sends type 27.
			case 12: {

				String userLabelSpan = UserNameTextView.getSpannedName(context, user).toString();
				holder.text
						.setText(MessageFormatter.boldSpan(context.getString(R.string.wants_to_chatwith_you, userLabelSpan), 0,
								userLabelSpan.length()));
				holder.actionButton.setVisibility(View.VISIBLE);
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.actionButton.setOnClickListener(new ChatRequestAcceptListener(this, position, data));
				holder.cancelButton.setOnClickListener(new ChatRequestDeclineListener(this, data, position));
				break;
			}
			case 900: {
				String userLabelSpan = UserNameTextView.getSpannedName(context, user).toString();
				holder.text.setText(MessageFormatter.boldSpan(context.getString(R.string.notification_liked_your_feed, userLabelSpan), 0, userLabelSpan.length()));
				holder.hideActions();
				holder.setIconWithTint(R.drawable.ic_thumbs_up_filled_fg, R.color.white);
				break;
			}
			// When the sender is unknown, the name stored in the notification itself is used with
			// a user type of -1.
			case 21: {
				if (user != null) {
					holder.text.setText(context.getString(R.string.notification_text_user_need_help,
							UserNameTextView.getSpannedNameByType(context, user.type, user.user_name)));
				} else {
					holder.text.setText(context.getString(R.string.notification_text_user_need_help,
							UserNameTextView.getSpannedNameByType(context, -1, notifications.get(position).username)));
				}

				holder.mediaImage.setImageURI(Uri.parse(notifications.get(position).image));
				holder.mediaImage.setVisibility(View.VISIBLE);
				break;
			}
			case 22: {
				if (user != null) {
					holder.text.setText(context.getString(R.string.notification_text_user_givingalert,
							UserNameTextView.getSpannedNameByType(context, user.type, user.user_name)));
				} else {
					holder.text.setText(context.getString(R.string.notification_text_user_givingalert,
							UserNameTextView.getSpannedNameByType(context, -1, notifications.get(position).username)));
				}

				holder.mediaImage.setImageURI(Uri.parse(notifications.get(position).image));
				holder.mediaImage.setVisibility(View.VISIBLE);
				break;
			}
			case 23: {
				holder.text.setText(context.getString(R.string.notification_text_user_indanger, UserNameTextView.getSpannedName(context, user)));
				holder.mediaImage.setImageURI(Uri.parse(notifications.get(position).image));
				holder.mediaImage.setVisibility(View.VISIBLE);
				break;
			}
			// Comment notifications read four fields from metaData: root comment id, root parent
			// id, comment id and the numeric level, all passed on to CommentsWindow_Activity when
			// tapped.
			case 3001:
			case 3002: {
				String usernameDisplay = UserNameTextView.getSpannedName(context, user).toString();
				String text;
				String senderName = user != null ? user.user_name : usernameDisplay;
				try {
					String[] parts = FeedStore.splitIds(notifications.get(position).metaData);
					// A missing field or a non-numeric level throws here, so the catch below uses
					// the plain commented text and no comments tap listener is set.
					int currentLevel = Integer.parseInt(parts[3]);

					String rootcommentId = parts[0];
					String rootParentId = parts[1];
					final String commentId = parts[2];
					if (notifications.get(position).type == 3001) {
						// For 3001, a level above 0 whose root comment id differs from the feed id
						// in link counts as a reply on the feed; for example level 2, root c1 and
						// link f9 give the replied text, while level 0 gives commented.
						if (currentLevel > 0 && !rootcommentId.equals(notifications.get(position).link))
							text = context.getString(R.string.notification_replied_to_a_comment_on_your_feed, senderName);
						else
							text = context.getString(R.string.notification_commented_on_your_feed, senderName);
					} else {
						text = senderName + " replied to your comment";
					}
					holder.root.findViewById(R.id.notification_foreground)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, CommentsWindow_Activity.class);
									intent.putExtra("feedId", data.link);
									intent.putExtra("replyCommentId", rootcommentId);
									intent.putExtra("rootParentId", rootParentId);
									intent.putExtra("commentId", commentId);
									intent.putExtra("currentLevel", currentLevel);
									context.startActivity(intent);
								}
							});
				} catch (Exception e) {
					// Any exception from parsing lands here; the foreground keeps the listener set
					// earlier, which is null for these types.
					text = context.getString(R.string.notification_commented_on_your_feed, senderName);
				}
				// Bolds as many leading characters as the display name has, taken from
				// usernameDisplay even when the text starts with the raw user_name.
				holder.text.setText(MessageFormatter.boldSpan(text, 0, usernameDisplay.length()));
				holder.hideActions();
				holder.setIconWithTint(R.drawable.ic_comment_filled_fg, R.color.white);
				break;
			}
		}

		// Marks the row seen in the database and updates the in-memory copy only when the update
		// reports at least one changed row, keeping both in step.
		if (notifications.get(position).seen_status == 2
				&& markAsSeen(context, notifications.get(position).rowId) > 0)
			notifications.get(position).seen_status = 3;

	}

	/**
	 * Only 0 and 1 come from getItemViewType, so the null return below is not reached by that
	 * path.
	 */
	@Override
	public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case 0:
				View v = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.single_notification, parent, false);
				return new NotificationViewHolder(v);
			case 1:
				v = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.single_request_notification, parent, false);
				return new NotificationViewHolder(v);
		}
		return null;

	}

	/**
	 * Clears listeners so a recycled holder cannot fire one that captured an earlier row's data
	 * and position.
	 */
	@Override
	public void onViewRecycled(NotificationViewHolder holder) {
		super.onViewRecycled(holder);
		holder.clearClickListeners();
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	private void setSwipeMode(View view, int mode) {

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

	}

	/**
	 * Implemented by the adapter's owner to hear which position had an action completed by one of
	 * the button callbacks.
	 */
	public interface ActionListener {
		void onActionPerformed(int position);
	}

	/**
	 * Caches the row's views once; icon, cancelButton and mediaImage depend on the inflated
	 * layout, which is why some uses check for null.
	 */
	public class NotificationViewHolder extends RecyclerView.ViewHolder {

		public AroundCircularImageView userImage;
		View root;
		public TextView actionButton;
		ImageView icon;
		public TextView cancelButton;
		public ContentLoadingProgressBar progressBar;
		public EmojiTextView text;
		CoordinatorLayout wholeView;
		ImageView mediaImage;

		public NotificationViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			actionButton = (TextView) itemView.findViewById(R.id.actionButton);
			userImage = (AroundCircularImageView) itemView.findViewById(R.id.notification_image);
			icon = (ImageView) itemView.findViewById(R.id.notification_icon);
			progressBar = itemView.findViewById(R.id.loadingProgressBar);
			// The icon starts hidden and only setIconWithTint shows it, for types 900, 3001 and
			// 3002.
			if (icon != null)
				icon.setVisibility(View.GONE);
			text = (EmojiTextView) itemView.findViewById(R.id.notificationText);
			TextView timeStamp = (TextView) itemView.findViewById(R.id.notificationDate);
			wholeView = (CoordinatorLayout) itemView.findViewById(R.id.wholeView);
			LinearLayout inner = itemView.findViewById(R.id.notification_foreground);

			cancelButton = itemView.findViewById(R.id.actionButtonCancel);
			if (cancelButton != null)
				cancelButton.setActivated(true);
			mediaImage = (ImageView) itemView.findViewById(R.id.chatMedia);

		}

		/**
		 * cancelButton is checked for null because a layout may not contain it; actionButton and
		 * the foreground are cleared unconditionally.
		 */
		void clearClickListeners() {
			root.findViewById(R.id.notification_foreground).setOnClickListener(null);
			if (cancelButton != null)
				cancelButton.setOnClickListener(null);
			actionButton.setOnClickListener(null);
		}

		/**
		 * Used only for types 900, 3001 and 3002, which inflate single_request_notification where
		 * both buttons are looked up.
		 */
		public void hideActions() {
			actionButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}

		/**
		 * Sets and shows the icon; a color of -1 leaves the drawable untinted, any other value is
		 * passed to tintDrawable as a colour resource.
		 */
		void setIconWithTint(int resId, int color) {
			icon.setImageResource(resId);
			icon.setVisibility(View.VISIBLE);
			if (color != -1)
				MessageFormatter.tintDrawable(icon.getContext(), icon.getDrawable(), color);
		}

	}

}
