// Stand-in for the AMap search SDK's RegeocodeAddress (com.amap.api.services.geocoder): the address
// of a point, taken from the nearest POI of the data file within the radius (all parts empty when
// there is none), and those POIs nearest first.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.PoiTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegeocodeAddress {
    private final List<PoiItem> pois = new ArrayList<>();
    private String province = "";
    private String city = "";
    private String cityCode = "";
    private String district = "";
    private StreetNumber streetNumber = new StreetNumber("", "");

    RegeocodeAddress(List<PoiTable.Row> rows) {
        for (PoiTable.Row row : rows) {
            pois.add(row.poi);
        }
        if (!rows.isEmpty()) {
            PoiItem nearest = rows.get(0).poi;
            province = nearest.getProvinceName();
            city = nearest.getCityName();
            cityCode = nearest.getCityCode();
            district = nearest.getAdName();
            streetNumber = new StreetNumber(rows.get(0).street, rows.get(0).number);
        }
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    /** The data file holds no areas of interest. */
    public List<PoiItem> getAois() {
        return Collections.emptyList();
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public StreetNumber getStreetNumber() {
        return streetNumber;
    }

    /** Province, city (left out when it repeats the province), district, street and number. */
    public String getFormatAddress() {
        return province + (province.equals(city) ? "" : city) + district + streetNumber.getStreet()
                + streetNumber.getNumber();
    }
}
