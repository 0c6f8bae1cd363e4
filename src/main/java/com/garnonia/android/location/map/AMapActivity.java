/*
 * Lets the user confirm or pick a place on an AMap map, reverse-geocodes it into an address and
 * returns that address to the caller as JSON. Location fixes and, in draggable mode, finished
 * camera moves store coordinates in the LocationService object; refreshLocate reads them,
 * recentres the map and starts an asynchronous reverse geocode. The geocode reply, or a POI picked
 * in PoiSearchActivity under request code 1004, passes through a LocationResolver into jsonResult,
 * cityCode and the address panel. setResult wraps jsonResult in a BaseResponse under the extra
 * "amapResult". With no stored coordinates, a dialog offers the location settings, which return
 * under request code 1005.
 */
package com.garnonia.android.location.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.garnonia.android.BaseActivity;
import com.garnonia.android.response.BaseResponse;
import com.garnonia.android.location.core.LocationResolver;
import com.garnonia.android.location.core.LocationService;
import com.garnonia.android.location.poi.PoiSearchActivity;
import com.garnonia.android.util.Logger;
import com.garnonia.android.saas.R;
import com.garnonia.android.view.CommonDialog;

import org.json.JSONObject;

public class AMapActivity extends BaseActivity implements View.OnClickListener, AMap.OnCameraChangeListener,
        AMap.OnMapLoadedListener, AMap.OnMyLocationChangeListener, GeocodeSearch.OnGeocodeSearchListener {

    private TextView               mTxtAddress;
    private TextView               mTxtDetailAddress;

    private LinearLayout           mLayoutLocationShow;
    private RelativeLayout         mRelPoiFrame;
    private TextView               mTxtSearch;
    private TextView               mTxtPoiSearch;

    /**
     * Last resolved location from a LocationResolver, set by a successful reverse geocode or a
     * picked POI; it stays null until then, and setResult reports flag "N" while it is null or
     * empty.
     */
    private JSONObject             jsonResult;

    private MapView                mMapView;
    private AMap                   mMap;
    private GeocodeSearch          mGeocodeSearch;

    /**
     * City of the last resolved location, sent to PoiSearchActivity as "poiCityCode" to scope the
     * search; null until the first geocode or POI pick.
     */
    private String                 cityCode;

    /**
     * Read from the intent extra "draggable", default false. When true the user chooses the point
     * by panning under a marker fixed at the screen centre and may search POIs; when false the map
     * follows location fixes and a marker is placed at each refreshed point.
     */
    private boolean                draggable;

    /**
     * In draggable mode pinned to the screen centre by pixels; otherwise removed and added again
     * at each refreshed point.
     */
    private Marker                 mLocationMark;
    private LocationService        globalLocationService;
    private CommonDialog           customDialog;

    private boolean                isNeedRefresh = true;

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * @param cameraPosition
     *            地图经纬度
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Registered only in draggable mode, by addCameraChangeListener. The new centre becomes
        // the stored location, so refreshLocate geocodes the point under the fixed marker.
        globalLocationService.updateLocation(cameraPosition.target.latitude, cameraPosition.target.longitude);
        refreshLocate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back icon, the right-hand cancel text and the back key all end with
            // RESULT_CANCELED; only the ensure button returns the resolved address.
            case R.id.img_back:
                setResult(false);
                break;
            case R.id.btn_ensure:
                setResult(true);
                break;
            // Geocodes the stored location again. In draggable mode that is the last camera centre
            // or the first fix, not a new fix, since the fix listener is removed after the first
            // one.
            case R.id.img_re_locate:
                if (mMap != null) {
                    refreshLocate();
                }
                break;
            case R.id.txt_right:
                setResult(false);
                break;
            case R.id.txt_poi_search:
            case R.id.txt_search:
                // The reply arrives in onActivityResult under 1004. These two listeners are set
                // only in draggable mode.
                Intent poiIntent = new Intent(this, PoiSearchActivity.class);
                poiIntent.putExtra("poiCityCode", cityCode);
                startActivityForResult(poiIntent, 1004);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1004:
                if (resultCode == RESULT_OK) {
                    try {
                        // A missing extra or any failure while resolving is only logged, leaving
                        // the previous address and jsonResult in place.
                        PoiItem poiItem = data.getParcelableExtra("selectedPoi");
                        if (poiItem != null) {
                            LocationResolver locationResolver = new LocationResolver();
                            // The POI gives the place; the country and accuracy passed with it are
                            // the ones the location service last stored.
                            locationResolver.fillFromPoi(poiItem, globalLocationService.getCountry(),
                                    globalLocationService.getAccuracy());
                            cityCode = locationResolver.getCityCode();
                            LatLng workPoint = new LatLng(locationResolver.getLatitude(),
                                    locationResolver.getLongitude());
                            // moveCenter changes the camera. In draggable mode that leads to
                            // onCameraChangeFinish and refreshLocate, whose geocode is suppressed
                            // by isNeedRefresh, so it does not overwrite the POI's address;
                            // refreshLocate resets it to true. A search left without a pick keeps
                            // it true, so the next pan is geocoded.
                            isNeedRefresh = false;
                            moveCenter(workPoint);
                            // Replaced so that the ensure button returns the picked POI rather
                            // than the last geocoded point.
                            jsonResult = locationResolver.toJson();
                            refreshLocateInfo(locationResolver.getPoiName(), locationResolver.buildAddress());
                        }
                    } catch (Exception e) {
                        Logger.info(e.getMessage());
                    }
                }
                break;
            case 1005:
                // Back from the location settings opened by the dialog: geocode only if a location
                // has been stored meanwhile; otherwise nothing happens and the dialog stays
                // dismissed.
                if (globalLocationService.getLatLng() != null) {
                    refreshLocate();
                }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the views are wired, because draggable decides which listeners and title
        // texts are set.
        draggable = mSafeIntent.getBooleanExtra("draggable", false);
        setContentView(R.layout.activity_amap);

        setStatusBarColor(R.color.color_ffffff);

        ImageView mIvBack = (ImageView) findViewById(R.id.img_back);
        TextView mTvCenter = (TextView) findViewById(R.id.txt_center);
        TextView mTvRight = (TextView) findViewById(R.id.txt_right);
        Button mBtnEnsure = (Button) findViewById(R.id.btn_ensure);
        ImageView mReLocate = (ImageView) findViewById(R.id.img_re_locate);

        mLayoutLocationShow = (LinearLayout) findViewById(R.id.l_location_show);
        mTxtAddress = (TextView) findViewById(R.id.txt_work_address);
        mTxtDetailAddress = (TextView) findViewById(R.id.txt_detail_address);

        mRelPoiFrame = (RelativeLayout) findViewById(R.id.rel_poi_search_frame);

        mTxtSearch = (TextView) findViewById(R.id.txt_search);
        mTxtPoiSearch = (TextView) findViewById(R.id.txt_poi_search);

        mIvBack.setOnClickListener(this);
        mBtnEnsure.setOnClickListener(this);
        mReLocate.setOnClickListener(this);

        if (draggable) {
            mTvCenter.setText(R.string.saas_new_work_address);
            mTvRight.setText(R.string.saas_cancel);
            mTvRight.setVisibility(View.VISIBLE);
            mRelPoiFrame.setVisibility(View.VISIBLE);
            mTxtPoiSearch.setOnClickListener(this);
            mTxtSearch.setOnClickListener(this);
            mTvRight.setOnClickListener(this);
        } else {
            mTvCenter.setText(R.string.saas_re_locate);
            mRelPoiFrame.setVisibility(View.GONE);
        }

        globalLocationService = LocationService.getInstance();
        // Built once and reused; refreshLocate shows it whenever no location is stored.
        customDialog = initLocateDialog();

        mGeocodeSearch = new GeocodeSearch(this);
        mGeocodeSearch.setOnGeocodeSearchListener(this);

        mMapView = (MapView) findViewById(R.id.map);
        // The MapView needs onCreate with the saved state before initMap calls getMap; the other
        // lifecycle calls are forwarded in onResume, onPause, onSaveInstanceState and onDestroy.
        mMapView.onCreate(savedInstanceState);

        initMap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Dismissed so its window does not outlive the activity.
        if (null != customDialog) {
            customDialog.dismiss();
            customDialog = null;
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }

    @Override
    public void onMapLoaded() {
        Logger.info("onMapLoaded");

        // Draggable mode only pins the centre marker here and waits for the first fix or a camera
        // move to geocode; otherwise the stored location, if any, is geocoded at once, or the
        // settings dialog is shown.
        if (draggable) {
            addMarkerInScreenCenter();
        } else {
            refreshLocate();
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        Logger.info("onMyLocationChange");
        // The service's stored location is updated on each fix, every 2000 ms per initMap. Each
        // fix starts a new reverse geocode and recentres the map. In draggable mode only the first
        // fix does, so later ones do not take away the point the user panned to or picked.
        if (draggable) {
            mMap.setOnMyLocationChangeListener(null);
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Stored so that each later LocationResolver gets the accuracy of the latest fix.
        globalLocationService.setAccuracy(location.getAccuracy());
        globalLocationService.updateLocation(latitude, longitude);
        refreshLocate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected boolean onProgressDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back while the progress dialog is up closes the screen without setting a result, so the
        // caller sees RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onProgressDialogKey(dialog, keyCode, event);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // Dismissed for success and failure alike, ending the dialog shown by refreshLocate.
        dismissProgressDialog();
        // 1000 is the AMap search success code. On any other code the address panel, cityCode and
        // jsonResult keep their previous values.
        if (rCode == 1000) {
            LocationResolver locationResolver = new LocationResolver();
            locationResolver.fillFromRegeocode(regeocodeResult, globalLocationService.getCountry(),
                    globalLocationService.getAccuracy());
            cityCode = locationResolver.getCityCode();
            jsonResult = locationResolver.toJson();
            refreshLocateInfo(locationResolver.getPoiName(), locationResolver.buildAddress());
        } else {
            Logger.warn("AMap onSearched fail");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    private void addCameraChangeListener() {
        // Without this listener, camera moves in normal mode, including those made by moveCenter,
        // never trigger a geocode.
        if (draggable) {
            mMap.setOnCameraChangeListener(this);
        }
    }

    private void addMarkerInScreenCenter() {
        LatLng latLng = mMap.getCameraPosition().target;
        Point screenPosition = mMap.getProjection().toScreenLocation(latLng);

        MarkerOptions markerOptions = new MarkerOptions().draggable(false).position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_icon));
        mLocationMark = mMap.addMarker(markerOptions);
        // Fixing the marker to the pixel of the camera target keeps it at the screen centre while
        // the map pans underneath it, so the centre read in onCameraChangeFinish is the point
        // under the marker.
        mLocationMark.setPositionByPixels(screenPosition.x, screenPosition.y);
        mLocationMark.setZIndex(1.0f);
    }

    private CommonDialog initLocateDialog() {
        // Cancel closes the screen; confirm opens the system location settings, whose return is
        // handled under request code 1005.
        return new CommonDialog.CommonDialogBuilder(mSelf)
                .setMessage(getResources().getString(R.string.saas_permission_location_not_allowed))
                .setNegativeButton(R.string.saas_dialog_cancel, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setPositiveButton(R.string.saas_dialog_ensure, (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 1005);
                }).build();

    }

    private void initMap() {
        // The body runs once; later calls find mMap set and do nothing.
        if (mMap == null) {
            mMap = mMapView.getMap();
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            // A fix every 2000 ms; the built-in location dot and its accuracy circle are hidden or
            // made transparent, since this screen draws its own marker.
            myLocationStyle.interval(2000);
            myLocationStyle.myLocationType(0);
            myLocationStyle.showMyLocation(false);
            myLocationStyle.strokeColor(Color.TRANSPARENT);
            myLocationStyle.radiusFillColor(Color.TRANSPARENT);

            mMap.setMyLocationStyle(myLocationStyle);
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            // Fixes reach onMyLocationChange and map load reaches onMapLoaded; the camera listener
            // is added only in draggable mode.
            mMap.setOnMyLocationChangeListener(this);
            mMap.setOnMapLoadedListener(this);
            addCameraChangeListener();
        }
    }

    /**
     * Jumps without animation to zoom 18, tilt 0 and bearing 0 at the given point; does nothing
     * before the map exists.
     */
    private void moveCenter(LatLng location) {
        if (mMap != null) {
            CameraUpdate update = CameraUpdateFactory
                    .newCameraPosition(new CameraPosition(location, 18f, 0f, 0f));
            mMap.moveCamera(update);
        }
    }

    /**
     * Reads the stored coordinates; when present and not suppressed, it starts a reverse geocode
     * within 200 metres of them, shows the progress dialog until onRegeocodeSearched, and
     * recentres the map. With no stored location it shows the settings dialog unless that is
     * already up.
     */
    private void refreshLocate() {
        if (globalLocationService.getLatLng() != null) {
            double[] latlng = globalLocationService.getLatLng();
            // isNeedRefresh is false once while returning from the POI search
            if (null != latlng && mMap != null && isNeedRefresh) {
                LatLonPoint latLonPoint = new LatLonPoint(latlng[0], latlng[1]);
                RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
                mGeocodeSearch.getFromLocationAsyn(query);
                showProgressDialog();
                Logger.warn("lat = " + latlng[0] + " lon = " + latlng[1]);
                LatLng location = new LatLng(latlng[0], latlng[1]);
                moveCenter(location);
                // In normal mode the marker follows the point; the old one is removed first so
                // only one is shown.
                if (!draggable) {
                    if (null != mLocationMark) {
                        mLocationMark.remove();
                    }
                    MarkerOptions markerOptions = new MarkerOptions().draggable(false).position(location)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_icon));
                    mLocationMark = mMap.addMarker(markerOptions);
                    mLocationMark.showInfoWindow();
                }
            }
        } else if (!customDialog.isShowing()) {
            customDialog.show();
        }
        isNeedRefresh = true;
    }

    private void refreshLocateInfo(final String address, final String detailAddress) {
        // Posted through the handler and dropped if the activity is finishing by the time it runs,
        // so a late reply does not touch the views of a closing screen.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!AMapActivity.this.isFinishing()) {
                    mLayoutLocationShow.setVisibility(View.VISIBLE);
                    mTxtAddress.setText(address);
                    mTxtDetailAddress.setText(detailAddress);
                }
            }
        });
    }

    private void setResult(boolean isOK) {
        Intent mIntent = new Intent();
        BaseResponse response = BaseResponse.empty();
        // Missing or empty data gives flag "N" with no return data; otherwise "Y" carries the
        // JSON.
        if (jsonResult == null || jsonResult.length() == 0) {
            response.setResultFlag("N");
        } else {
            response.setResultFlag("Y").setReturnData(jsonResult);
        }
        mIntent.putExtra("amapResult", response.toJsonString());
        // Only the OK path attaches the intent with "amapResult"; every path finishes the
        // activity.
        if (isOK) {
            AMapActivity.this.setResult(RESULT_OK, mIntent);
        } else {
            AMapActivity.this.setResult(RESULT_CANCELED);
        }
        finish();
    }
}
