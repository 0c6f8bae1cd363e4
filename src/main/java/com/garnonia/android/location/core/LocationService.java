/*
 * Runs AMap location updates through a single app-wide instance and keeps the latest fix and
 * address for callers. startLocation creates the client lazily through initClient, and each fix
 * goes to LocationChangeListener. On success the listener stores country, city and city code and
 * calls reverseGeocode; the asynchronous geocode result becomes LocationResolver JSON, which
 * setAddressJson caches as a "Y" response. A failed fix caches an "N" response carrying the error
 * text instead. getAddressJson returns that cache, starting location if it is empty, and
 * stopLocation tears the client down and drops the instance.
 */
package com.garnonia.android.location.core;

import android.content.Context;
import android.location.LocationManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.garnonia.android.MyApplication;
import com.garnonia.android.response.BaseResponse;
import com.garnonia.android.util.Logger;

import org.json.JSONObject;

/**
 * 定位管理辅助类
 */
public class LocationService {
    private static LocationService instance = null;
    /**
     * Monitor for the double-checked creation in getInstance; the instance methods marked
     * synchronized lock the instance itself instead.
     */
    private static Object lock = new Object();
    private AMapLocationClient client = null;
    private AMapLocationClientOption clientOption = null;
    private GeocodeSearch geocodeSearch;
    /**
     * Index 0 is latitude and index 1 is longitude, as reverseGeocode and updateLocation store
     * them.
     */
    private double[] lastLatLng;
    /**
     * Serialized BaseResponse text returned by getAddressJson. It is null until the first fix or
     * geocode result arrives, and again after stopLocation.
     */
    private String cachedAddress;
    private String country = "";
    private String city = "";
    private String cityCode = "";
    private float accuracy;

    private AMapLocationListener locationListener;

    private LocationService() {
    }

    public static LocationService getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LocationService();
                }
            }
        }
        return instance;
    }

    private void initClient() {
        client = new AMapLocationClient(MyApplication.getAppContext());
        locationListener = new LocationChangeListener();
        client.setLocationListener(locationListener);
        clientOption = new AMapLocationClientOption();
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        // Asks for a fix every 2000 ms, with address fields filled in so the listener can read
        // country, city and city code.
        clientOption.setInterval(2000);
        clientOption.setNeedAddress(true);
        client.setLocationOption(clientOption);
        geocodeSearch = new GeocodeSearch(MyApplication.getAppContext());
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {

            }

            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // 1000 表示逆地理编码成功
                if (rCode == 1000) {
                    LocationResolver locationResolver = new LocationResolver();
                    // accuracy is read when this callback runs, not when the query was sent, so it
                    // holds whatever the most recent fix stored.
                    locationResolver.fillFromRegeocode(result, getCountry(), accuracy);
                    setAddressJson(locationResolver.toJson());
                } else {
                    Logger.logDebug("global onSearched fail");
                }
            }
        });
    }

    /**
     * Records the point, then asks AMap for the address within a search radius of 200 using AMap
     * coordinates. The answer arrives later in onRegeocodeSearched, so this returns before any
     * address is cached. geocodeSearch exists only after startLocation has run initClient.
     */
    public synchronized void reverseGeocode(double latitude, double longitude) {
        lastLatLng = new double[]{latitude, longitude};
        LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
    }

    /**
     * Stores the point only; the app-wide address is left as it is.
     */
    public synchronized void updateLocation(double latitude, double longitude) {
        lastLatLng = new double[]{latitude, longitude};
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public synchronized void setCountry(String country) {
        this.country = country;
    }

    /**
     * A null response is ignored, so the previously cached address stays.
     */
    public synchronized void setAddressJson(JSONObject response) {
        if (response != null) {
            this.cachedAddress = BaseResponse.create("Y").setReturnData(response).toJsonString();
        }
    }

    /**
     * The client is built on the first call and again after stopLocation; a client that is already
     * running is not started a second time.
     */
    public void startLocation() {
        if (client == null) {
            initClient();
        }
        if (!client.isStarted()) {
            client.startLocation();
        }
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Besides stopping updates, this clears the cache and the singleton, so the next getInstance
     * returns a new service with no stored point or country. It does nothing when location was
     * never started.
     */
    public void stopLocation() {
        if (client != null) {
            client.stopLocation();
            client.onDestroy();
            client = null;
            cachedAddress = null;
            instance = null;
        }
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    /**
     * The call that starts location can still return null, because the cache is filled only by
     * later callbacks.
     */
    public String getAddressJson() {
        if (cachedAddress == null) {
            startLocation();
        }
        return this.cachedAddress;
    }

    /**
     * Null until the first successful fix or updateLocation call.
     */
    public synchronized double[] getLatLng() {
        return this.lastLatLng;
    }

    public synchronized String getCountry() {
        return this.country;
    }

    public float getAccuracy() {
        return this.accuracy;
    }

    /**
     * Any exception, such as a missing system service, is logged and reported as disabled.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Logger.log(e.getMessage());
            return false;
        }
    }

    private class LocationChangeListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location != null) {
                BaseResponse mResponse = BaseResponse.empty();
                // A non-zero error code replaces the cache with an "N" response carrying the error
                // text, even if a good address was cached before.
                if (location.getErrorCode() != 0) {
                    mResponse.setResultFlag("N").setMessage(location.getErrorInfo());
                    cachedAddress = mResponse.toJsonString();
                } else {
                    setCountry(location.getCountry());
                    setCity(location.getCity());
                    setCityCode(location.getCityCode());
                    // Country, city and city code are stored first so they are in place when the
                    // geocode callback reads getCountry.
                    reverseGeocode(location.getLatitude(), location.getLongitude());
                    setAccuracy(location.getAccuracy());
                }
            }
        }
    }
}
