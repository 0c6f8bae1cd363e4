// Stand-in for the AMap map SDK's Projection (com.amap.api.maps): map point to view pixel, in the
// Web Mercator projection with the camera target at the view centre (256 px tiles).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng latLng) {
        double[] point = worldPixels(latLng);
        double[] centre = worldPixels(camera.target);
        return new Point((int) Math.round(width / 2.0 + point[0] - centre[0]),
                (int) Math.round(height / 2.0 + point[1] - centre[1]));
    }

    /**
     * Unlike the SDK, this ignores the camera's tilt and bearing.
     */
    private double[] worldPixels(LatLng latLng) {
        double size = 256 * Math.pow(2, camera.zoom);
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        double x = (latLng.longitude + 180) / 360 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }
}
