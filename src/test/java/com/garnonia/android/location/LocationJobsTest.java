/*
 * Drives the location features end to end on Robolectric. Device fixes are fed through the shadow
 * LocationManager, and the map activity is launched with or without the draggable extra. Results
 * come back as JSON in the "amapResult" extra. Before each test the network provider is enabled
 * and the LocationService singleton is started and stopped once. Fixes are delivered on the main
 * looper, so most steps end by idling it.
 */
package com.garnonia.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.garnonia.android.location.core.LocationService;
import com.garnonia.android.location.map.AMapActivity;
import com.garnonia.android.location.poi.PoiSearchActivity;
import com.garnonia.android.saas.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/** J7: device fixes, the map screen (request 1003 from MainWebActivity) and the POI search. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    /**
     * Application context used throughout; the LocationManager shadow is what setProviderEnabled
     * and simulateLocation act on.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locationManager =
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));

    /**
     * Runs before each test, leaving the shared LocationService stopped with the network provider
     * on, whatever the previous test changed.
     */
    @Before
    public void networkOnAndFreshService() {
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationService service = LocationService.getInstance();
        service.startLocation();
        service.stopLocation();
    }

    /** A device fix near 方恒国际大厦 (Beijing, city code 010) of the stub's POI data. */
    private void deviceFix() {
        // Network fix with 25 m accuracy, which the service test later expects as the string
        // "25.0"; wall time and elapsed-realtime stamps are both set to now.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.98985);
        fix.setLongitude(116.47905);
        fix.setAccuracy(25f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(fix);
        // Idling runs the main-looper delivery of the simulated fix to the registered listeners.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start and resume with the "draggable" extra, and
     * idling then runs the work it posted to the main looper.
     */
    private static AMapActivity launchMap(boolean draggable) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AMapActivity.class);
        intent.putExtra("draggable", draggable);
        AMapActivity activity = Robolectric.buildActivity(AMapActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Presses the confirm button and unwraps the result: the activity must have set RESULT_OK and
     * an amapResult JSON with resultFlag Y, whose returnData holds the chosen point.
     */
    private static JSONObject ensure(AMapActivity activity) throws Exception {
        activity.findViewById(R.id.btn_ensure).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject result = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("amapResult"));
        assertEquals("Y", result.getString("resultFlag"));
        return result.getJSONObject("returnData");
    }

    @Test
    public void noLocationAsksForSettingsThenFixShowsAddressAndEnsureReturnsIt() throws Exception {
        // With no fix yet, the map is expected to show a dialog asking for location settings; its
        // positive button starts the location source settings for result with request code 1005.
        AMapActivity activity = launchMap(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.saas_permission_location_not_allowed),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1005, settings.requestCode);

        // Once a fix arrives, the address fields fill from the nearby POI, and ensure returns the
        // coordinates with fewer digits: 39.98985 as "39.9898" and 116.47905 as "116.479".
        deviceFix();
        assertEquals("方恒国际大厦", text(activity, R.id.txt_work_address));
        assertEquals("北京市阜通东大街6号", text(activity, R.id.txt_detail_address));
        JSONObject point = ensure(activity);
        assertEquals("39.9898", point.getString("lat"));
        assertEquals("116.479", point.getString("lon"));
        assertEquals("方恒国际大厦", point.getString("poiName"));
    }

    @Test
    public void draggableSearchesPoisByKeywordPagesAndReturnsThePickedOne() throws Exception {
        AMapActivity map = launchMap(true);
        deviceFix();
        assertEquals("方恒国际大厦", text(map, R.id.txt_work_address));
        // In draggable mode, tapping the search field starts the POI search for result with
        // request 1004, passing the city code of the place of the current fix.
        map.findViewById(R.id.txt_poi_search).performClick();
        ShadowActivity.IntentForResult search = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(1004, search.requestCode);
        assertEquals("010", search.intent.getStringExtra("poiCityCode"));

        // Built from the intent the map started, so the search gets the same poiCityCode extra.
        PoiSearchActivity poi = Robolectric.buildActivity(PoiSearchActivity.class, search.intent).setup().get();
        ListView list = poi.findViewById(R.id.lv_poi_result);
        EditText input = poi.findViewById(R.id.edt_search);
        input.setText("大厦");
        poi.findViewById(R.id.img_search).performClick();
        idle();
        // three to a page, the footer last: 4 of the Beijing POIs are 大厦 (the 2 in Shanghai are not)
        ListAdapter adapter = list.getAdapter();
        // The last adapter position is the footer; this same view object is clicked below, and its
        // text changes from load-more to show-all once nothing is left.
        TextView more = (TextView) adapter.getView(adapter.getCount() - 1, null, list);
        assertEquals(4, adapter.getCount());
        assertEquals(poi.getString(R.string.saas_get_more_poi_data), more.getText().toString());
        // The second page adds the fourth match, taking the count from 3 rows plus footer to 4
        // rows plus footer; a further click at show-all leaves it at 5.
        more.performClick();
        idle();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(poi.getString(R.string.saas_show_all_poi_data), more.getText().toString());
        more.performClick();
        idle();
        assertEquals(5, list.getAdapter().getCount());

        // a new search empties the list at once: a relayout before its results shows no stale row
        input.setText("望京");
        poi.findViewById(R.id.img_search).performClick();
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertSame(more, list.getChildAt(0));
        idle();
        // After idling, the new keyword's results leave three adapter entries.
        assertEquals(3, list.getAdapter().getCount());

        // A keyword with no match hides the list and shows the empty text formatted with that
        // keyword.
        input.setText("nowhere");
        poi.findViewById(R.id.img_search).performClick();
        idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(poi.getString(R.string.saas_poi_search_result_empty, "nowhere"), text(poi, R.id.txt_empty));

        input.setText("大厦");
        poi.findViewById(R.id.img_search).performClick();
        idle();
        // Position 2 is the third row of the first page; the map is then expected to show and
        // return that row's name, latitude and street.
        list.performItemClick(null, 2, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(poi).getResultCode());
        // The search's result is handed to the map with receiveResult, matched by the intent it
        // was started with.
        shadowOf(map).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(poi).getResultIntent());
        idle();
        assertEquals("国贸大厦", text(map, R.id.txt_work_address));
        JSONObject point = ensure(map);
        assertEquals("国贸大厦", point.getString("poiName"));
        assertEquals("39.9088", point.getString("lat"));
        assertEquals("北京市建国门外大街1号", point.getString("locationDescribe"));
    }

    @Test
    public void draggableKeepsThePannedPointAfterABackedOutSearchAndLaterFixes() throws Exception {
        AMapActivity map = launchMap(true);
        deviceFix();
        map.findViewById(R.id.txt_poi_search).performClick();
        // The search is backed out with RESULT_CANCELED and no data, and the map must keep working
        // from the fix it had.
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AMap amap = ((MapView) map.findViewById(R.id.map)).getMap();
        // Panning the camera to another spot is expected to relabel the address from the POI
        // there; a later device fix must not pull the point back.
        amap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(39.9088, 116.4595), 18f, 0f, 0f)));
        idle();
        assertEquals("国贸大厦", text(map, R.id.txt_work_address));
        // Advances the main looper clock by two seconds so delayed or interval work runs before
        // the next fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        deviceFix();
        assertEquals("国贸大厦", text(map, R.id.txt_work_address));
        assertEquals("国贸大厦", ensure(map).getString("poiName"));
    }

    @Test
    public void serviceGivesAddressJsonForAFixAndFlagNForAFailedOne() throws Exception {
        // getAddressJson gives null until a result has arrived; with the network provider off,
        // idling delivers the posted failure, with flag N and the location client's error text.
        LocationService service = LocationService.getInstance();
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertNull(service.getAddressJson());
        idle();
        JSONObject failed = new JSONObject(service.getAddressJson());
        assertEquals("N", failed.getString("resultFlag"));
        assertEquals("no location provider enabled", failed.getString("message"));

        // After a stop with the provider enabled again, the service is expected to give null until
        // deviceFix delivers a fix, then flag Y with address parts and the accuracy as "25.0".
        service.stopLocation();
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        service = LocationService.getInstance();
        assertNull(service.getAddressJson());
        deviceFix();
        JSONObject address = new JSONObject(service.getAddressJson());
        assertEquals("Y", address.getString("resultFlag"));
        JSONObject data = address.getJSONObject("returnData");
        assertEquals("中国", data.getString("country"));
        assertEquals("方恒国际大厦", data.getString("poiName"));
        assertEquals("阜通东大街", data.getString("streetName"));
        assertEquals("25.0", data.getString("accuracy"));
    }
}
