// Stand-in for the AMap map SDK's AMap (com.amap.api.maps): the map controller without a renderer.
// It keeps the camera position and the markers, reports "loaded" once its view first resumes,
// reports camera moves that change the position, and, with my-location enabled, reports the fixes
// of Android's LocationManager (GPS and network) while resumed.
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);

        void onCameraChangeFinish(CameraPosition cameraPosition);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    // The map opens on a default centre (Beijing) until the camera is moved.
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    private boolean resumed;
    private boolean loaded;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapLoadedListener mapLoadedListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    /**
     * The move applies at once; the listener hears of it afterwards on the main thread, and only
     * when the position changed.
     */
    public void moveCamera(CameraUpdate update) {
        final CameraPosition to = update.position;
        if (to.target.latitude == camera.target.latitude && to.target.longitude == camera.target.longitude
                && to.zoom == camera.zoom && to.tilt == camera.tilt && to.bearing == camera.bearing) {
            return;
        }
        camera = to;
        handler.post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(to);
                cameraChangeListener.onCameraChangeFinish(to);
            }
        });
    }

    /**
     * Only the style's interval is read here, in startLocationUpdates. Its location type is kept
     * but ignored, so fixes never move the camera. In the AMap SDK, the default type keeps the map
     * centred on the device as it moves.
     */
    public void setMyLocationStyle(MyLocationStyle style) {
        this.myLocationStyle = style;
    }

    public void setMyLocationEnabled(boolean enabled) {
        stopLocationUpdates();
        myLocationEnabled = enabled;
        startLocationUpdates();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        this.mapLoadedListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.myLocationChangeListener = listener;
    }

    void onResume() {
        resumed = true;
        startLocationUpdates();
        if (!loaded) {
            loaded = true;
            handler.post(() -> {
                if (mapLoadedListener != null) {
                    mapLoadedListener.onMapLoaded();
                }
            });
        }
    }

    void onPause() {
        stopLocationUpdates();
        resumed = false;
    }

    void onDestroy() {
        onPause();
        handler.removeCallbacksAndMessages(null);
        markers.clear();
    }

    private void startLocationUpdates() {
        if (!resumed || !myLocationEnabled) {
            return;
        }
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    // These are the raw WGS-84 fixes of Android's providers. The AMap SDK gives
                    // its location in mainland China in GCJ-02 coordinates, so a fix reported here
                    // need not line up with the SDK's map coordinates.
                    manager.requestLocationUpdates(provider, myLocationStyle.getInterval(), 0f, fixListener,
                            Looper.getMainLooper());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no location permission or no such provider: the map simply gets no fixes
            }
        }
    }

    private void stopLocationUpdates() {
        if (resumed && myLocationEnabled) {
            LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(fixListener);
        }
    }
}
