/*
 * Drives the app with Robolectric from the logged-in map to the Reserve screen and checks what the
 * driver sees against reservation and station rows kept in the test server's maps. Tests that need
 * data put it into server.reservations or server.stations before opening a screen. Reads and
 * writes of those maps happen inside synchronized (server), because the HTTP handler works on them
 * from its own thread. Failure cases stop the server partway through and then check that the
 * stored rows did not change. Timing cases swap the server's root handler so that reservation
 * POSTs are counted and answered 3 s late.
 */
package gr.cytaza.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The driver's reservations (drawer Reserve), cancelling one,
 * reserving a vehicle and reserving a parking spot, against the server stand-in.
 */
public class ReservationsTest extends AppTestBase {

    // ---- See reservations ----

    @Test
    public void reservationsListShowsVehicleAndParkingRows() {
        // Vehicle 3 with station 0, then station 2 with vehicle 0, so the list is expected to show
        // the car row first and the parking row second.
        Map<String, String> car = addReservation("3", "0");
        Map<String, String> spot = addReservation("0", "2");
        openReservations();

        // Each row is read as its texts in view order: the title, then the start label joined to
        // the seeded start_date, then the expiry label joined to expiry_date, so the app must show
        // the server's date strings unchanged.
        assertEquals(Arrays.asList(
                Arrays.asList("Car 3", string(R.string.activity_start_date) + car.get("start_date"),
                        string(R.string.activity_expiry_date) + car.get("expiry_date")),
                Arrays.asList("Omonia", string(R.string.activity_start_date) + spot.get("start_date"),
                        string(R.string.activity_expiry_date) + spot.get("expiry_date"))), rowTexts());
        // Compares the drawable resource each row's image was loaded from: reservecar for a
        // vehicle row and reserveparking for a parking row.
        assertEquals(R.drawable.reservecar, rowIcon(0));
        assertEquals(R.drawable.reserveparking, rowIcon(1));
        assertEquals(View.GONE, view(R.id.no_reservations).getVisibility());
    }

    @Test
    public void noReservationsShowsNoReservationsText() {
        // Nothing is seeded for driver 1, so the empty-state text shows and the ListView has no
        // child rows.
        openReservations();

        assertEquals(View.VISIBLE, view(R.id.no_reservations).getVisibility());
        assertTrue(rowTexts().isEmpty());
    }

    @Test
    public void offlineReservationsAsksForInternetThenOpensProfile() {
        startOnMap();
        // With no active network the app is offline before the drawer item is chosen.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        drawer(R.id.nav_reserve);

        // The list's progress dialog opens on top of this one, so it is looked for among all shown.
        String expected = string(R.string.code_connection_error) + " / " + string(R.string.reserve_need_internet);
        // The expected text is built the same way shownAlert joins a dialog: title, " / ",
        // message.
        waitUntil("dialog " + expected, () -> shownAlert(expected) != null);
        // performClick returns true only when a listener handled the click, so this also checks
        // that the positive button has an action. That action leads to UserActivity.
        assertTrue(shownAlert(expected).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        waitForScreen(UserActivity.class);
    }

    // ---- Cancel a reservation ----

    @Test
    public void cancellingAReservationAsksThenRemovesItHereAndOnServer() {
        Map<String, String> car = addReservation("3", "0");
        ReserveActivity list = openReservations();

        // code_cancel keeps it.
        tapCancelOnRow(0);
        waitForDialog(R.string.code_cancel_reservation, R.string.code_cancel_reservation_text);
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // An empty dialogText means no dialog is left open. assertSame proves that no reload
        // replaced the screen, and the lock guards the server row, which is still active.
        assertEquals("", dialogText());
        assertSame(list, screen());
        synchronized (server) {
            assertEquals("active", car.get("status"));
        }

        tapCancelOnRow(0);
        waitForDialog(R.string.code_cancel_reservation, R.string.code_cancel_reservation_text);
        // The positive button sends the cancel request, and the success dialog waits for the
        // server's answer.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(R.string.code_reserve_cancelled, R.string.code_reserve_cancelled_text);

        // A successful cancel reloads by showing a new ReserveActivity instance, so the wait is
        // for a different object, not only for that class.
        waitUntil("a new reservations screen", () -> screen() != list && screen() instanceof ReserveActivity);
        waitForList();
        assertEquals(View.VISIBLE, view(R.id.no_reservations).getVisibility());
        synchronized (server) {
            assertEquals("cancelled", car.get("status"));
        }
    }

    @Test
    public void cancelRefusedOrServerDownLeavesTheListAsItWas() {
        Map<String, String> car = addReservation("3", "0");
        ReserveActivity list = openReservations();

        // Cancelled elsewhere meanwhile: the server answers count "0".
        synchronized (server) {
            // car is the same map the server stores, so setting its status here changes the server
            // row without any request.
            car.put("status", "cancelled");
        }
        confirmCancelOnRow(0);
        // A count of "0" gives neither a dialog nor a reload.
        assertNothingHappened(list);

        // With the server stopped, the request fails at the network level, and the app reports
        // this under the code_cancel_reservation title with code_error_network.
        server.stop();
        confirmCancelOnRow(0);
        waitForDialog(R.string.code_cancel_reservation, R.string.code_error_network);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNothingHappened(list);
    }

    @Test
    public void cancelJustBeforeLeavingTheAppShowsTheNewListOnReturn() {
        Map<String, String> car = addReservation("3", "0");
        openReservations();
        confirmCancelOnRow(0);
        waitForDialog(R.string.code_reserve_cancelled, R.string.code_reserve_cancelled_text);

        // Pausing, stopping and saving state act like leaving the app right after the success
        // dialog.
        controller.pause().stop().saveInstanceState(new Bundle());
        for (int i = 0; i < 35; i++) {
            idle(); // past the 3 s after which the list is reloaded
        }
        // When the app comes back, a ReserveActivity must show the emptied list, whether the
        // reload ran while stopped or after the restart.
        controller.restart().resume();
        waitForScreen(ReserveActivity.class);
        waitForList();
        assertEquals(View.VISIBLE, view(R.id.no_reservations).getVisibility());
        synchronized (server) {
            assertEquals("cancelled", car.get("status"));
        }
    }

    // ---- Reserve a vehicle ----

    @Test
    public void reservingAVehicleListsItAndTakesItFromOffer() {
        openReservations();
        openVehiclesAt("Omonia");
        // With the seeded data, Omonia offers one vehicle, Car 3.
        assertEquals(Collections.singletonList("Car 3"), spinnerItems(R.id.vehicles_spinner));

        click(R.id.btn_select_vehicle);
        waitForDialog(R.string.code_reserve_vehicle_success, R.string.code_reserve_vehicle_success_text);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(ReserveActivity.class);
        waitForList();
        assertEquals("Car 3", rowTexts().get(0).get(0));
        synchronized (server) {
            // The first reservation stored gets key "1". It holds driver 1, vehicle 3, station "0"
            // in the unused column, as in addReservation's seeds, and status active.
            Map<String, String> res = server.reservations.get("1");
            assertEquals(Arrays.asList("1", "3", "0", "active"), Arrays.asList(res.get("driver_id"),
                    res.get("vehicle_id"), res.get("station_id"), res.get("status")));
        }

        // The reserved car is no longer offered at its station.
        openVehiclesAt("Omonia");
        // Once Car 3 is reserved, the station offers nothing: the empty text shows and the select
        // button is hidden.
        assertEquals(View.VISIBLE, view(R.id.no_vehicles).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_select_vehicle).getVisibility());
    }

    @Test
    public void vehicleReservationRefusedOrServerDownShowsFailure() {
        addReservation("1", "0"); // one vehicle reservation per driver: a second one is refused
        openReservations();
        openVehiclesAt("Omonia");
        click(R.id.btn_select_vehicle);
        // A refusal is an answer from the server and shows code_please_try_again. When the server
        // is down (below), the same title comes with code_error_network instead.
        waitForDialog(R.string.code_reserve_vehicle_failure, R.string.code_please_try_again);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(ReserveActivity.class);
        waitForList();

        openVehiclesAt("Omonia");
        // Stopped only after the vehicles have loaded, so only the reserve POST fails.
        server.stop();
        click(R.id.btn_select_vehicle);
        waitForDialog(R.string.code_reserve_vehicle_failure, R.string.code_error_network);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(ReserveActivity.class);
        synchronized (server) {
            // Only the seeded row is left: neither the refused request nor the failed one added a
            // row.
            assertEquals(1, server.reservations.size());
        }
    }

    @Test
    public void leavingBeforeAReservationIsAnsweredKeepsTheReservation() {
        openReservations();
        // Set up after the list has loaded, so only the reservation requests that follow go to the
        // slow handler.
        AtomicInteger posts = answerReservationsLate();
        openVehiclesAt("Omonia");
        // The vehicle POST reaches the server, then the list is shown again before the 3 s reply.
        leaveBeforeTheReply(R.id.btn_select_vehicle, posts);
        waitForList();
        // The same is done with a parking reservation from the reloaded list.
        openParkingStations();
        leaveBeforeTheReply(R.id.btn_select_station, posts);
        synchronized (server) {
            // Both late POSTs were stored, even though their screens were gone when the replies
            // came.
            assertEquals(2, server.reservations.size());
        }
    }

    @Test
    public void aSlowServerGetsEachReservationOnce() {
        openReservations();
        openVehiclesAt("Omonia");
        AtomicInteger posts = answerReservationsLate();
        click(R.id.btn_select_vehicle);
        waitForDialog(R.string.code_reserve_vehicle_success, R.string.code_reserve_vehicle_success_text);
        // The reply comes 3 s late, past Volley's default timeout, yet the success dialog still
        // appears and one POST reached the server. So the request neither failed early nor was
        // sent again.
        assertEquals(1, posts.get());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(ReserveActivity.class);
        waitForList();

        openParkingStations();
        click(R.id.btn_select_station);
        waitForDialog(R.string.code_reserve_parking_success, R.string.code_reserve_parking_success_text);
        // The second reservation adds one more POST, for a total of 2.
        assertEquals(2, posts.get());
    }

    // ---- Reserve a parking spot ----

    @Test
    public void reservingAParkingSpotListsItAndServerHoldsIt() {
        openReservations();
        openParkingStations();
        assertEquals(Arrays.asList("Syntagma", "Omonia", "Thiseio"), spinnerItems(R.id.stations_spinner));
        // Thiseio is the third entry, and the stored row below has station_id 3 and vehicle_id 0.
        select(R.id.stations_spinner, "Thiseio");

        click(R.id.btn_select_station);
        waitForDialog(R.string.code_reserve_parking_success, R.string.code_reserve_parking_success_text);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(ReserveActivity.class);
        waitForList();
        assertEquals("Thiseio", rowTexts().get(0).get(0));
        synchronized (server) {
            Map<String, String> res = server.reservations.get("1");
            assertEquals(Arrays.asList("1", "0", "3", "active"), Arrays.asList(res.get("driver_id"),
                    res.get("vehicle_id"), res.get("station_id"), res.get("status")));
        }
    }

    @Test
    public void parkingReservationRefusedOrServerDownShowsFailure() {
        addReservation("0", "2"); // one parking reservation per driver: another station is refused
        openReservations();
        openParkingStations();
        select(R.id.stations_spinner, "Thiseio");
        click(R.id.btn_select_station);
        waitForDialog(R.string.code_reserve_parking_failure, R.string.code_please_try_again);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(ReserveActivity.class);
        waitForList();

        openParkingStations();
        server.stop();
        click(R.id.btn_select_station);
        waitForDialog(R.string.code_reserve_parking_failure, R.string.code_error_network);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(ReserveActivity.class);
        synchronized (server) {
            assertEquals(1, server.reservations.size());
        }
    }

    @Test
    public void noFreeParkingSpotShowsNoStations() {
        // All stations are set to capacity 1 while each holds a car, which leaves no free spot
        // anywhere.
        synchronized (server) {
            for (Map<String, String> station : server.stations.values()) {
                station.put("capacity", "1"); // each station already has a car parked
            }
        }
        openReservations();
        click(R.id.btn_reserve_parking);
        waitForScreen(ReserveParkingActivity.class);
        // The wait is on the no_stations text. The select button must then stay hidden.
        waitUntil("no stations", () -> view(R.id.no_stations).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.btn_select_station).getVisibility());
    }

    // ---- Helpers ----

    /** An active reservation of driver 1 in the server's state, made now for 30 minutes. */
    private Map<String, String> addReservation(String vehicleId, String stationId) {
        // Locale.US keeps the digits ASCII whatever the default locale is. These strings are the
        // same text the first test expects the list to show.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        Map<String, String> res = new HashMap<>();
        synchronized (server) {
            // size + 1 gives "1", "2", … for rows added in order, and the id is also the map key.
            res.put("id", String.valueOf(server.reservations.size() + 1));
            res.put("driver_id", "1");
            res.put("vehicle_id", vehicleId);
            res.put("station_id", stationId);
            res.put("start_date", format.format(now));
            // Expiry is start + 30 × 60000 ms = 1 800 000 ms, so 30 minutes. The long literal
            // keeps the product a long.
            res.put("expiry_date", format.format(now + 30 * 60000L));
            res.put("status", "active");
            // The map object itself is stored, so later puts on the returned map, as in the
            // refused-cancel test, change the server's row directly.
            server.reservations.put(res.get("id"), res);
        }
        return res;
    }

    /**
     * Runs the drawer menu's action for item the way a tap would, then idles so the screen change
     * it starts gets processed.
     */
    private void drawer(int item) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The seeded driver, logged in earlier and past the onboarding tour, opens the app on the map. */
    private void startOnMap() {
        // commit writes synchronously, so the flag is saved before startLoggedIn starts the app.
        prefs().edit().putString("ViewedInfo", "1").commit();
        startLoggedIn();
        waitForScreen(MapActivity.class);
    }

    /** Opens Reserve from the drawer, waiting for its list. */
    private ReserveActivity openReservations() {
        startOnMap();
        drawer(R.id.nav_reserve);
        ReserveActivity list = waitForScreen(ReserveActivity.class);
        waitForList();
        return list;
    }

    private void waitForList() {
        // The list counts as loaded when no progress dialog shows and either the empty text is
        // visible or at least one row has been laid out. getChildCount counts only rows already
        // laid out.
        waitUntil("the reservations", () -> !progressShowing() && (view(R.id.no_reservations).getVisibility() == View.VISIBLE
                || ((ListView) view(R.id.reservations_list)).getChildCount() > 0));
    }

    private boolean progressShowing() {
        // Only the most recent dialog is checked, so a progress dialog hidden under a later alert
        // counts as not showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.ProgressDialog && dialog.isShowing();
    }

    /** The showing alert whose "title / message" is text, or null. */
    private AlertDialog shownAlert(String text) {
        // Every dialog shown so far is searched, because the latest one may be a different dialog
        // on top. The first match is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && text.equals(shadowOf((AlertDialog) dialog).getTitle()
                    + " / " + shadowOf((AlertDialog) dialog).getMessage())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The texts of each reservation row. */
    private List<List<String>> rowTexts() {
        ListView list = view(R.id.reservations_list);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private int rowIcon(int row) {
        // getCreatedFromResId is Robolectric's record of the resource id the drawable came from,
        // which is compared with R.drawable ids.
        ImageView icon = ((ListView) view(R.id.reservations_list)).getChildAt(row).findViewById(R.id.imageView);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private void tapCancelOnRow(int row) {
        // The assert fails if the row's cancel view has no click listener, because performClick
        // then returns false.
        assertTrue(((ListView) view(R.id.reservations_list)).getChildAt(row).findViewById(R.id.cancel).performClick());
        idle();
    }

    private void confirmCancelOnRow(int row) {
        tapCancelOnRow(row);
        waitForDialog(R.string.code_cancel_reservation, R.string.code_cancel_reservation_text);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits until the request's progress dialog is gone, meaning the reply or failure has been
        // handled.
        waitUntil("the cancel request", () -> !progressShowing());
    }

    /** No confirmation, no reload: the same list screen stays, with its row. */
    private void assertNothingHappened(ReserveActivity list) {
        for (int i = 0; i < 40; i++) {
            idle(); // past the 3 s after which a success would reload the list
        }
        // Afterwards no dialog is left, the screen object is the same one and the single seeded
        // row is still listed.
        assertEquals("", dialogText());
        assertSame(list, screen());
        assertEquals(1, rowTexts().size());
    }

    /** Reserve a vehicle, pick the station, then wait for its vehicles. */
    private void openVehiclesAt(String station) {
        // Reserving a vehicle takes two screens: choose a station on
        // ReserveVehicleParkingActivity, then that station's vehicles appear on
        // ReserveVehicleActivity.
        click(R.id.btn_reserve_vehicle);
        waitForScreen(ReserveVehicleParkingActivity.class);
        waitUntil("the stations", () -> view(R.id.stations_spinner).getVisibility() == View.VISIBLE);
        select(R.id.stations_spinner, station);
        click(R.id.btn_select_station);
        waitForScreen(ReserveVehicleActivity.class);
        // The wait ends on either the vehicle spinner or the no-vehicles text, so callers can
        // check both outcomes.
        waitUntil("the vehicles", () -> !progressShowing() && (view(R.id.vehicles_spinner).getVisibility() == View.VISIBLE
                || view(R.id.no_vehicles).getVisibility() == View.VISIBLE));
    }

    private void openParkingStations() {
        click(R.id.btn_reserve_parking);
        waitForScreen(ReserveParkingActivity.class);
        waitUntil("the stations", () -> view(R.id.stations_spinner).getVisibility() == View.VISIBLE);
    }

    /**
     * Taps the button, then opens the reservations list once the server has its POST and before
     * the reply comes.
     */
    private void leaveBeforeTheReply(int button, AtomicInteger posts) {
        AtomicBoolean answered = new AtomicBoolean();
        // Marks answered once a POST finishes in the app's Volley queue, with a reply or an error.
        // GET requests, such as list loads, are ignored.
        MyFragment.requestQueue.<Object>addRequestFinishedListener(request -> {
            if (request.getMethod() == Request.Method.POST) {
                answered.set(true);
            }
        });
        // posts counts reservation requests that reach the server. Reading it before the tap lets
        // the wait spot this tap's POST.
        int sent = posts.get();
        assertTrue(view(button).performClick());
        waitUntil("the POST", () -> posts.get() > sent);
        // Replaces the reservation screen with the list while the request is still in flight.
        activity.showScreen(new ReserveActivity());
        activity.getSupportFragmentManager().executePendingTransactions();
        // Waiting for the reply stops the next step from overlapping with the late answer.
        waitUntil("the reply", answered::get);
    }

    /**
     * From now on the server answers each reservation POST 3 s late, past Volley's default 2.5 s
     * timeout, and counts the POSTs it gets.
     */
    private AtomicInteger answerReservationsLate() {
        AtomicInteger posts = new AtomicInteger();
        // The server's HttpServer field named http is read by reflection so that its root handler
        // can be replaced.
        HttpServer http = ReflectionHelpers.getField(server, "http");
        // HttpServer refuses a second context on a path that is already registered, so the old one
        // is removed first.
        http.removeContext("/");
        http.createContext("/", exchange -> {
            // Only the reserve_ paths are counted and delayed, so list loads and cancels answer at
            // normal speed.
            if (exchange.getRequestURI().getPath().startsWith("/api/reservations/reserve_")) {
                posts.incrementAndGet();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // HttpHandler.handle may throw only IOException as a checked exception, so the
                    // interrupt is wrapped in one.
                    throw new IOException(e);
                }
            }
            // After any delay, each exchange goes to the server's own private handle method, so
            // the answers stay as before.
            ReflectionHelpers.callInstanceMethod(server, "handle", ReflectionHelpers.ClassParameter.from(HttpExchange.class, exchange));
        });
        return posts;
    }

    private List<String> spinnerItems(int id) {
        Spinner spinner = view(id);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Uses each adapter item's toString, which is the label the tests compare against.
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /** Picks the spinner entry shown as label, as the user would from its drop-down. */
    private void select(int id, String label) {
        // indexOf returns -1 when the label is not offered, and the assert then names the missing
        // label.
        int position = spinnerItems(id).indexOf(label);
        assertTrue(label + " offered", position >= 0);
        ((Spinner) view(id)).setSelection(position);
        // Two rounds of idle let the selection listener, and any work it posts, run before the
        // next step.
        idle();
        idle();
    }
}
