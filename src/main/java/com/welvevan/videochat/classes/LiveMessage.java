/*
 * Gson model of a chat message between a sender and an owner, each with an id and a stream string.
 * isMe compares the sender with Session.getUser() and decides which side is "me".
 */
package com.welvevan.videochat.classes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvevan.videochat.Session;

public class LiveMessage {
    @Expose
    @SerializedName("chat_id")
    private Long chatId;
    @Expose
    @SerializedName("sender_user_id")
    private Long senderUserId;
    @Expose
    @SerializedName("owner_user_id")
    private Long ownerUserId;
    @Expose
    @SerializedName("sender_stream_id")
    private String senderStreamId;
    @Expose
    @SerializedName("owner_stream_id")
    private String ownerStreamId;
    @Expose
    @SerializedName("message")
    private String message;


    /**
     * Compares as strings, so equal Long values match; a session user must exist.
     */
    public boolean isMe() {
        return String.valueOf(Session.getUser().getId()).equals(String.valueOf(getSenderUserId()));
    }

    /**
     * Example with sender 7 and owner 9: session user 7 gets me 7 and other 9, while any other
     * session user gets me 9 and other 7.
     */
    public Long getMeUserId() {
        if (isMe()) {
            return getSenderUserId();
        }
        return getOwnerUserId();
    }

    public Long getOtherUserId() {
        if (isMe()) {
            return getOwnerUserId();
        }
        return getSenderUserId();
    }

    public Long getChatId() {
        return chatId;
    }

    public String getMessage() {
        return message;
    }

    public Long getSenderUserId() {
        return senderUserId;
    }

    public Long getOwnerUserId() {
        return ownerUserId;
    }

    public String getSenderStreamId() {
        return senderStreamId;
    }

    public String getOwnerStreamId() {
        return ownerStreamId;
    }
}
