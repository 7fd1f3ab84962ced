/* Stand-in for the WebRTC Android library (org.webrtc, libjingle), whose engine is native code that cannot run on this host. */
package org.webrtc;

/** The device camera; this host has one front-facing camera, and no frames come from it. */
public class VideoCapturerAndroid extends VideoCapturer {
    private static final String FRONT = "Camera 1, Facing front, Orientation 270";

    private VideoCapturerAndroid() {
    }

    public static String getNameOfFrontFacingDevice() {
        return FRONT;
    }

    /** Returns the capturer for the named camera, or null when there is no such camera. */
    public static VideoCapturerAndroid create(String deviceName) {
        return FRONT.equals(deviceName) ? new VideoCapturerAndroid() : null;
    }
}
