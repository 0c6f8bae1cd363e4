/*
 * Holds one resolved address and turns it into a JSON object. A caller fills it either from a
 * single AMap POI through fillFromPoi or from a reverse-geocode result through fillFromRegeocode,
 * then calls toJson. Both fill methods take the country and accuracy separately, since neither
 * source supplies them here. The location service uses the regeocode path and caches the resulting
 * JSON. Each fill call overwrites only the fields it assigns, so fields it skips keep their
 * earlier or default values.
 */
package com.garnonia.android.location.core;

import android.text.TextUtils;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.garnonia.android.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置信息捕获实体类
 */
public class LocationResolver {
    private String country;
    private String province;
    private String city;
    private String district;
    private String street;
    private String streetNumber;
    private String poiName;
    private String formatAddress;
    private String cityCode;
    private String streetAddress;
    private double longitude;
    private double latitude;
    private float accuracy;

    /**
     * JSON key names used by toJson; keyStreet writes the street as "streetName", and
     * keyLocationDescribe carries formatAddress.
     */
    private String keyLongitude = "lon";
    private String keyLatitude = "lat";
    private String keyCountry = "country";
    private String keyProvince = "province";
    private String keyCity = "city";
    private String keyDistrict = "district";
    private String keyStreet = "streetName";
    private String keyStreetNumber = "streetNumber";
    private String keyPoiName = "poiName";
    private String keyLocationDescribe = "locationDescribe";
    private String keyAccuracy = "accuracy";


    public double getLongitude() {
        return this.longitude;
    }

    /**
     * A null poiItem only logs and leaves every field unchanged. The POI snippet becomes
     * streetAddress, and this path sets no street or streetNumber, so on a fresh resolver toJson
     * leaves those keys out.
     */
    public void fillFromPoi(PoiItem poiItem, String country, float accuracy) {
        if (poiItem != null) {
            this.province = poiItem.getProvinceName();
            this.city = poiItem.getCityName();
            this.cityCode = poiItem.getCityCode();
            this.poiName = poiItem.getTitle();
            this.longitude = poiItem.getLatLonPoint().getLongitude();
            this.latitude = poiItem.getLatLonPoint().getLatitude();
            this.streetAddress = poiItem.getSnippet();
            // buildAddress reads province, city and streetAddress, so it must run after those
            // three are assigned above; moving it earlier would build the address from stale or
            // null values.
            this.formatAddress = buildAddress();
            this.district = poiItem.getAdName();
            this.country = country;
            this.accuracy = accuracy;
        } else {
            Logger.log("poiItem is null");
        }
    }

    public void fillFromRegeocode(RegeocodeResult regeocodeResult, String country, float accuracy) {
        if (regeocodeResult != null) {
            RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
            List<PoiItem> pois = address.getPois();
            address.getAois();
            this.province = address.getProvince();
            this.city = address.getCity();
            this.cityCode = address.getCityCode();
            this.street = address.getStreetNumber().getStreet();
            this.streetNumber = address.getStreetNumber().getNumber();
            this.streetAddress = street + streetNumber;
            // Coordinates come only from the first nearby POI; with no POIs, longitude and
            // latitude keep their previous values, which are 0.0 on a fresh resolver.
            if (pois != null && pois.size() > 0) {
                PoiItem item = pois.get(0);
                this.poiName = item.getTitle();
                this.longitude = item.getLatLonPoint().getLongitude();
                this.latitude = item.getLatLonPoint().getLatitude();
            }
            // Unlike fillFromPoi, the display address comes straight from the geocoder rather than
            // from buildAddress.
            this.formatAddress = address.getFormatAddress();
            this.country = country;
            this.district = address.getDistrict();
            this.accuracy = accuracy;
        } else {
            Logger.log("regeocodeResult is null");
        }
    }

    public double getLatitude() {
        return this.latitude;
    }

    public String getPoiName() {
        return this.poiName;
    }

    public String getCityCode() {
        return this.cityCode;
    }

    /**
     * Joins province, city and streetAddress with no separator, skipping city when it repeats a
     * non-empty province: province "A", city "A" and streetAddress "S" give "AS", while city "B"
     * gives "ABS".
     */
    public String buildAddress() {

        StringBuilder builder = new StringBuilder();
        builder.append(province);
        if (TextUtils.isEmpty(province) || !province.equals(city)) {
            builder.append(city);
        }
        builder.append(streetAddress);
        return builder.toString();
    }

    /**
     * Coordinates and accuracy are written as strings, e.g. longitude 121.5 becomes "121.5"; a
     * null text field removes its key instead of storing a null. If put throws, the object comes
     * back with only the keys put before that point.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(keyLongitude, String.valueOf(longitude));
            json.put(keyLatitude, String.valueOf(latitude));
            json.put(keyCountry, country);
            json.put(keyProvince, province);
            json.put(keyCity, city);
            json.put(keyDistrict, district);
            json.put(keyStreet, street);
            json.put(keyStreetNumber, streetNumber);
            json.put(keyPoiName, poiName);
            json.put(keyLocationDescribe, formatAddress);
            json.put(keyAccuracy, String.valueOf(accuracy));
        } catch (JSONException e) {
        }
        return json;
    }
}
