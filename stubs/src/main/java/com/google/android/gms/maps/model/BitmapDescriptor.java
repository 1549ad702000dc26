// Stand-in for the Google Play services maps SDK's BitmapDescriptor, not the real SDK: it keeps the
// resource id or bitmap that BitmapDescriptorFactory got.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
