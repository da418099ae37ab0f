// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps, which
// needs Play services and its renderer, neither of which exists under Robolectric).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
