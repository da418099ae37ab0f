// Stand-in for pl.droidsonroids.gif.GifTextView (android-gif-drawable), whose served package
// decodes GIFs natively and cannot load under Robolectric: a plain TextView, so GIF drawables
// set on it show their first frame.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GifTextView extends TextView {

    public GifTextView(Context context) {
        super(context);
    }

    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
