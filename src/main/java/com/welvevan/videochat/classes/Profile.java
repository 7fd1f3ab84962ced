/*
 * Gson model pairing a User with their gifts and three counters.
 */
package com.welvevan.videochat.classes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    @Expose
    @SerializedName("user")
    private User user;

    @Expose
    @SerializedName("gifts")
    private List<Gift> gifts = new ArrayList<>();

    @Expose
    @SerializedName("chat_count")
    private Integer chatCount = 0;

    @Expose
    @SerializedName("owner_like_count")
    private Integer ownerLikeCount = 0;

    @Expose
    @SerializedName("sender_like_count")
    private Integer senderLikeCount = 0;

    /**
     * Gson builds classes lacking a no-argument constructor without calling any constructor or
     * field initializer. So the empty list and zero defaults hold only for objects made here, and
     * a parsed profile missing a key gets null.
     */
    public Profile(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public List<Gift> getGifts() {
        return gifts;
    }

    public Integer getChatCount() {
        return chatCount;
    }

    public Integer getOwnerLikeCount() {
        return ownerLikeCount;
    }

    public Integer getSenderLikeCount() {
        return senderLikeCount;
    }
}
