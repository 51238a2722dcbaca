/*
 * Runs in one of two modes chosen by the isReport extra. In report mode it shows a read-only
 * preview of the target, a feed (type 1) or a user (type 2). On send it adds a document with
 * target, reporter, text and time to a Firestore subcollection under _reports; type 3 is accepted
 * on send but gets no preview. In feedback mode it collects text and a smiley rating and passes
 * them to submitFeedback, which pushes them to _feedbacks in the Realtime Database and may open
 * the store page for high ratings. Static helpers launch the report screens and decide when to
 * show the rating prompt.
 */
package com.welvivia.aroundme;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.adapters.ContactListAdapter;
import com.welvivia.aroundme.contacts.ContactViewHolder;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.hsalf.smilerating.SmileRating;
import com.vanniktech.emoji.EmojiEditText;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedBackReportActivity extends androidx.appcompat.app.AppCompatActivity {
    Toolbar toolbar;
    SmileRating smileRating;
    TextView metaText;
    TextView ratingInfo;
    EmojiEditText feedbackBox;
    FloatingActionButton sendButton;
    /**
     * isReport, targetId and reportType are read once in onCreate and read again by the send
     * handler.
     */
    boolean isReport;
    String targetId;
    int reportType;

    boolean validateFeedback() {
        boolean res = true;
        // Only empty text is rejected; the text is not trimmed. This check runs only in feedback
        // mode.
        if (feedbackBox.getText().toString().length() < 1) {
            res = false;
            Toast.makeText(FeedBackReportActivity.this, R.string.you_havnt_wrote_any_feedback, Toast.LENGTH_SHORT).show();
        }
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_report_activity);

        toolbar = (Toolbar) findViewById(R.id.commontoolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        smileRating = (SmileRating) findViewById(R.id.smile_rating);
        ratingInfo = (TextView) findViewById(R.id.rating_info_text);
        metaText = (TextView) findViewById(R.id.editTextMeta);
        feedbackBox = (EmojiEditText) findViewById(R.id.editTextBox);
        sendButton = (FloatingActionButton) findViewById(R.id.sentButton);

        isReport = getIntent().getBooleanExtra("isReport", false);

        targetId = getIntent().getStringExtra("targetid");


        if (isReport) {

            getSupportActionBar().setTitle(R.string.report);

            reportType = getIntent().getIntExtra("type", 0);

            if (reportType == 1) {
                metaText.setText(R.string.You_have_choosen_to_report_the_feed_description);

                feedbackBox.setHint(R.string.describe_the_issue_with_feed);

                LinearLayout itemHolder = (LinearLayout) findViewById(R.id.itemHolder);

                ArrayList<Object> list = new ArrayList<>();
                // The feed is looked up locally by targetId and is the only item of the list, so
                // position 0 below refers to it.
                list.add(FeedStore.getFeedById(this, targetId));

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                int width = displaymetrics.widthPixels;

                int orientation = getResources().getConfiguration().orientation;
                // In landscape the display height, the shorter side, is used as the width, so the
                // preview is sized as it would be in portrait.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    width = displaymetrics.heightPixels;


                FeedAdapter adapter = new FeedAdapter(this, list, null, true, width);
                adapter.setMaxImageHeight(150);
                adapter.setCommentsEnabled(false);

                // The adapter is used without a RecyclerView. A view holder is created and bound
                // by hand for position 0, and its view is added to itemHolder.
                FeedAdapter.FeedViewHolder viewholder = (FeedAdapter.FeedViewHolder) adapter.onCreateViewHolder(itemHolder, adapter.getItemViewType(0));
                adapter.bindViewHolder(viewholder, 0);
                itemHolder.addView(viewholder.itemView);


            } else if (reportType == 2) {
                metaText.setText(R.string.You_have_choosen_to_report_this_user_description);
                feedbackBox.setHint(R.string.let_us_know_your_thoughts);

                ContactViewHolder viewholder;

                LinearLayout itemHolder = (LinearLayout) findViewById(R.id.itemHolder);

                // The contact row is inflated without a parent and bound through
                // ContactListAdapter at position 0 of a one-item list holding the reported user.
                View v = LayoutInflater.from(this).inflate(R.layout.single_contact_view, null);
                viewholder = new ContactViewHolder(v);

                ArrayList<UserWholeData> allcontacts = new ArrayList<UserWholeData>();

                allcontacts.add(UserDataManager.getUserById(this, targetId));

                ContactListAdapter adapter = new ContactListAdapter(
                        this,
                        allcontacts,
                        false,
                        false,
                        false,
                        null
                );

                adapter.bindViewHolder(viewholder, 0);
                itemHolder.addView(viewholder.itemView);

            }


            // Ratings belong to feedback only, so the smiley widget and its label are hidden in
            // report mode.
            smileRating.setVisibility(View.GONE);
            ratingInfo.setVisibility(View.GONE);
        } else
            getSupportActionBar().setTitle(R.string.write_feedback);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isReport) {

                    com.google.firebase.firestore.CollectionReference dbReference = null;

                    FirebaseFirestore firestore = FirebaseFirestore.getInstance();

                    com.google.firebase.firestore.CollectionReference ref = firestore.collection("_reports");

                    HashMap<String, Object> updates = new HashMap<>();


                    // Each type writes to _reports/<name>/<name>, using one name for both the
                    // document and its subcollection. Any other type returns before anything is
                    // sent.
                    if (reportType == 1) {
                        dbReference = ref.document("_feed_report").collection("_feed_report");
                    } else if (reportType == 2) {
                        dbReference = ref.document("_user_report").collection("_user_report");
                    } else if (reportType == 3) {
                        dbReference = ref.document("_ads_report").collection("_ads_report");
                    }else return;


                    UserDataManager.getUserById(FeedBackReportActivity.this, TabbedActivity.getFirebaseUser().getUid());

                    // Reports do not go through validateFeedback, so an empty text is sent as
                    // well.
                    updates.put("targetId", targetId);
                    updates.put("userId", TabbedActivity.getFirebaseUser().getUid());
                    updates.put("text", feedbackBox.getText().toString());
                    updates.put("timestamp", System.currentTimeMillis());

                    FeedDialogs.showProgress(FeedBackReportActivity.this, null, R.string.reporting, true);
                    // add() stores the map under a generated document id. The completion listener
                    // handles success only, the failure listener shows the error toast, and both
                    // dismiss the progress dialog.
                    dbReference.add(updates).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentReference>() {
                        @Override
                        public void onComplete(Task<com.google.firebase.firestore.DocumentReference> task) {
                            FeedDialogs.dismissProgress();

                            // failures are reported by the failure listener below
                            if (!task.isSuccessful())
                                return;

                            clearText();
                            Toast.makeText(FeedBackReportActivity.this, R.string.reporting_successful, Toast.LENGTH_SHORT).show();
                            finish();

                        }
                    }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            FeedDialogs.dismissProgress();
                            Toast.makeText(FeedBackReportActivity.this, R.string.could_not_report, Toast.LENGTH_SHORT).show();
                        }
                    });


                } else if (validateFeedback())
                    submitFeedback(FeedBackReportActivity.this, feedbackBox.getText().toString(), smileRating.getRating(), new ExtendedStringListener() {
                        @Override
                        public void onStringSelected(String s) {
                            Toast.makeText(FeedBackReportActivity.this, "Thank you for your feedback", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void onStringChanged(String s) {

                        }
                    });
            }
        });


    }


    void clearText() {
        feedbackBox.setText("");
    }

    @Override
    protected void onPause() {

        OnlineStatusTracker.Heartbeat.setOnline(false);

        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        OnlineStatusTracker.Heartbeat.setOnline(true);

    }


    /**
     * Null or empty text sends nothing: the listener is told of success at once, and a rating
     * above 3 opens the app_play_url page. Otherwise the text, the rating (-1 when null) and the
     * current user's id are pushed under a new generated key in _feedbacks.
     */
    static void submitFeedback(final Context context, String text, final Integer rating, final ExtendedStringListener listener) {
        HashMap updates = new HashMap();

        if (text == null || text.length() < 1) {
            if (listener != null)
                listener.onStringSelected("");
            if (rating > 3) {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.app_play_url)));
                context.startActivity(browse);
            }
            return;
        }

        updates.put("text", text);
        updates.put("rating", rating == null ? -1 : rating);
        updates.put("userid", TabbedActivity.getFirebaseUser().getUid());

        FeedDialogs.showProgress(context, null, R.string.feedback_submitting_description, true);

        com.google.firebase.database.DatabaseReference dbref = FirebaseDatabase.getInstance().getReference().child("_feedbacks");

        dbref.push().setValue(updates).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                FeedDialogs.dismissProgress();

                // On success the listener hears onStringSelected, and a rating above 3 opens the
                // store page, with any exception from starting it caught and ignored. On failure a
                // toast is shown and the listener hears onStringChanged.
                if (task.isSuccessful()) {
                    if (listener != null)
                        listener.onStringSelected("");

                    try {
                        if (rating > 3) {
                            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.app_play_url)));
                            context.startActivity(browse);
                        }
                    } catch (Exception e) {

                    }
                } else {
                    Toast.makeText(context, R.string.failed_to_submit_feedback, Toast.LENGTH_SHORT).show();
                    if (listener != null)
                        listener.onStringChanged("");
                }

            }
        });


    }

    /**
     * Each call counts as one app open. The dialog shows when the user_rated preference is below 2
     * and the stored count is a positive multiple of 40, and the count is then saved as count + 1.
     * Example: a stored 40 shows the dialog and saves 41, while a stored 39 or 41 does not, so the
     * prompt comes on the 41st call, the 81st, and so on.
     */
    public static void maybeShowRatingPrompt(Context context) {
        int userRating = PreferenceManager.getDefaultSharedPreferences(context).getInt("user_rated", 0);
        int appOpenCount = PrefHelper.getInt2(context, PrefHelper.KEY_APP_OPEN_COUNT, 0);


        if (userRating < 2) {
            if (appOpenCount > 39)
                if (appOpenCount % 40 == 0)
                    FeedDialogs.showRatingDialog(context, null);

        }

        PrefHelper.putInteger(context, PrefHelper.KEY_APP_OPEN_COUNT, appOpenCount + 1);
    }

    /**
     * Opens the screen as a feed report (type 1) for the given feed id.
     */
    public static void startReport(Context context, String targetid) {
        Intent intent = new Intent(context, FeedBackReportActivity.class);
        intent.putExtra("isReport", true);
        intent.putExtra("type", 1);
        intent.putExtra("targetid", targetid);
        context.startActivity(intent);
    }

    /**
     * Same as startReport but with type 2, a user report for the given user id.
     */
    static void startUserReport(Context context, String targetid) {
        Intent intent = new Intent(context, FeedBackReportActivity.class);
        intent.putExtra("isReport", true);
        intent.putExtra("type", 2);
        intent.putExtra("targetid", targetid);
        context.startActivity(intent);
    }
}
