/*
 * Declares the Retrofit endpoints the app calls. Retrofit generates an implementation that turns
 * each method into a Call, which can be run synchronously or enqueued. Apart from notifyAdmin,
 * every endpoint sends the signed-in user's id and the device id as the userId and uniqueDeviceId
 * headers, and most name their target through an {id} path segment. Endpoints returning
 * ResponseBody leave reading the body to the caller. Typed results such as FeedData or
 * ArrayList<UserWholeData> are decoded by the converter of the Retrofit instance that creates the
 * service. DELETE requests that carry a body use @HTTP with hasBody = true, because Retrofit's
 * @DELETE does not accept a @Body parameter.
 */
package com.welvivia.aroundme.api;

import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiService {

    /**
     * The followers list comes back as a raw body, unlike getFollowing's typed list, so
     * ServerRequests reads it as text. Every path here begins with '/', so Retrofit resolves it
     * against the host root of the base URL and drops any path the base URL has.
     */
    @GET("/user/followers/{id}")
    Call<ResponseBody> getFollowers(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Path("id") String targetId
    );

    @GET("/user/following/{id}")
    Call<ArrayList<UserWholeData>> getFollowing(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Path("id") String targetId
    );

    @GET("/user/feed/{id}")
    Call<FeedData> getFeed(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Path("id") String feedId
    );

    @GET("/feeds/bytags/{id}")
    Call<ArrayList<String>> getFeedsByTag(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Path("id") String tagName
    );

    @GET("/user/users/{id}")
    Call<UserWholeData> getUser(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Path("id") String targetId
    );

    /**
     * The search text travels in the path, and Retrofit percent-encodes path values by default, so
     * spaces or slashes in a query do not split the URL.
     */
    @GET("/search_online/{search}")
    Call<ResponseBody> searchOnline(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Path("search") String query
    );

    /**
     * Carries its content only in headers and sends no user headers. ServerRequests turns newlines
     * in the message into spaces first, since header values cannot contain line breaks.
     */
    @GET("/notifyAdminOfSomething")
    Call<ResponseBody> notifyAdmin(
            @Header("title") String title,
            @Header("message") String message
    );

    /**
     * The path segment is the reaction action rather than an id; the reaction details go in the
     * body.
     */
    @POST("/user/feed/reaction/{id}")
    Call<ResponseBody> postReaction(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Path("id") String action,
            @Body Map<String, Object> params
    );

    @POST("/user/users/{id}")
    Call<ResponseBody> updateUser(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Body HashMap<String, Object> params,
            @Path("id") String targetId
    );

    @POST("/user/follow/{id}")
    Call<ResponseBody> followUser(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Body HashMap<String, Object> params,
            @Path("id") String targetId
    );

    /**
     * Takes no path id; the server returns the new feed's id in the response body, which
     * ServerRequests.createFeed reads as text.
     */
    @POST("/user/feed/")
    Call<ResponseBody> createFeed(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Body Map<String, Object> params
    );

    @HTTP(method = "POST", path = "/trendings/{id}", hasBody = true)
    Call<ResponseBody> postTrending(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Body HashMap<String, Object> postData,
            @Path("id") String trendingId
    );

    @POST("/user/contacts/{id}")
    Call<ArrayList<UserWholeData>> uploadContacts(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Body ArrayList<UserContactData> contacts,
            @Path("id") String targetId
    );

    /**
     * Both the feed and the comment are named in the path; further details such as the comment
     * level travel in the body.
     */
    @HTTP(method = "DELETE", path = "/feed_comments/{feedId}/{commentId}", hasBody = true)
    Call<ResponseBody> deleteComment(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Body HashMap<String, Object> params,
            @Path("feedId") String feedId,
            @Path("commentId") String commentId
    );

    @HTTP(method = "DELETE", path = "/user/follow/{id}", hasBody = true)
    Call<ResponseBody> unfollowUser(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Body HashMap<String, Object> params,
            @Path("id") String targetId
    );

    @HTTP(method = "DELETE", path = "/user/feed/{id}", hasBody = true)
    Call<ResponseBody> deleteFeed(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Body HashMap<String, Object> params,
            @Path("id") String feedId
    );

    /**
     * Sends the contacts to remove as a list of strings in the body of a DELETE.
     */
    @HTTP(method = "DELETE", path = "/user/contacts/{id}", hasBody = true)
    Call<ResponseBody> deleteContacts(
            @Header("userId") String userId,
            @Header("uniqueDeviceId") String uniqueDeviceId,
            @Body ArrayList<String> contacts,
            @Path("id") String targetId
    );
}
