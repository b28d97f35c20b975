/*
 * Wraps an OkHttp client that has fixed connect, read and write timeouts, and posts JSON strings
 * synchronously, returning the raw response body. Failures surface as ApiException.
 */
package com.android.logupload;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClientWrapper {
    public OkHttpClient client;
    public final OkHttpClient.Builder clientBuilder;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    public HttpClientWrapper(Integer connectTimeout, Integer readTimeout, Integer writeTimeout) {
        this.client = new OkHttpClient();
        this.clientBuilder = this.client.newBuilder();
        // Timeouts are in seconds, and OkHttp treats 0 as no limit.
        this.clientBuilder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        this.clientBuilder.readTimeout(readTimeout, TimeUnit.SECONDS);
        this.clientBuilder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
        this.client = this.clientBuilder.build();
    }

    public String postJson(String url, String json) throws ApiException {
        RequestBody requestBody = RequestBody.create(json, JSON_MEDIA_TYPE);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        try (Response response = this.client.newCall(request).execute()) {
            // The body is returned for every status code, errors included; try-with-resources
            // closes the response after string() has read it.
            return response.body().string();
        } catch (IllegalArgumentException | IOException e) {
            // Both kinds of error become one ApiException whose message is the exception class
            // name, a dash and the original message.
            throw new ApiException(e.getClass().getName() + "-" + e.getMessage());
        }
    }
}
