/* Stand-in for android-gif-drawable (pl.droidsonroids.gif), whose decoder is native code that cannot run on this host: GIFs show as still images. */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView meant for a GifDrawable. */
public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
