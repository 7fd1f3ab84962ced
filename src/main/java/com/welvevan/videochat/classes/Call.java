/*
 * Gson model of a call between two users, A and B. Each side is given as an id, a User object and
 * a paired string. Its "me" and "other" methods resolve the two sides against the id of
 * Session.getUser(), which must be set. getMe and getOther compare against userA's id, while the
 * stream and id variants compare against uA.
 */
package com.welvevan.videochat.classes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvevan.videochat.Session;

public class Call {

    @Expose
    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("status")
    private Integer status;

    @Expose
    @SerializedName("is_reported")
    private boolean isReported;

    /**
     * uA and uB pair with usA and usB: the accessors below return usA for the side whose id is uA.
     */
    @Expose
    @SerializedName("u_a")
    private Long uA;

    @Expose
    @SerializedName("u_b")
    private Long uB;

    @Expose
    @SerializedName("us_a")
    private String usA;

    @Expose
    @SerializedName("us_b")
    private String usB;

    @Expose
    @SerializedName("time")
    private Integer time;

    @Expose
    @SerializedName("second")
    private Integer second;

    @Expose
    @SerializedName("user_a")
    private User userA;

    @Expose
    @SerializedName("user_b")
    private User userB;

    /**
     * second must be non-null, since unboxing null throws. For example, 3725 gives 1, 2 and 5,
     * formatted "01:02:05". Hours are not capped, so 90000 gives "25:00:00".
     */
    public String getTimeInfo() {
        int hours = getSecond() / 3600;
        int minutes = (getSecond() % 3600) / 60;
        int seconds = getSecond() % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);

    }

    /**
     * Ids are compared as strings, so two Long objects with equal values match. A session user
     * equal to neither side falls through to userB here and to userA in getOther.
     */
    public User getMe() {
        if (String.valueOf(Session.getUser().getId()).equals(String.valueOf(getUserA().getId()))) {
            return getUserA();
        }
        return getUserB();
    }

    public User getOther() {
        if (String.valueOf(Session.getUser().getId()).equals(String.valueOf(getUserA().getId()))) {
            return getUserB();
        }
        return getUserA();
    }
    /**
     * Reads only uA, usA and usB, so it works even when userA and userB were not parsed.
     */
    public String getMeStreamId() {
        if (String.valueOf(Session.getUser().getId()).equals(String.valueOf(getuA()))) {
            return getUsA();
        }
        return getUsB();
    }
    public String getOtherStreamId() {
        if (String.valueOf(Session.getUser().getId()).equals(String.valueOf(getuA()))) {
            return getUsB();
        }
        return getUsA();
    }

    public Long getOtherUserId() {
        if (String.valueOf(Session.getUser().getId()).equals(String.valueOf(getuA()))) {
            return getuB();
        }
        return getuA();
    }

    /**
     * Returns uB whenever the session user is not uA, without checking that it matches uB.
     */
    public Long getMeUserId() {
        if (String.valueOf(Session.getUser().getId()).equals(String.valueOf(getuA()))) {
            return getuA();
        }
        return getuB();
    }

    public boolean isReported() {
        return isReported;
    }

    public void setReported(boolean reported) {
        isReported = reported;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getuA() {
        return uA;
    }

    public void setuA(Long uA) {
        this.uA = uA;
    }

    public Long getuB() {
        return uB;
    }

    public void setuB(Long uB) {
        this.uB = uB;
    }

    public String getUsA() {
        return usA;
    }

    public void setUsA(String usA) {
        this.usA = usA;
    }

    public String getUsB() {
        return usB;
    }

    public void setUsB(String usB) {
        this.usB = usB;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    public Integer getSecond() {
        return second;
    }

    public void setSecond(Integer second) {
        this.second = second;
    }

    public User getUserA() {
        return userA;
    }

    public void setUserA(User userA) {
        this.userA = userA;
    }

    public User getUserB() {
        return userB;
    }

    public void setUserB(User userB) {
        this.userB = userB;
    }


}
