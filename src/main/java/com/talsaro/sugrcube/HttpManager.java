package com.talsaro.sugrcube;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * HTTP helper: form posts that wait for the answer, JSON posts to the vendor API with an OkHttp
 * callback, and the OkHttp client they share.
 */
public class HttpManager {

    /**
     * The vendor's JSON API: it takes {"op": ...} objects.
     */
    private static final String API_URL = "http://api-host.example/api";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    private static OkHttpClient sOkHttpClient;

    public static class PostResult {
        public int responseCode;
        public String body;
    }

    private HttpManager() {
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            sOkHttpClient = new OkHttpClient();
        }
        return sOkHttpClient;
    }

    /**
     * Builds a form-encoded body, e.g. {op=firmware.check, version=1.0} gives
     * "op=firmware.check&version=1.0", keys and values URL-encoded as UTF-8.
     */
    public static String format(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * Posts a form-encoded body and waits for the answer. Timeouts are in milliseconds. The result
     * holds the status code and the body, whatever the status.
     */
    public static PostResult postHttp(String url, Map<String, String> headers, String body,
                                      int connectTimeout, int readTimeout) throws IOException {
        OkHttpClient client = getOkHttpClient().clone();
        client.setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        client.setReadTimeout(readTimeout, TimeUnit.MILLISECONDS);

        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(FORM, body));
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
        }

        Response response = client.newCall(builder.build()).execute();
        PostResult result = new PostResult();
        result.responseCode = response.code();
        result.body = response.body().string();
        return result;
    }

    /**
     * Posts a JSON body to the vendor API. The callback runs on an OkHttp worker thread.
     */
    public static void post(String json, Callback callback) {
        Request request = new Request.Builder()
                .url(API_URL)
                .post(RequestBody.create(JSON, json))
                .build();
        getOkHttpClient().newCall(request).enqueue(callback);
    }
}
