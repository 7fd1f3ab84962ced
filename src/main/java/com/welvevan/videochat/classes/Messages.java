/*
 * Gson model of one conversation entry: id, last activity time, a User, the last Message and a
 * visibility flag. lastMessage, lastTime and isShow have setters, so an entry can be updated in
 * place after parsing, while id and user stay as parsed.
 */
package com.welvevan.videochat.classes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Messages {
    @Expose
    @SerializedName("id")
    private Long id;
    @Expose
    @SerializedName("last_time")
    private Long lastTime;
    @Expose
    @SerializedName("user")
    private User user;
    @Expose
    @SerializedName("last_message")
    private Message lastMessage;
    /**
     * As a primitive boolean, this is false when the key is absent.
     */
    @Expose
    @SerializedName("is_show")
    private boolean isShow;

    public Long getId() {
        return id;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public User getUser() {
        return user;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setLastTime(Long lastTime) {
        this.lastTime = lastTime;
    }
}
