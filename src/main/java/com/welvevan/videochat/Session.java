package com.welvevan.videochat;

import com.telnenor.api.ManraApi;
import com.welvevan.videochat.classes.User;

/**
 * The signed-in user, kept in memory and in the preferences under AppKey.USER so that it outlives
 * the process, and the running MainActivity.
 */
public class Session {
    private static User user;
    private static MainActivity mainActivity;

    /**
     * Reads the stored user back on first use; null before the first sign-in and after logout.
     */
    public static User getUser() {
        if (user == null)
            user = ManraApi.getObject(AppKey.USER, User.class);
        return user;
    }

    public static void setUser(User user) {
        Session.user = user;
        ManraApi.getShared().newEntry(AppKey.USER, ManraApi.getGson().toJson(user));
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(MainActivity mainActivity) {
        Session.mainActivity = mainActivity;
    }

    /**
     * Forgets the user and the session headers that requests carry.
     */
    public static void logout() {
        user = null;
        ManraApi.getShared().remove(AppKey.USER);
        ManraApi.clearHeaders();
    }
}
