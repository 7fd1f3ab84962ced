/*
 * Callback taking a session-executed flag and the User it concerns.
 */
package com.welvevan.videochat;

import com.welvevan.videochat.classes.User;

public interface SessionListener {
    void newSession(boolean isSessionExecuted, User user);
}
