/*
 * Builds endpoint addresses by string concatenation: DOMAIN feeds API and STORAGE, and each
 * endpoint or folder constant appends its path to one of those, so changing DOMAIN moves the API,
 * image and flag locations together, while PRIVACY_POLICY, TERMS_OF_USE and SOCKET are set on
 * their own.
 */
package com.welvevan.videochat;

/**
 * Application url settings
 */
public interface AppUrl {

    String DOMAIN = "https://videochat.example";
    /**
     * API ends with a slash, so endpoint names below are appended without one, e.g.
     * REGISTER_OR_LOGIN becomes DOMAIN + "/api/registerOrLogin".
     */
    String API = DOMAIN + "/api/";

    String STORAGE = DOMAIN;
    /**
     * The icon folder constants end in a slash so a file name can be appended directly.
     */
    String BIG_ICON = STORAGE + "/files/imgs/userImages/big/";
    String MIDDLE_ICON = STORAGE + "/files/imgs/userImages/middle/";
    String SMALL_ICON = STORAGE + "/files/imgs/userImages/small/";
    /**
     * CountrySync.getFlag appends a country code and ".png" to this prefix.
     */
    String FLAG = STORAGE + "/imgs/flags/";

    String REGISTER_OR_LOGIN = API + "registerOrLogin";
    String GET_PROFILE = API + "getProfile";
    String NEW_TOKEN = API + "newToken";

    String SEARCH_USER = API + "searchUser";

    String REPORT_CHAT = API + "reportChat";
    String USER_CHATS = API + "userChats";

    String GET_MESSAGES = API + "getMessages";
    String GET_MESSAGESS = API + "getMessagess";
    String GET_MESSAGE = API + "getMessage";

    String GET_CONFIGS = API + "getConfigs";
    String GET_COUNTRIES = API + "getCountries";
    String GET_LANGUAGES = API + "getLanguages";

    String FOLLOW = API + "follow";
    String UN_FOLLOW = API + "unFollow";
    String GET_FOLLOWERS = API + "getFollowers";

    String GET_CREDITS = API + "getCredits";
    String GET_GIFTS = API + "getGifts";
    String GOOGLE_PURCHASE = API + "googlePurchase";

    String PRIVACY_POLICY = "https://docs.google.com/document/d/PRIVACY_POLICY_DOCUMENT_ID/pub";

    String TERMS_OF_USE = "https://docs.google.com/document/d/TERMS_OF_USE_DOCUMENT_ID/pub";

    String SOCKET = "https://chat.videochat.example";

}
