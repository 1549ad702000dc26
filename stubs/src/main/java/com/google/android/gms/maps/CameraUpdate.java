// Stand-in for the Google Play services maps SDK's CameraUpdate, not the real SDK: a move that
// GoogleMap.moveCamera or animateCamera applies to the map's camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
