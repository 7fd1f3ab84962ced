/* Stand-in for android-gif-drawable (pl.droidsonroids.gif), whose decoder is native code that cannot run on this host: GIFs show as still images. */
package pl.droidsonroids.gif;

/** Told when a loop of the animation ends. */
public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
