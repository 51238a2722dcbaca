package com.welvivia.aroundme.api;

import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;

import i.d0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.z.a;
import retrofit2.z.f_2;
import retrofit2.z.h_2;
import retrofit2.z.i_2;
import retrofit2.z.o;
import retrofit2.z.s;

/**
 * Retrofit declarations for the backend. Every call except notifyAdmin sends the caller's userId
 * and uniqueDeviceId along with its own arguments.
 */
public interface ApiService {

    /**
     * Unlike getFollowing, this returns the untyped body, which ServerRequests reads out as a
     * String.
     */
    @f_2("/user/followers/{id}")
    Call<d0> getFollowers(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @s("id") String targetId
    );

    @f_2("/user/following/{id}")
    Call<ArrayList<UserWholeData>> getFollowing(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @s("id") String targetId
    );

    @f_2("/user/feed/{id}")
    Call<FeedData> getFeed(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @s("id") String feedId
    );

    @f_2("/feeds/bytags/{id}")
    Call<ArrayList<String>> getFeedsByTag(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @s("id") String tagName
    );

    @f_2("/user/users/{id}")
    Call<UserWholeData> getUser(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @s("id") String targetId
    );

    @f_2("/search_online/{search}")
    Call<d0> searchOnline(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @s("search") String query
    );

    /**
     * The only call without userId and uniqueDeviceId. title and message are its only inputs.
     */
    @f_2("/notifyAdminOfSomething")
    Call<d0> notifyAdmin(
            @i_2("title") String title,
            @i_2("message") String message
    );

    /**
     * The {id} segment carries the reaction action, not a feed id.
     */
    @o("/user/feed/reaction/{id}")
    Call<d0> postReaction(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @s("id") String action,
            @a Map<String, Object> params
    );

    /**
     * ServerRequests fills targetId with the caller's own id for updateUser, followUser,
     * unfollowUser, uploadContacts and deleteContacts.
     */
    @o("/user/users/{id}")
    Call<d0> updateUser(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @a HashMap<String, Object> params,
            @s("id") String targetId
    );

    /**
     * The user to follow travels in params under "userId". The path carries the caller.
     */
    @o("/user/follow/{id}")
    Call<d0> followUser(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @a HashMap<String, Object> params,
            @s("id") String targetId
    );

    @o("/user/feed/")
    Call<d0> createFeed(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @a Map<String, Object> params
    );

    /**
     * Spelled out with method "POST" and hasBody = true, and postData is sent as the request body.
     */
    @h_2(method = "POST", path = "/trendings/{id}", hasBody = true)
    Call<d0> postTrending(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @a HashMap<String, Object> postData,
            @s("id") String trendingId
    );

    /**
     * Answers with the matching user records, typed as a list of UserWholeData.
     */
    @o("/user/contacts/{id}")
    Call<ArrayList<UserWholeData>> uploadContacts(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @a ArrayList<UserContactData> contacts,
            @s("id") String targetId
    );

    /**
     * hasBody = true lets these DELETE requests carry a body: a parameter map here and for the
     * next two, and a list of ids for deleteContacts.
     */
    @h_2(method = "DELETE", path = "/feed_comments/{feedId}/{commentId}", hasBody = true)
    Call<d0> deleteComment(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @a HashMap<String, Object> params,
            @s("feedId") String feedId,
            @s("commentId") String commentId
    );

    @h_2(method = "DELETE", path = "/user/follow/{id}", hasBody = true)
    Call<d0> unfollowUser(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @a HashMap<String, Object> params,
            @s("id") String targetId
    );

    @h_2(method = "DELETE", path = "/user/feed/{id}", hasBody = true)
    Call<d0> deleteFeed(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @a HashMap<String, Object> params,
            @s("id") String feedId
    );

    @h_2(method = "DELETE", path = "/user/contacts/{id}", hasBody = true)
    Call<d0> deleteContacts(
            @i_2("userId") String userId,
            @i_2("uniqueDeviceId") String uniqueDeviceId,
            @a ArrayList<String> contacts,
            @s("id") String targetId
    );
}
