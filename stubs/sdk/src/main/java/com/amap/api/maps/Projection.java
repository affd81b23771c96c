// Stand-in for AMap's map projection: not the vendor's code; the part of the world the map view shows, worked out
// from the camera and the view's size with the Web Mercator projection of 256-pixel tiles (as CameraUpdate fits it).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int widthPx;
    private final int heightPx;

    Projection(CameraPosition camera, int widthPx, int heightPx) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }

    /** Before the view is laid out it shows nothing: the box is the camera's target alone. */
    public VisibleRegion getVisibleRegion() {
        // Tilt and bearing are ignored, so the box is the flat, north-up view; AMap's projection
        // takes both into account.
        double worldPx = 256.0 * Math.pow(2, camera.zoom);
        double halfLng = widthPx / worldPx * 180.0;
        double centerY = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(camera.target.latitude) / 2));
        double halfY = heightPx / worldPx * Math.PI;
        LatLngBounds bounds = LatLngBounds.builder()
                .include(new LatLng(latitudeOf(centerY - halfY), camera.target.longitude - halfLng))
                .include(new LatLng(latitudeOf(centerY + halfY), camera.target.longitude + halfLng))
                .build();
        return new VisibleRegion(bounds);
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }
}
