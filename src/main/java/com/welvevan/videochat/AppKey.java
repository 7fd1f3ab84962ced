/*
 * Shared string constants used as lookup keys: one named USER, a set prefixed CONFIG_ for settings
 * such as search timing, chat pending time, credit costs and filters, and a contact mail key.
 */
package com.welvevan.videochat;

/**
 * Application key settings
 */
public interface AppKey {

    String USER = "USER";

    /**
     * Interface fields are implicitly public static final, so any class reads them as AppKey.X
     * without implementing the interface.
     */
    String CONFIG_SEEK_TIME = "seek_time";

    String CONFIG_NEW_SEARCHING_TIME = "new_searching_time";

    String CONFIG_SEARCHING_TIMEOUT = "searching_time_out";

    String CONFIG_CHAT_AFTER_PENDING_TIME = "after_pending_tıme";

    String CONFIG_CHAT_BEFORE_PENDING_TIME = "before_pending_tıme";

    String CONFIG_CHAT_CREDIT = "chat_credit";

    String CONFIG_FILTER_GENDER = "filter_gender";

    String CONFIG_FILTER_AGE = "filter_age";

    String CONFIG_FILTER_COUNTRY = "filter_country";

    String CONFIG_FILTER_LANGUAGE = "filter_language";

    String CONFIG_DAILY_CREDIT = "daily_credit";

    String CONFIG_DAILY_CREDIT_TIME = "daily_credit_time";

    String CONFIG_NO_FOLLOW_MESSAGE_CREDIT = "no_follow_message_credit";

    String CONFIG_SEND_MESSAGE_CREDIT = "send_message_credit";

    String CONFIG_LAST_USER_SKIP_TIME = "last_user_skip_time";

    String CONTACT_MAIL = "contact_mail";

}
