// Stand-in for the AMap map SDK's MarkerOptions (com.amap.api.maps.model): what a new marker shows.
package com.amap.api.maps.model;

public class MarkerOptions {
    boolean draggable;
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
