/*
 * Maps a chat message to and from the Realtime Database through its public getters and setters.
 * messageId is set by callers and is not read from or written to the stored node.
 */
package com.soltevik.util.appUtils;

import com.google.firebase.database.Exclude;

/**
 * A chat message stored under chatMessages/<chatId>/<messageId> as
 * {senderUid, messageText, messageTimestamp, messageType, relatedRequestId}.
 * messageType is "chatMessage", "requestRelated" or "nearbyAlertFromVendor".
 */
public class Message {
    private String messageId;
    private String senderUid;
    private String messageText;
    private long messageTimestamp;
    private String messageType;
    private String relatedRequestId;

    /**
     * The database mapper needs this no-argument constructor to build a Message from a snapshot.
     */
    public Message() {
    }

    @Exclude
    public void setMessageId(String messageId) { this.messageId = messageId; }

    public String getSenderUid() { return senderUid; }
    public void setSenderUid(String senderUid) { this.senderUid = senderUid; }

    public String getMessageText() { return messageText; }
    public void setMessageText(String messageText) { this.messageText = messageText; }

    /**
     * Read back as milliseconds since the epoch, filled in by the server because SendChatMessage
     * writes ServerValue.TIMESTAMP.
     */
    public long getMessageTimestamp() { return messageTimestamp; }
    public void setMessageTimestamp(long messageTimestamp) { this.messageTimestamp = messageTimestamp; }

    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }

    public String getRelatedRequestId() { return relatedRequestId; }
    public void setRelatedRequestId(String relatedRequestId) { this.relatedRequestId = relatedRequestId; }
}
