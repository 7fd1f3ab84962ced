/*
 * Shared constants, inherited by any implementing class: gender, user-state and authorization
 * codes, event-name strings, and one product id.
 */
package com.welvevan.videochat;

public interface TypeHelper {
    int WOMAN = 0;
    int MAN = 1;
    int UNKNOWN_GENDER = -1;

    int BANNED = -1;
    int OFFLINE = 0;
    int ONLINE = 1;
    int SEARCHING = 2;
    int IN_CHAT = 3;

    /**
     * These are declared out of numeric order; by value the levels run normal 0, VIP 1 5, verified
     * 10, moderator 15, admin 20.
     */
    int AUTH_NORMAL = 0;
    int AUTH_ADMIN = 20;
    int AUTH_VERIFIED_USER = 10;
    int AUTH_VIP_1 = 5;
    int MODERATOR = 15;


    String FIRST_ONLINE = "first_online";
    String SEEK_TIME_OUT = "seek_time_out";
    String LIVE_MESSAGE = "live_message";
    String NEW_CALL = "new_call";
    String NEW_GIFT = "new_gift";
    String NEW_STATUS = "new_status";
    String NEW_LIKE = "new_like";
    String FINISH_CALL = "finish_call";
    String FOLLOW_SHOW = "follow_show";
    String UPDATE_CONFIGS = "update_configs";
    String SET_CREDIT = "set_credit";


    String SKU_VIP_1 = "vip_1";
}
