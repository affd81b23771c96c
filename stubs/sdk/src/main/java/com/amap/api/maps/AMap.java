// Stand-in for AMap's map controller: not the vendor's code. Nothing is rendered: it keeps the state the map
// screens set (camera, map type, buildings switch, markers, polylines, UI settings, listeners), tells the camera
// change listener of each camera move, answers what the view shows (projection), and takes screenshots of the plain MapView.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(39.9042, 116.4074), 10f, 0f, 0f);
    private int mapType = 1;
    private boolean buildingsShown = true;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void showBuildings(boolean show) {
        buildingsShown = show;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, view.getWidth(), view.getHeight());
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMapScreenMarkers() {
        // This stub returns every added marker, whatever the camera shows; AMap's own returns only
        // the markers in the visible screen area.
        return new ArrayList<>(markers);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition, view.getWidth(), view.getHeight());
        OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null) {
            listener.onCameraChange(cameraPosition);
            listener.onCameraChangeFinish(cameraPosition);
        }
    }

    /** Nothing is drawn, so there are no frames to animate through: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // This stub stores the listener but never calls it, since nothing is drawn to tap; AMap
        // calls it when a marker is tapped.
        markerClickListener = listener;
    }

    /** Draws the MapView into a bitmap of its size; before it is laid out there is none, and null is handed on. */
    public void getMapScreenShot(OnMapScreenShotListener listener) {
        Bitmap bitmap = null;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        listener.onMapScreenShot(bitmap);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }
}
