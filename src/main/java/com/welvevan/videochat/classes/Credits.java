/*
 * Gson model of two string lists read from the inapps and subs keys. Both start empty, so a
 * response without a key leaves an empty list rather than null.
 */
package com.welvevan.videochat.classes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Credits {
    @Expose
    @SerializedName("inapps")
    private List<String> inapps = new ArrayList<>();
    @Expose
    @SerializedName("subs")
    private List<String> subs = new ArrayList<>();

    public List<String> getInapps() {
        return inapps;
    }

    public void setInapps(List<String> inapps) {
        this.inapps = inapps;
    }

    public List<String> getSubs() {
        return subs;
    }

    public void setSubs(List<String> subs) {
        this.subs = subs;
    }
}
