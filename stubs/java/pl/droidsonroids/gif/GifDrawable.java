// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable), whose served package
// decodes GIFs natively and cannot load under Robolectric: shows the resource's first frame, decoded
// by BitmapFactory, without animating.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, firstFrame(res, id));
    }

    private static Bitmap firstFrame(Resources res, int id) throws IOException {
        Bitmap frame = BitmapFactory.decodeResource(res, id);
        if (frame == null) {
            throw new IOException("cannot decode GIF resource " + id);
        }
        return frame;
    }
}
