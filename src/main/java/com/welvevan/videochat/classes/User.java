package com.welvevan.videochat.classes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvevan.videochat.AppKey;
import com.welvevan.videochat.AppUrl;
import com.welvevan.videochat.ConfigSync;
import com.welvevan.videochat.CountrySync;
import com.welvevan.videochat.R;
import com.welvevan.videochat.TypeHelper;

import java.util.List;

/**
 * A user as the server sends it. is_followed is relative to the session user: on a profile or a
 * conversation it says whether the session user follows this user, and on the session user's own
 * side of a call whether it follows the other side. The f_ fields are the search filters.
 */
public class User {
    @Expose
    @SerializedName("id")
    private Long id;
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("user_name")
    private String userName;
    @Expose
    @SerializedName("gender")
    private Integer gender;
    @Expose
    @SerializedName("country")
    private String country;
    @Expose
    @SerializedName("language")
    private String language;
    /**
     * Seconds since the epoch; 0 when no birthday is set, and then age is 0 too.
     */
    @Expose
    @SerializedName("birthday")
    private long birthday;
    @Expose
    @SerializedName("age")
    private Integer age;
    /**
     * File name of the picture under the AppUrl icon paths; null when there is none.
     */
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("credit")
    private int credit;
    @Expose
    @SerializedName("authority")
    private int authority;
    @Expose
    @SerializedName("follow_count")
    private Integer followCount = 0;
    @Expose
    @SerializedName("follower_count")
    private Integer followerCount = 0;
    @Expose
    @SerializedName("is_followed")
    private boolean isFollowed;
    @Expose
    @SerializedName("ready_for_stream")
    private boolean readyForStream;
    @Expose
    @SerializedName("f_gender")
    private String fGender;
    @Expose
    @SerializedName("f_age_min")
    private Integer fAgeMin;
    @Expose
    @SerializedName("f_age_max")
    private Integer fAgeMax;
    @Expose
    @SerializedName("f_country")
    private List<String> fCountry;
    @Expose
    @SerializedName("f_language")
    private List<String> fLanguage;
    @Expose
    @SerializedName("errors")
    private List<String> errors;

    /**
     * Ids are compared as strings, as in Call and LiveMessage.
     */
    public boolean isMe(Long userId) {
        return String.valueOf(getId()).equals(String.valueOf(userId));
    }

    /**
     * True when the user's authority reaches the given rank (TypeHelper AUTH_ values, whose
     * numbers are the ranks).
     */
    public boolean controlAuth(int type) {
        return authority >= type;
    }

    /**
     * Badge for a VIP, verified, moderator or admin user; null for a normal user.
     */
    public Integer getAuthorityIcon() {
        if (authority >= TypeHelper.AUTH_VERIFIED_USER)
            return R.drawable.vip_2;
        if (authority >= TypeHelper.AUTH_VIP_1)
            return R.drawable.vip_1;
        return null;
    }

    /**
     * The line under a name: age and country name, each left out when unknown.
     */
    public String getUserExtra() {
        String countryName = CountrySync.get(country);
        String ageText = age == null || age == 0 ? null : String.valueOf(age);
        if (ageText == null)
            return countryName == null ? "" : countryName;
        return countryName == null ? ageText : ageText + ", " + countryName;
    }

    public String getMiddleIcon() {
        return image == null ? null : AppUrl.MIDDLE_ICON + image;
    }

    /**
     * Credit a search costs: the chat credit plus the configured price of each filter in use.
     */
    public int getFCredit() {
        int fCredit = ConfigSync.get(AppKey.CONFIG_CHAT_CREDIT, 0);
        if (fGender != null)
            fCredit += ConfigSync.get(AppKey.CONFIG_FILTER_GENDER, 3);
        if (fAgeMin != null && fAgeMax != null)
            fCredit += ConfigSync.get(AppKey.CONFIG_FILTER_AGE, 3);
        if (fCountry != null && !fCountry.isEmpty())
            fCredit += ConfigSync.get(AppKey.CONFIG_FILTER_COUNTRY, 0);
        if (fLanguage != null && !fLanguage.isEmpty())
            fCredit += ConfigSync.get(AppKey.CONFIG_FILTER_LANGUAGE, 0);
        return fCredit;
    }

    public boolean readyForStream() {
        return readyForStream;
    }

    public void readyForStream(boolean readyForStream) {
        this.readyForStream = readyForStream;
    }

    public Long getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public long getBirthday() {
        return birthday;
    }

    public Integer getAge() {
        return age;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public Integer getFollowCount() {
        return followCount;
    }

    public Integer getFollowerCount() {
        return followerCount;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    /**
     * Same flag as isFollowed, read by the conversation screen for the other user.
     */
    public boolean isItFollowed() {
        return isFollowed;
    }

    public void setIsFollowed(boolean isFollowed) {
        this.isFollowed = isFollowed;
    }

    public String getFGender() {
        return fGender;
    }

    public void setFGender(String fGender) {
        this.fGender = fGender;
    }

    public Integer getfAgeMin() {
        return fAgeMin;
    }

    public void setfAgeMin(Integer fAgeMin) {
        this.fAgeMin = fAgeMin;
    }

    public Integer getfAgeMax() {
        return fAgeMax;
    }

    public void setfAgeMax(Integer fAgeMax) {
        this.fAgeMax = fAgeMax;
    }

    public List<String> getFCountry() {
        return fCountry;
    }

    public void setFCountry(List<String> fCountry) {
        this.fCountry = fCountry;
    }

    public List<String> getFLanguage() {
        return fLanguage;
    }

    public void setFLanguage(List<String> fLanguage) {
        this.fLanguage = fLanguage;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
