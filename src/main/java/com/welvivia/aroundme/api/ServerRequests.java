/*
 * Wraps ApiService endpoints in static helpers that enqueue the request and report the outcome to
 * an ObjectListener. Each request method builds a service with ApiClient.createService. All but
 * notifyAdmin send the current Firebase user's uid and UserDataManager's device id as headers, so
 * TabbedActivity.getFirebaseUser() must be non-null when they are called. Results arrive later in
 * Retrofit callbacks: success goes to onObjectAdded with a decoded object, the body text or null,
 * and failure goes to onObjectRemoved with the Throwable or null. Every listener may be null and
 * is checked before use. deleteComment, deleteContacts, followUser and unfollowUser report any
 * HTTP response, whatever its status, through onObjectAdded(null).
 */
package com.welvivia.aroundme.api;

import android.content.Context;
import android.widget.Toast;

import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupCommentData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.UserDataManager;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServerRequests {

    /**
     * Uploads the contacts under the current user's own uid, which serves as both the header and
     * the path id. A 200 hands the decoded user list to onObjectAdded. Any other status gives
     * onObjectRemoved(null), and a transport failure passes the Throwable.
     */
    public static void uploadContacts(Context c, ArrayList<UserContactData> contacts, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);
        Call<ArrayList<UserWholeData>> call = service.uploadContacts(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                contacts,
                TabbedActivity.getFirebaseUser().getUid()
        );
        call.enqueue(new Callback<ArrayList<UserWholeData>>() {
            @Override
            public void onResponse(Call<ArrayList<UserWholeData>> call, Response<ArrayList<UserWholeData>> response) {
                if (response.code() == 200) {
                    if (listener != null)
                        listener.onObjectAdded(response.body());
                    return;
                }
                if (listener != null)
                    listener.onObjectRemoved(null);
            }

            @Override
            public void onFailure(Call<ArrayList<UserWholeData>> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });
    }

    /**
     * A non-200 status is routed into onFailure with a null Throwable. The listener therefore sees
     * onObjectRemoved(null) when the server rejects the delete, and the real Throwable only when
     * the network fails.
     */
    public static void deleteFeed(Context c, String feedId, HashMap<String, Object> params, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);
        Call<ResponseBody> call = service.deleteFeed(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                params,
                feedId
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    if (listener != null)
                        listener.onObjectAdded(null);
                } else {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });
    }

    /**
     * Only the 200 and 400 statuses reach the listener from onResponse. A 200 passes the decoded
     * FeedData and a 400 reports onObjectRemoved(null); a network failure passes its Throwable.
     */
    public static void getFeed(Context c, String feedId, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);

        Call<FeedData> call = service.getFeed(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                feedId
        );

        call.enqueue(new Callback<FeedData>() {
            @Override
            public void onResponse(Call<FeedData> call, Response<FeedData> response) {
                if (response.code() == 200) {
                    if (listener != null) {
                        listener.onObjectAdded(response.body());
                        return;
                    }
                }
                if (response.code() == 400) {
                    if (listener!=null) {
                        listener.onObjectRemoved(null);
                        return;
                    }
                }
            }

            @Override
            public void onFailure(Call<FeedData> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });

    }

    /**
     * A 200 sends the decoded UserWholeData to onObjectAdded. A 404 also goes to onObjectAdded,
     * but Retrofit converts bodies only for successful responses, so the argument there is null
     * and listeners must accept a null user.
     */
    public static void getUser(Context c, String uid, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);
        Call<UserWholeData> call = service.getUser(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                uid
        );
        call.enqueue(new Callback<UserWholeData>() {
            @Override
            public void onResponse(Call<UserWholeData> call, Response<UserWholeData> response) {
                if (response.code() == 200) {
                    if (listener != null) {
                        listener.onObjectAdded(response.body());
                        return;
                    }
                }
                if (response.code() == 404) {
                    if (listener != null)
                        listener.onObjectAdded(response.body());
                }
            }

            @Override
            public void onFailure(Call<UserWholeData> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });
    }

    // Builds a map from alternating key/value arguments
    public static HashMap<String, Object> buildParams(Object... args) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < args.length; ++i) {
            // The index advances twice per pass, once in args[++i] and once in the loop update, so
            // each pass consumes one key/value pair. Arguments must come in pairs with a non-null
            // key, whose toString() becomes the map key. An odd count makes args[++i] read past
            // the end and throw ArrayIndexOutOfBoundsException. Example: ("userId", "a1", "level",
            // 2) yields {userId=a1, level=2}. A repeated key keeps the value given last, because
            // HashMap.put replaces the earlier entry.
            map.put(args[i].toString(), args[++i]);
        }
        return map;
    }

    /**
     * A 200 passes the decoded list of strings to onObjectAdded. Anything else, including a
     * network failure, ends in onObjectRemoved(null), because this onFailure discards the
     * Throwable.
     */
    public static void getFeedsByTag(Context c, String tagName, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);

        Call<ArrayList<String>> call = service.getFeedsByTag(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                tagName
        );

        call.enqueue(new Callback<ArrayList<String>>() {
            @Override
            public void onResponse(Call<ArrayList<String>> call, Response<ArrayList<String>> response) {
                if (response.code() == 200) {
                    if (listener != null) {
                        listener.onObjectAdded(response.body());
                        return;
                    }
                }
                onFailure(null, null);
            }

            @Override
            public void onFailure(Call<ArrayList<String>> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(null);
            }
        });
    }

    public static void getFollowing(Context c, String targetId, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);
        Call<ArrayList<UserWholeData>> call = service.getFollowing(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                targetId
        );
        call.enqueue(new Callback<ArrayList<UserWholeData>>() {
            @Override
            public void onResponse(Call<ArrayList<UserWholeData>> call, Response<ArrayList<UserWholeData>> response) {
                if (response.code() == 200) {
                    if (listener != null) {
                        // The try also catches exceptions thrown by the listener itself. Such an
                        // exception is printed and onFailure then runs, so the listener can
                        // receive onObjectAdded followed by onObjectRemoved(null).
                        try {
                            listener.onObjectAdded(response.body());
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                onFailure(null, null);
            }

            @Override
            public void onFailure(Call<ArrayList<UserWholeData>> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });
    }

    /**
     * Posts postData to the trending entry named by postId. A 200 delivers the body as text, and
     * any other status reports onObjectRemoved(null).
     */
    public static void postTrending(Context c, String postId, HashMap<String, Object> postData, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);
        Call<ResponseBody> call = service.postTrending(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                postData,
                postId
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    if (listener != null)
                        try {
                            // The body is read as a String. An IOException while reading it is
                            // printed and reported through onObjectRemoved.
                            listener.onObjectAdded(response.body().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                            listener.onObjectRemoved(e);
                        }
                } else if (listener != null)
                    listener.onObjectRemoved(null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });
    }

    public static void getFollowers(Context c, String targetId, ObjectListener listener) {
        String logMessage = "getUserFollowersList STARTS " + targetId;
        ApiService service = ApiClient.createService(ApiService.class);
        Call<ResponseBody> call = service.getFollowers(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                targetId
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    if (listener != null) {
                        try {
                            // ResponseBody.string() reads and closes the stream, so the body can
                            // be read only once. A read failure is printed and falls through to
                            // onFailure, which reports onObjectRemoved(null) rather than the
                            // IOException.
                            listener.onObjectAdded(response.body().string());
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                onFailure(null, null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });
    }

    public static void createFeed(Context c, FeedData feed, HashMap<String, Object> latlng, ObjectListener listener) {
        // The location is added under the latlng key to the feed's own map before that map becomes
        // the request body.
        Map<String, Object> postData = feed.getChatObjectAsMap(false);
        postData.put("latlng", latlng);
        ApiService service = ApiClient.createService(ApiService.class);
        Call<ResponseBody> call = service.createFeed(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                postData
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // On 200 the body text is taken as the new feed's id. If it cannot be read, feedId
                // stays null and the listener gets onObjectRemoved(null), the same as for a
                // non-200 status.
                if (response.code() == 200) {
                    if (listener != null) {
                        String feedId = null;
                        try {
                            feedId = response.body().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (feedId != null) {
                            listener.onObjectAdded(feedId);
                            return;
                        }
                    }
                }
                if (listener != null)
                    listener.onObjectRemoved(null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });
    }

    public static void postReaction(Context c, String action, HashMap<String, Object> postReaction, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);
        Call<ResponseBody> call = service.postReaction(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                action,
                postReaction
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Success carries no data: a 200 calls onObjectAdded(null), so listeners tell the
                // outcomes apart by which method fires, not by the argument.
                if (response.code() == 200) {
                    if (listener != null)
                        listener.onObjectAdded(null);
                    return;
                }
                if (listener != null)
                    listener.onObjectRemoved(null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });
    }

    /**
     * Fire-and-forget: both callbacks are empty, so neither a failed send nor an error status
     * reaches the caller.
     */
    public static void notifyAdmin(Context c, String title, String message) {
        ApiService service = ApiClient.createService(ApiService.class);
        // Newlines become spaces because the message travels as an HTTP header value, and OkHttp
        // does not accept line breaks in headers.
        Call<ResponseBody> call = service.notifyAdmin(title, message.replaceAll("\n", " "));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    public static void deleteComment(Context c, String feedId, String secondaryCommentId, GroupCommentData comment, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);

        // The comment's level and secondaryCommentId go in the body under level and
        // replyCommentId, while comment.commentId goes in the path beside the feed id.
        HashMap<String, Object> params = buildParams(
                "userId", TabbedActivity.getFirebaseUser().getUid(),
                "userId", comment.userid,
                "level", comment.level,
                "replyCommentId", secondaryCommentId
        );

        Call<ResponseBody> call = service.deleteComment(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                params,
                feedId, comment.commentId
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (listener != null)
                    listener.onObjectAdded(null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });
    }

    public static void deleteContacts(Context c, ArrayList<String> contacts, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);

        // The current user's uid serves as both the header and the path id; the contact strings to
        // remove travel in the body.
        Call<ResponseBody> call = service.deleteContacts(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                contacts,
                TabbedActivity.getFirebaseUser().getUid()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (listener != null) {
                    listener.onObjectAdded(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });
    }

    public static void unfollowUser(Context c, String targetId, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);
        // The path id is the current user's uid, and the user being unfollowed is named in the
        // body as userId. followUser builds its request the same way.
        HashMap<String, Object> params = buildParams(
                "userId", targetId
        );
        Call<ResponseBody> call = service.unfollowUser(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                params,
                TabbedActivity.getFirebaseUser().getUid()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (listener != null)
                    listener.onObjectAdded(null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });
    }

    public static void searchOnline(Context c, String query, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);
        Call<ResponseBody> call = service.searchOnline(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                query
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    if (listener != null)
                        try {
                            listener.onObjectAdded(response.body().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                            listener.onObjectRemoved(e);
                        }
                    // After a 200 the method returns; a body that cannot be read is reported
                    // through onObjectRemoved.
                    return;
                }
                // Non-200 statuses go to onFailure, which, like a network error, reports
                // onObjectRemoved(null) without a Throwable.
                onFailure(null, null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(null);
            }
        });
    }

    public static void followUser(Context c, String targetId, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);
        HashMap<String, Object> params = buildParams(
                "userId", targetId
        );
        Call<ResponseBody> call = service.followUser(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                params,
                TabbedActivity.getFirebaseUser().getUid()
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (listener != null)
                    listener.onObjectAdded(null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });
    }

    /**
     * Sends the given fields to the current user's own record, identified by their uid in the
     * path. On 200 the unread ResponseBody itself is handed to onObjectAdded; otherwise onFailure
     * runs.
     */
    public static void updateUser(Context c, HashMap<String, Object> user, ObjectListener listener) {
        ApiService service = ApiClient.createService(ApiService.class);
        Call<ResponseBody> call = service.updateUser(
                TabbedActivity.getFirebaseUser().getUid(),
                UserDataManager.getUniqueId(c),
                user,
                TabbedActivity.getFirebaseUser().getUid()
        );

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    if (listener != null) {
                        listener.onObjectAdded(response.body());
                        return;
                    }
                }
                onFailure(null, null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Every path that ends here, including a non-200 status routed from onResponse,
                // shows the failed-to-update toast using the captured Context. It then dismisses
                // the FeedDialogs progress before notifying the listener, so the progress closes
                // even when the listener is null.
                Toast.makeText(c, R.string.failed_to_update_profile, Toast.LENGTH_SHORT).show();
                FeedDialogs.dismissProgress();
                if (listener != null)
                    listener.onObjectRemoved(t);
            }
        });

    }
}
