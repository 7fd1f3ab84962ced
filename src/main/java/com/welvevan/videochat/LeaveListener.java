/*
 * Single-method callback whose onLeave returns a boolean to its caller.
 */
package com.welvevan.videochat;

public interface LeaveListener {
    boolean onLeave();
}
