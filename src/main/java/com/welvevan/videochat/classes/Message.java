package com.welvevan.videochat.classes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvevan.videochat.Session;

/**
 * One private message of a conversation (messages_id). time is in seconds.
 */
public class Message {
    @Expose
    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("messages_id")
    private Long messagesId;

    @Expose
    @SerializedName("user_id")
    private Long userId;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("time")
    private Long time;

    /**
     * True when the session user wrote it; ids are compared as strings, as in LiveMessage.
     */
    public boolean isMe() {
        return String.valueOf(Session.getUser().getId()).equals(String.valueOf(userId));
    }

    public Long getId() {
        return id;
    }

    public Long getMessagesId() {
        return messagesId;
    }

    public String getMessage() {
        return message;
    }

    public Long getTime() {
        return time;
    }
}
