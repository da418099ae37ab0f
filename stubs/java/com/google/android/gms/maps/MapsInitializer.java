// Stand-in for com.google.android.gms.maps.MapsInitializer (play-services-maps, which needs Play
// services and its renderer, neither of which exists under Robolectric): the stand-in factories
// need no setup, so it always reports success (ConnectionResult.SUCCESS, 0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
