// Stand-in for the AMap location SDK's AMapLocationClient (com.amap.api.location): reports the fixes
// of Android's LocationManager for the providers of the option's mode, on the main thread. With
// setNeedAddress, a fix takes country and city from the nearest POI of the search stand-ins' data
// within 3 km. Without permission (error 12) or an enabled provider (error 13), one failed fix is
// reported instead.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.PoiTable;

import java.util.List;

public class AMapLocationClient {
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            AMapLocation location = new AMapLocation(fix);
            if (option.needAddress) {
                List<PoiTable.Row> near = PoiTable.within(fix.getLatitude(), fix.getLongitude(), 3000f);
                if (!near.isEmpty()) {
                    PoiItem poi = near.get(0).poi;
                    location.setAddress(near.get(0).country, poi.getCityName(), poi.getCityCode());
                }
            }
            report(location);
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

    public AMapLocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void startLocation() {
        started = true;
        String[] providers = option.locationMode == AMapLocationClientOption.AMapLocationMode.Battery_Saving
                ? new String[]{LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        boolean requested = false;
        try {
            for (String provider : providers) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, option.interval, 0f, fixListener, Looper.getMainLooper());
                    requested = true;
                }
            }
        } catch (SecurityException e) {
            fail(12, "missing location permission");
            return;
        }
        if (!requested) {
            fail(13, "no location provider enabled");
        }
    }

    public void stopLocation() {
        started = false;
        manager.removeUpdates(fixListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void fail(int errorCode, String errorInfo) {
        final AMapLocation failure = new AMapLocation(errorCode, errorInfo);
        handler.post(() -> report(failure));
    }

    private void report(AMapLocation location) {
        if (started && listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
