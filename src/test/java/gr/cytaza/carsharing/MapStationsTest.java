/*
 * Drives the car-sharing app's map, onboarding tour, station list, rentals screen and location-off
 * dialog, with each test starting from a logged-in session and then feeding locations, drawer taps
 * and button clicks. Server state is seeded or changed inside blocks synchronized on the server
 * object before the screens read it. Values read through prefs() serve as the record of what one
 * screen cached for the next. Many checks wait for a condition instead of asserting at once,
 * because replies and screen changes arrive after the action that triggers them. The helpers at
 * the end find buttons, list rows, dialogs and the GoogleMap held by the map view, and they
 * compare camera positions at zoom 16.
 */
package gr.cytaza.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.ramotion.paperonboarding.PaperOnboardingFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** The map, onboarding, closest station, station list and the location-off dialog. */
public class MapStationsTest extends AppTestBase {

    /** A fix inside station 1 (Syntagma) away from its centre, and one inside station 2 (Omonia). */
    static final double HERE_LAT = 37.9760, HERE_LNG = 23.7340;
    /**
     * Both pairs are degrees of latitude and longitude. The map tests use HERE, and the
     * closest-station test uses OMONIA as the user's position, expecting the camera first at this
     * point and then at station 2's own centre.
     */
    static final double OMONIA_LAT = 37.9845, OMONIA_LNG = 23.7285;

    // ---- The map ----

    @Test
    public void mapDrawsEveryStationAndOffersRentingWithoutOpenRental() throws Exception {
        // The first map screen is kept so that waitForNewScreen can later tell the map opened from
        // the drawer apart from it.
        Fragment first = startMap();
        // A stored rental ID of "0" is the state the test name calls no open rental, so waiting
        // for it means the screen's rental check has answered.
        waitUntil("rental state", () -> "0".equals(prefs().getString("TheRentalID", "")));
        // Until the first fix only the searching indicator shows.
        assertEquals(View.GONE, view(R.id.btn_rental_new).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.search_location).getVisibility());
        // The stations are cached only after a location is given, which the next wait checks.
        giveLocation(HERE_LAT, HERE_LNG);
        waitUntil("stations cached", () -> prefs().contains("Geofences") && prefs().contains("StationsInfo"));

        // The map draws what the earlier screen cached.
        openDrawerItem(R.id.nav_map);
        // Passing the old screen makes the wait hold until a different MapActivity instance, with
        // its view created, is current.
        waitForNewScreen(MapActivity.class, first);
        // The new screen gets its own location so it can centre the camera, which assertCamera
        // checks below.
        giveLocation(HERE_LAT, HERE_LNG);
        GoogleMap map = map();
        // Polygons are matched to server.geofences by position, so this relies on the map adding
        // them in the same order as the server map's key order.
        waitUntil("geofences drawn", () -> map.getPolygons().size() == server.stations.size());
        int i = 0;
        for (String station : server.geofences.keySet()) {
            List<String[]> points = server.geofences.get(station);
            PolygonOptions polygon = map.getPolygons().get(i);
            assertEquals("points of station " + station, points.size(), polygon.getPoints().size());
            for (int p = 0; p < points.size(); p++) {
                // Each vertex comes from the server as a latitude and longitude string pair, which
                // is parsed and compared within 1e-9 degrees.
                assertEquals(Double.parseDouble(points.get(p)[0]), polygon.getPoints().get(p).latitude, 1e-9);
                assertEquals(Double.parseDouble(points.get(p)[1]), polygon.getPoints().get(p).longitude, 1e-9);
            }
            // The label sits at the centre of the station's box.
            LatLng label = map.getMarkers().get(i).getPosition();
            // Points 0 and 2 are taken as opposite corners, so the centre is their average:
            // corners at latitude 37.970 and 37.980 give 37.975, and the next line applies the
            // same rule to longitude.
            assertEquals((Double.parseDouble(points.get(0)[0]) + Double.parseDouble(points.get(2)[0])) / 2, label.latitude, 1e-9);
            assertEquals((Double.parseDouble(points.get(0)[1]) + Double.parseDouble(points.get(2)[1])) / 2, label.longitude, 1e-9);
            // Each marker's icon must carry a bitmap, so the label was drawn as an image.
            assertNotNull(map.getMarkers().get(i).getIcon().getBitmap());
            i++;
        }
        // There is one marker per station and no extra marker.
        assertEquals(server.stations.size(), map.getMarkers().size());
        // The map's style must equal the whole text of the raw style_json resource, as read by
        // rawText.
        assertEquals(rawText(R.raw.style_json), map.getMapStyle().getJson());
        assertEquals(9f, map.getMinZoomLevel(), 0);
        assertEquals(20f, map.getMaxZoomLevel(), 0);
        // After the location arrives, the camera sits on it at zoom 16, the zoom assertCamera
        // requires.
        assertCamera(map, HERE_LAT, HERE_LNG);

        // The rent buttons may show later than the camera moves, so this waits. With no open
        // rental, the rent and QR-rent buttons show, while the complete, parking and searching
        // views stay hidden.
        waitUntil("rent buttons", () -> view(R.id.btn_rental_new).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.btn_rental_new_qr).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_rental_complete).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_parking).getVisibility());
        assertEquals(View.GONE, view(R.id.search_location).getVisibility());
    }

    @Test
    public void mapWithOpenRentalOffersOnlyCompletingIt() {
        // The open rental and the vehicle it holds are seeded under the server's lock before the
        // app starts, so the first rental query finds them.
        synchronized (server) {
            Map<String, String> rental = new HashMap<>();
            // These are flat key, value pairs. The loop below steps by two to fill the map, so the
            // array must keep an even length.
            String[] fields = {"id", "7", "driver_id", "1", "vehicle_id", "1", "start_station_id", "1", "end_station_id", "0",
                    "start_date", "2024-05-01 10:00:00", "end_date", "-", "duration", "0", "cost", "0", "status", "open"};
            for (int f = 0; f < fields.length; f += 2) {
                rental.put(fields[f], fields[f + 1]);
            }
            server.rentals.put("7", rental);
            // Vehicle 1 gets status "2", the value another test uses for a car that is out, and
            // station "0", matching a rental with no end station.
            server.vehicles.get("1").put("status", "2");
            server.vehicles.get("1").put("station_id", "0");
        }
        startMap();
        giveLocation(HERE_LAT, HERE_LNG);

        waitUntil("complete button", () -> view(R.id.btn_rental_complete).getVisibility() == View.VISIBLE);
        // The server's rental ID 7 is stored in the preferences, and only the complete button is
        // offered.
        assertEquals("7", prefs().getString("TheRentalID", ""));
        assertEquals(View.GONE, view(R.id.btn_rental_new).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_rental_new_qr).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_parking).getVisibility());
    }

    @Test
    public void mapViewFollowsTheScreenAndThePollEndsWithIt() {
        // The cast lets the test reach the screen's mMapView, handler and runnable fields.
        MapActivity screen = (MapActivity) startMap();
        List<String> calls = new ArrayList<>();
        // The real MapView is swapped for one that only records lifecycle calls. None of the
        // overrides call super, so the recorded list is their whole effect.
        screen.mMapView = new MapView(app) {
            @Override
            public void onResume() {
                calls.add("resume");
            }

            @Override
            public void onPause() {
                calls.add("pause");
            }

            @Override
            public void onDestroy() {
                calls.add("destroy");
            }
        };
        // Pausing and resuming the host gives the first pause and resume. Leaving for the stations
        // screen then gives pause and destroy.
        controller.pause();
        controller.resume();
        openDrawerItem(R.id.nav_stations);
        waitForScreen(StationsActivity.class);

        assertEquals(Arrays.asList("pause", "resume", "pause", "destroy"), calls);
        // No pending post of screen.runnable may remain on its handler, so the repeating poll
        // ended with the screen.
        assertFalse(screen.handler.hasCallbacks(screen.runnable));
    }

    // ---- The onboarding ----

    @Test
    public void onboardingShowsOnceAndLeavesToAFreshMapAtEitherEnd() {
        // Unlike startMap, this leaves ViewedInfo unset, so logging in opens the tour and sets it
        // to "1".
        startLoggedIn();
        PaperOnboardingFragment tour = waitForScreen(PaperOnboardingFragment.class);
        assertEquals("1", prefs().getString("ViewedInfo", ""));
        assertTrue(texts(tour.getView()).contains(string(R.string.code_slide_easyvehicle)));
        // Seven clicks on ">" move from the first page to the eighth, which holds the terms slide.
        for (int page = 1; page < 8; page++) {
            pageButton(tour, ">").performClick();
        }
        assertTrue(texts(tour.getView()).contains(string(R.string.code_slide_terms)));

        // Past the last page: a fresh map, and the tour does not open again by itself.
        pageButton(tour, ">").performClick();
        // The map instance is kept so the test can check that the return trip below builds a new
        // one.
        MapActivity map = waitForScreen(MapActivity.class);
        // The tour fragment must be detached, not just covered by the map.
        waitUntil("tour gone", () -> !tour.isAdded());

        // btn_info opens it again; back before the first page also leaves to a fresh map.
        click(R.id.btn_info);
        // screen() must now be a PaperOnboardingFragment different from the first tour, which the
        // cast on the next line relies on.
        waitForNewScreen(PaperOnboardingFragment.class, tour);
        pageButton((PaperOnboardingFragment) screen(), "<").performClick();
        waitForNewScreen(MapActivity.class, map);
    }

    // ---- The closest station ----

    @Test
    public void closestStationButtonMovesCameraToIt() {
        startMap();
        // The user stands at Omonia, inside station 2, so station 2 is the one expected to be
        // reported as closest.
        giveLocation(OMONIA_LAT, OMONIA_LNG);
        // Another screen fetches the station info for this fix; the map opened next uses it.
        openDrawerItem(R.id.nav_stations);
        waitForScreen(StationsActivity.class);
        // The wait looks for the literal JSON text "returnClosest":"1" in the cached string, so it
        // depends on that exact formatting.
        waitUntil("closest station cached", () -> prefs().getString("StationsInfo", "").contains("\"returnClosest\":\"1\""));
        openDrawerItem(R.id.nav_map);
        waitForScreen(MapActivity.class);
        GoogleMap map = map();
        // Reaching minimum zoom 9 is taken as the sign that the map has been set up.
        waitUntil("map ready", () -> map.getMinZoomLevel() == 9f);
        idleFor(3500);   // past the map's own re-centring on the user
        // Until btn_station is pressed, the camera stays on the user rather than on the station.
        assertCamera(map, OMONIA_LAT, OMONIA_LNG);

        click(R.id.btn_station);
        Map<String, String> omonia = server.stations.get("2");
        // Station 2's centre comes from the server's lat and lng strings, and zoom 16 is still
        // required.
        assertCamera(map, Double.parseDouble(omonia.get("lat")), Double.parseDouble(omonia.get("lng")));
    }

    // ---- The station list ----

    @Test
    public void stationListShowsLabelsAndAvailableVehicles() {
        synchronized (server) {
            server.vehicles.get("4").put("status", "2");   // Thiseio's only car is out
        }
        startMap();
        click(R.id.btn_stations);
        waitForScreen(StationsActivity.class);

        // Rows are read into a map keyed by label. Map equality ignores order, so this checks the
        // labels and texts but not their order.
        Map<String, String> rows = waitForRows();
        Map<String, String> expected = new LinkedHashMap<>();
        // The count and the text are joined with no space. Two cars take the plural text, one car
        // the singular, and none the no-vehicles text.
        expected.put("Syntagma", "2" + string(R.string.code_available_vehicles));
        expected.put("Omonia", "1" + string(R.string.code_available_vehicle));
        expected.put("Thiseio", string(R.string.code_no_available_vehicles));
        assertEquals(expected, rows);
    }

    @Test
    public void tappingAStationOpensTheMapCentredThereOnce() {
        startMap();
        giveLocation(HERE_LAT, HERE_LNG);
        openDrawerItem(R.id.nav_stations);
        waitForScreen(StationsActivity.class);
        waitForRows();

        // The click goes to the thestation view inside Thiseio's row, not to the row itself.
        row("Thiseio").findViewById(R.id.thestation).performClick();
        idle();
        waitForScreen(MapActivity.class);
        GoogleMap map = map();
        Map<String, String> thiseio = server.stations.get("3");
        // Thiseio is station 3 on the server, and its parsed centre is what the camera must show.
        double lat = Double.parseDouble(thiseio.get("lat")), lng = Double.parseDouble(thiseio.get("lng"));
        waitUntil("map ready", () -> map.getMinZoomLevel() == 9f);
        assertCamera(map, lat, lng);

        // The camera stays on the station, and the station centre is used only once.
        idleFor(3500);
        assertCamera(map, lat, lng);
        // Both stored station coordinates read "0" afterwards, so a later map opening has no
        // station left to jump to.
        assertEquals("0", prefs().getString("StationLat", ""));
        assertEquals("0", prefs().getString("StationLng", ""));
    }

    @Test
    public void stationListOfflineOffersTheMap() {
        Fragment first = startMap();
        // Clearing the active network info makes the shadowed ConnectivityManager report no
        // connection before the stations screen starts.
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.btn_stations);
        waitForScreen(StationsActivity.class);

        // The alert is looked up by title among all shown dialogs, not only the latest one.
        AlertDialog dialog = showingDialog(R.string.code_connection_error);
        assertEquals(string(R.string.code_need_internet_to_see_stations), shadowOf(dialog).getMessage().toString());
        // performClick returns true only when a listener ran, so this checks that the positive
        // button is wired.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        idle();
        waitForNewScreen(MapActivity.class, first);
    }

    @Test
    public void stationsAndRentalsLeftBeforeTheirReplyKeepTheAppRunning() throws Exception {
        startMap();
        // A fresh StationsActivity and then a fresh RentalsActivity are each handed to
        // leaveBeforeTheReply, in that order, within the map session started above.
        leaveBeforeTheReply(new StationsActivity());
        leaveBeforeTheReply(new RentalsActivity());
    }

    // ---- The rentals ----

    @Test
    public void rentalsFailureIsShownAndRentingStillWorks() {
        startMap();
        synchronized (server) {
            server.credentials.put("api_password", "changed");   // every request now fails
        }
        openDrawerItem(R.id.nav_rentals);
        waitForScreen(RentalsActivity.class);

        // The error dialog must carry the connection-error title and the network-error text before
        // it is dismissed.
        waitForDialog(R.string.code_connection_error, R.string.code_error_network);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // After the failed rentals request, renting still opens NewRentalActivity.
        click(R.id.btn_rent);
        waitForScreen(NewRentalActivity.class);
    }

    // ---- Location off (MyFragment.getGPSPermissions) ----

    @Test
    public void locationOffAsksUntilTurnedOnOrDeclined() {
        // Both the network and GPS providers are turned off before login, so the location check
        // finds no source at all.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startLoggedIn();
        waitForDialog(R.string.code_gps_request, R.string.code_gps_request_text);
        // The first dialog is kept so the test can show that the one asked after returning from
        // settings is a new instance.
        Dialog asked = ShadowDialog.getLatestDialog();

        // Yes opens the location settings; coming back with GPS still off asks again.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The settings screen is started for a result, so the test reads that request and answers
        // it as the system would.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // The result is cancelled with the providers still off, and the app is expected to ask
        // again.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        waitForDialog(R.string.code_gps_request, R.string.code_gps_request_text);
        assertNotSame(asked, ShadowDialog.getLatestDialog());

        // No goes to the rentals.
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // Declining sends the user to the rentals screen.
        waitForScreen(RentalsActivity.class);
    }

    // ---- Helpers ----

    /** The logged-in driver's map, tour already seen. */
    private Fragment startMap() {
        // commit writes ViewedInfo before returning, so login lands on the map instead of the
        // tour.
        prefs().edit().putString("ViewedInfo", "1").commit();
        startLoggedIn();
        return waitForScreen(MapActivity.class);
    }

    /**
     * This runs the drawer menu item's action as if it were tapped, then idles so the resulting
     * screen change is processed.
     */
    private void openDrawerItem(int id) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }
    /**
     * The old instance must be gone, the current screen must be of the given type, and its view
     * must exist, so the wait cannot pass on the screen being replaced.
     */
    private void waitForNewScreen(Class<? extends Fragment> type, Fragment old) {
        waitUntil("a new " + type.getSimpleName(), () -> screen() != old && type.isInstance(screen()) && screen().getView() != null);
    }

    /** The map the current screen's MapView holds. */
    private GoogleMap map() {
        // This reads a field named map from the view with id mapView by reflection, so it returns
        // whatever object that field holds at that moment.
        return ReflectionHelpers.getField(screen().getView().findViewById(R.id.mapView), "map");
    }

    private static void assertCamera(GoogleMap map, double lat, double lng) {
        CameraPosition camera = map.getCameraPosition();
        // The target is compared within 1e-9 degrees, while the zoom must be exactly 16 with no
        // tolerance.
        assertEquals(lat, camera.target.latitude, 1e-9);
        assertEquals(lng, camera.target.longitude, 1e-9);
        assertEquals(16f, camera.zoom, 0);
    }

    private void idleFor(long ms) {
        // The end mark is taken on the uptime clock, and the wait holds until that clock reaches
        // it, so 3500 gives 3.5 s of app time.
        long end = SystemClock.uptimeMillis() + ms;
        waitUntil(ms + " ms", () -> SystemClock.uptimeMillis() >= end);
    }

    private String rawText(int id) throws Exception {
        try (InputStream in = app.getResources().openRawResource(id); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // resource as one token. An empty resource would make next() throw.
            return s.useDelimiter("\\A").next();
        }
    }

    /**
     * Page buttons are found by their text, ">" or "<", and the result is null when no button has
     * it.
     */
    private static Button pageButton(PaperOnboardingFragment tour, String label) {
        return find(tour.getView(), label);
    }

    private static Button find(View root, String label) {
        // The search is depth first: the root is checked before its children, children are checked
        // in order, and the first match wins. contentEquals compares against the button's
        // CharSequence text directly.
        if (root instanceof Button && label.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        // The result is null when neither this view nor any descendant is a Button with this text.
        return null;
    }

    /** Waits for the station rows, then returns station label to vehicles text. */
    private Map<String, String> waitForRows() {
        // getChildCount counts the row views the ListView has laid out, so this waits until there
        // is one laid-out row per server station.
        waitUntil("station rows", () -> ((ListView) view(R.id.stations_list)).getChildCount() == server.stations.size());
        Map<String, String> rows = new LinkedHashMap<>();
        ListView list = view(R.id.stations_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are keyed by label, so two rows with the same label would collapse into one
            // entry.
            rows.put(((TextView) row.findViewById(R.id.stationlabel)).getText().toString(),
                    ((TextView) row.findViewById(R.id.availablevehicles)).getText().toString());
        }
        return rows;
    }

    private View row(String label) {
        ListView list = view(R.id.stations_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.stationlabel)).getText().toString().equals(label)) {
                return row;
            }
        }
        // This throws an AssertionError rather than returning null, so a missing row fails with
        // its label named.
        throw new AssertionError("no row " + label);
    }

    /** A showing alert with this title, wherever it is in the dialog stack. */
    private AlertDialog showingDialog(int titleId) {
        // A one-element array lets the lambda hand the dialog out, since a lambda cannot assign a
        // local variable.
        AlertDialog[] found = new AlertDialog[1];
        waitUntil("dialog " + string(titleId), () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only showing AlertDialogs count. String.valueOf turns a null title into the text
                // "null" instead of throwing.
                if (d instanceof AlertDialog && d.isShowing()
                        && string(titleId).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        // The wait succeeds only after found[0] is set, so this is the matching dialog.
        return found[0];
    }
}
