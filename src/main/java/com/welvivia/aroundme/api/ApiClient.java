/*
 * Lazily builds one shared Retrofit instance with an OkHttp client and Gson conversion, and hands
 * out service proxies from it. createService goes through getDefaultClient to getClient, whose
 * first call runs the constructor, and the constructor stores its result in the static retrofit
 * field.
 */
package com.welvivia.aroundme.api;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class ApiClient
{
    public static String BASE_URL = "https://api.example/";
    /**
     * getClient builds this only while it is null, so the base URL of the first call stays in
     * effect for every later call.
     */
    static Retrofit retrofit = null;

    public ApiClient(Context context, String baseUrl)
    {
        Retrofit.Builder builder = new Retrofit.Builder();
        OkHttpClient newHttpClient = buildHttpClient();
        builder.client(newHttpClient);
        if (baseUrl == null) {
            baseUrl = getBaseUrl();
        }
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        retrofit = builder.build();
    }

    public static String getBaseUrl() {
        return BASE_URL;
    }

    public static <T> T createService(Class<T> cls) {
        return getDefaultClient().create(cls);
    }

    public static OkHttpClient buildHttpClient()
    {
        OkHttpClient.Builder c = new OkHttpClient.Builder();
        // Reads and writes may stall for 40 seconds, while connecting may take only 10.
        c.readTimeout(40, TimeUnit.SECONDS);
        c.writeTimeout(40, TimeUnit.SECONDS);
        c.connectTimeout(10, TimeUnit.SECONDS);

        return c.build();
    }

    public static Retrofit getDefaultClient() {
        return getClient(null);
    }

    public static Retrofit getClient(String baseUrl) {
        System.currentTimeMillis();
        if (retrofit == null) {
            new ApiClient(null, baseUrl);
        }
        return retrofit;
    }
}
