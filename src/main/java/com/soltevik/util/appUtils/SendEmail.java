/*
 * Builds a JSON object from the sender, reply-to, recipient, subject and body and posts it with
 * OkHttp to the URL in the email_endpoint_url string resource. It then tells an
 * OnCompletedListener whether the server answered with a 2xx status. The request runs on OkHttp's
 * own threads, and report moves the answer to the main looper so the listener can touch views.
 */
package com.soltevik.util.appUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.soltevik.R;
import com.soltevik.util.Listeners.OnCompletedListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends an e-mail by posting it as JSON to the e-mail endpoint of the app's settings.
 */
public class SendEmail {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Context mContext;
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public SendEmail(Context context) {
        this.mContext = context;
    }

    /**
     * The listener hears, on the main thread, whether the endpoint took the e-mail (HTTP 2xx).
     */
    public void sendEmail(String from, String replyTo, String to, String subject, String body, final OnCompletedListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("from", from);
            json.put("replyTo", replyTo);
            json.put("to", to);
            json.put("subject", subject);
            json.put("body", body);
        } catch (JSONException e) {
            // A failed put is only logged; the request still goes out with whatever keys were set
            // before it.
            Log.e("SendEmail", e.getMessage());
        }

        Request request = new Request.Builder()
                .url(mContext.getString(R.string.email_endpoint_url))
                .post(RequestBody.create(JSON, json.toString()))
                .build();

        // enqueue returns at once; onFailure or onResponse runs later on an OkHttp worker thread,
        // not the main thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Concatenating with the empty string keeps the logged text non-null when the
                // exception carries no message.
                Log.e("SendEmail", "" + e.getMessage());
                report(listener, false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean isSuccessful = response.isSuccessful();
                // The body is never read, so the response is closed right away to release its
                // connection; only the success flag is kept.
                response.close();
                report(listener, isSuccessful);
            }
        });
    }

    private void report(final OnCompletedListener listener, final boolean isSuccessful) {
        // A Handler on the main looper moves the callback off OkHttp's thread, so the listener
        // always runs after sendEmail has returned, even when the request fails at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.completed(isSuccessful);
            }
        });
    }
}
