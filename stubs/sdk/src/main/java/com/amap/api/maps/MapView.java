// Stand-in for AMap's 3D map view: not the vendor's code. The real one is a native renderer; this is a plain
// View that draws nothing of its own and hands out the AMap that keeps the map's state. The lifecycle calls the
// map screens forward have nothing to start or release here.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class MapView extends View {
    private AMap map;

    public MapView(Context context) {
        super(context);
    }

    public AMap getMap() {
        if (map == null) map = new AMap(this);
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
