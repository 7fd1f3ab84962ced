/* Stand-in for android-gif-drawable (pl.droidsonroids.gif), whose decoder is native code that cannot run on this host: GIFs show as still images. */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * The resource as a still image. It plays until stopped, and one loop (number 0) completes
 * LOOP_MILLIS after each listener is added, on the main looper, unless it was stopped first.
 */
public class GifDrawable extends BitmapDrawable {
    private static final long LOOP_MILLIS = 2500;
    private boolean playing = true;

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        super(res, BitmapFactory.decodeResource(res, id));
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
    }

    public void addAnimationListener(final AnimationListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playing) listener.onAnimationCompleted(0);
            }
        }, LOOP_MILLIS);
    }
}
