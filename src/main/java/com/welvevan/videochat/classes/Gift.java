/*
 * Gson model of a gift with id, type, credit, count, icon and a GIF flag; sort derives a numeric
 * key from count and type.
 */
package com.welvevan.videochat.classes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Gift {
    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("type")
    private Integer type;

    @Expose
    @SerializedName("credit")
    private Integer credit;

    @Expose
    @SerializedName("count")
    private Integer count;

    @Expose
    @SerializedName("is_gif")
    private boolean isGif;

    @Expose
    @SerializedName("icon_id")
    private Integer iconId = null;

    public Integer getId() {
        return id;
    }

    public Integer getType() {
        return type;
    }

    public Integer getCredit() {
        return credit;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getIconId() {
        return iconId;
    }

    public void setIconId(Integer iconId) {
        this.iconId = iconId;
    }

    public boolean isGif() {
        return isGif;
    }

    /**
     * Type 0 yields count alone, and any other type multiplies: count 3 and type 2 give 6. A null
     * type or count throws on unboxing.
     */
    public Integer sort() {
        if (getType() != 0) {
            return getCount() * getType();
        }
        return getCount();
    }
}
