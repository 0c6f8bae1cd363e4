// Stand-in for the AMap map SDK's BitmapDescriptor (com.amap.api.maps.model): a marker image,
// kept as its drawable resource id (the stand-in map draws nothing).
package com.amap.api.maps.model;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
