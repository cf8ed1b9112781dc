/*
 * Chains the steps of sending a chat message through Firebase callbacks. sendChatMessage writes
 * the message node first. Only when that write succeeds does it update the chat headers, bump the
 * receiver's unread count and maybe post a push. Each later step runs on its own, and its errors
 * are only logged. The caller hears only whether the message itself was stored.
 */
package com.soltevik.util.appUtils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.soltevik.BaseActivity;
import com.soltevik.R;
import com.soltevik.util.Listeners.OnCompletedListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one chat message: stores it under chatMessages/<chatId>, updates both users' chat headers,
 * counts it as unread for the receiver and, when the receiver wants message alerts, posts a push
 * to the push endpoint of the app's settings.
 */
public class SendChatMessage {

    /**
     * Content type for the push request body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Context mContext;
    /**
     * One client per instance, so pushes from the same sender share its connection pool.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public SendChatMessage(Context context) {
        this.mContext = context;
    }

    /**
     * The listener hears true once the message is stored, false when storing it fails.
     * relatedRequestId may be null.
     */
    public void sendChatMessage(final String chatId, final String senderUid, final String title, final String messageText,
                                final String receiverUid, final String receiverFcmToken, final boolean receiverIsAnonymous,
                                final boolean receiverNewMessageAlert, final String messageType, final String relatedRequestId,
                                final OnCompletedListener listener) {

        Map<String, Object> message = new HashMap<>();
        message.put("senderUid", senderUid);
        message.put("messageText", messageText);
        // A placeholder that the server replaces with its own time in milliseconds, so clocks on
        // different devices don't matter.
        message.put("messageTimestamp", ServerValue.TIMESTAMP);
        message.put("messageType", messageType);
        // A null value leaves this child out of the stored node.
        message.put("relatedRequestId", relatedRequestId);

        // push() makes a unique key that sorts by creation time, so messages list in the order
        // they were sent.
        BaseActivity.CHATS_MESSAGES_REF.child(chatId).push().setValue(message)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Runs only after the message is stored, so headers never point at a
                        // message that failed to save.
                        updateChatHeaders(chatId, senderUid, receiverUid, messageText, relatedRequestId);
                        // A push needs a token, a registered receiver and that receiver's consent
                        // to alerts; if any is missing, the message is still stored and counted.
                        if (receiverFcmToken != null && !receiverIsAnonymous && receiverNewMessageAlert) {
                            sendPush(receiverFcmToken, title, messageText, messageType, chatId, senderUid);
                        }
                        // Called right away, before the header update and push finish, since those
                        // are asynchronous and report nothing back.
                        listener.completed(true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Concatenating with an empty string turns a null exception message into
                        // the text "null", so Log.e always gets a string.
                        Log.e("SendChatMessage", "" + e.getMessage());
                        listener.completed(false);
                    }
                });
    }

    /**
     * Both headers in one multi-path update; each names the other user as receiver. The
     * receiver's unread count goes up by one in a transaction.
     */
    private void updateChatHeaders(String chatId, String senderUid, String receiverUid, String messageText, String relatedRequestId) {
        // Paths are relative to the database root and end in a slash, so the field names below can
        // be appended directly.
        String senderChat = "users/" + senderUid + "/chats/" + chatId + "/";
        String receiverChat = "users/" + receiverUid + "/chats/" + chatId + "/";

        Map<String, Object> headers = new HashMap<>();
        headers.put(senderChat + "receiverUid", receiverUid);
        headers.put(senderChat + "lastMessage", messageText);
        headers.put(senderChat + "lastTimestamp", ServerValue.TIMESTAMP);
        headers.put(receiverChat + "receiverUid", senderUid);
        headers.put(receiverChat + "lastMessage", messageText);
        headers.put(receiverChat + "lastTimestamp", ServerValue.TIMESTAMP);
        // A message without a request keeps the request the chat was last about.
        if (relatedRequestId != null) {
            headers.put(senderChat + "relatedRequestId", relatedRequestId);
            headers.put(receiverChat + "relatedRequestId", relatedRequestId);
        }
        // A multi-path update writes all six or eight fields together or none of them, so the two
        // headers can't end up disagreeing.
        BaseActivity.DATABASE_REFERENCE.updateChildren(headers);

        BaseActivity.USERS_REF.child(receiverUid).child("chats").child(chatId).child("unreadMessages")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        Object unread = mutableData.getValue();
                        // Examples: no value yet gives 0 + 1 = 1, and 4 gives 5. Firebase may
                        // rerun this with fresher data when the cached value is stale, so it only
                        // computes from mutableData.
                        mutableData.setValue((unread instanceof Number ? ((Number) unread).longValue() : 0) + 1);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        // A failed transaction is only logged; the message and headers stay
                        // written.
                        if (databaseError != null) {
                            Log.e("SendChatMessage", databaseError.getMessage());
                        }
                    }
                });
    }

    private void sendPush(String token, String title, String body, String type, String chatId, String senderUid) {
        JSONObject json = new JSONObject();
        // If a put throws, the request is still built from the fields added before it.
        try {
            json.put("to", token);
            json.put("title", title);
            json.put("body", body);
            json.put("type", type);
            json.put("chatId", chatId);
            json.put("senderUid", senderUid);
        } catch (JSONException e) {
            Log.e("SendChatMessage", e.getMessage());
        }

        // The endpoint address comes from a string resource, so it can differ between builds
        // without code changes.
        Request request = new Request.Builder()
                .url(mContext.getString(R.string.push_endpoint_url))
                .post(RequestBody.create(JSON, json.toString()))
                .build();

        // enqueue runs the call on OkHttp's background threads, so these callbacks don't run on
        // the main thread and mustn't touch views.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("SendChatMessage", "push: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    Log.e("SendChatMessage", "push: HTTP " + response.code());
                }
                // Closing the response frees its connection for reuse; the body is never read.
                response.close();
            }
        });
    }
}
