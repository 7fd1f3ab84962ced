package com.welvevan.videochat.classes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Follow record returned by follow and unFollow: user_id follows follow_id. The callers only
 * check that a record came back.
 */
public class Follow {
    @Expose
    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("user_id")
    private Long userId;

    @Expose
    @SerializedName("follow_id")
    private Long followId;
}
