// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps, which needs
// Play services and its renderer, neither of which exists under Robolectric): holds a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For tests: the image. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
