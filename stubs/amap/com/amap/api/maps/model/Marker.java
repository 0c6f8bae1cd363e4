// Stand-in for the AMap map SDK's Marker (com.amap.api.maps.model): a marker kept in its map's list
// (nothing is drawn). A marker placed by pixels stays at that screen point while the map moves.
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> markers;
    final MarkerOptions options;
    int[] pixelPosition;
    float zIndex;
    boolean infoWindowShown;

    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        this.options = options;
        markers.add(this);
    }

    public void setPositionByPixels(int x, int y) {
        pixelPosition = new int[]{x, y};
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void remove() {
        markers.remove(this);
    }
}
