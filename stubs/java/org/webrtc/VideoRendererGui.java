/* Stand-in for the WebRTC Android library (org.webrtc, libjingle), whose engine is native code that cannot run on this host. */
package org.webrtc;

import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;

/**
 * Places video rectangles on a GL view. Rectangles are percentages of the view. No GL context is
 * made on this host, so nothing is drawn and getEGLContext() gives null.
 */
public class VideoRendererGui {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** One rectangle of the view, with its scaling and mirroring. */
    public static class Renderer implements VideoRenderer.Callbacks {
        public int x, y, width, height;
        public ScalingType scalingType;
        public boolean mirror;

        void set(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
    }

    /**
     * Runs the runnable on the main thread once the view is attached, as the GL context would be
     * ready then; a view already gone again by then gets no surface, so no callback.
     */
    public static void setView(final GLSurfaceView surface, final Runnable eglContextReadyCallback) {
        surface.post(new Runnable() {
            public void run() {
                if (surface.isAttachedToWindow())
                    eglContextReadyCallback.run();
            }
        });
    }

    public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                 ScalingType scalingType, boolean mirror) {
        Renderer renderer = new Renderer();
        renderer.set(x, y, width, height, scalingType, mirror);
        return renderer;
    }

    public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                              ScalingType scalingType, boolean mirror) {
        ((Renderer) renderer).set(x, y, width, height, scalingType, mirror);
    }

    public static EGLContext getEGLContext() {
        return null;
    }
}
