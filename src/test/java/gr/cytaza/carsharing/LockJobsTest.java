/*
 * Runs each job of the car's Bluetooth lock through the app's screens, using a simulated lock and
 * the test server's maps of drivers, vehicles, rentals and logs. Each test first seeds server
 * state and preferences (minutes, an open rental, a logged-in driver). It then connects the
 * simulated lock once a screen is scanning, and finally checks both the lock's state and the
 * server maps. Test code reads and writes the server maps inside synchronized (server) blocks. The
 * helpers at the end open lock screens with a rentalID argument, find list rows and read status
 * colours.
 */
package gr.cytaza.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import lockdevice.CarLock;

/**
 * The jobs that drive the car's Bluetooth lock, each from its
 * button to its final screen, against the server stand-in and the lock stand-in.
 */
public class LockJobsTest extends AppTestBase {

    /**
     * Every test that connects a lock builds its CarLock with this identifier, the lock of the
     * vehicle labelled Car 1.
     */
    static final String CAR_1 = "AA:BB:CC:DD:EE:01";
    /**
     * The background colour the status views take once the lock is connected. It is compared as an
     * int with ColorDrawable.getColor().
     */
    static final int GREEN = Color.parseColor("#00cc00");

    // ---- Unlock the chosen vehicle and start the rental ----

    @Test
    public void unlockingVehicleStartsRental() {
        // The lock exists before the vehicle screen opens, so it can answer that screen's scan in
        // connect.
        CarLock lock = new CarLock(CAR_1);
        // Puts 120 minutes on the driver's server record before any screen asks for it.
        giveMinutes();
        openVehicleScreen();
        // The label confirms that tapVehicleRow picked the row for vehicle 1.
        assertEquals("Car 1", text(R.id.vehiclelabel));

        connect(lock);
        // connect only waits for the Bluetooth link. The colour changes later on the main thread,
        // so it is waited for as well.
        waitUntil("lock shown as connected", () -> background(R.id.connectionStatus) == GREEN);
        assertEquals(GREEN, background(R.id.connectionStatus2));
        // Alpha 1 together with clickable marks the unlock button as on. The lost-link test checks
        // the reverse: 0.3 and not clickable.
        assertEquals(1f, view(R.id.btn_dorental).getAlpha(), 0f);
        assertTrue(view(R.id.btn_dorental).isClickable());

        click(R.id.btn_dorental);
        // The dialog title and message cover both parts of the job: the rental recorded and the
        // vehicle unlocked.
        waitForDialog(R.string.code_new_rental_complete, R.string.code_new_rental_vehicle_unlocked);
        assertFalse(lock.isLocked());
        // No rejected frames means the lock accepted every frame the screen sent.
        assertEquals(0, lock.getRejectedFrames());
        waitForScreen(RentalsActivity.class);

        // The vehicle status becomes "2", the same value openRentalInServer sets for a rented car.
        // One log entry records the start, with station, driver and vehicle ids all "1".
        synchronized (server) {
            Map<String, String> rental = openRentalOf("1");
            assertNotNull("open rental of the driver", rental);
            assertEquals("1", rental.get("vehicle_id"));
            assertEquals("1", rental.get("start_station_id"));
            assertEquals("2", server.vehicles.get("1").get("status"));
            assertEquals("0", server.drivers.get("1").get("disabled"));
            assertEquals(1, server.logs.size());
            Map<String, String> log = server.logs.get(0);
            assertEquals("New Rental Procedure Started (via app)", log.get("message"));
            assertEquals("1", log.get("station_id"));
            assertEquals("1", log.get("driver_id"));
            assertEquals("1", log.get("vehicle_id"));
        }
    }

    /** The lock goes out of range: the screen shows it and the unlock button is off again. */
    @Test
    public void lostLockLinkDisablesUnlockButton() {
        CarLock lock = new CarLock(CAR_1);
        giveMinutes();
        openVehicleScreen();
        connect(lock);
        waitUntil("lock shown as connected", () -> background(R.id.connectionStatus) == GREEN);

        // Dropping the link from the lock's side is what the screen sees as the lock going out of
        // range.
        lock.dropConnection();
        // The colour is compared as a whole ARGB int, alpha included.
        waitUntil("lock shown as lost", () -> background(R.id.connectionStatus) == Color.parseColor("#75ef000d"));
        assertEquals(0.3f, view(R.id.btn_dorental).getAlpha(), 0f);
        assertFalse(view(R.id.btn_dorental).isClickable());
    }

    // ---- Return the vehicle ----

    @Test
    public void returningPluggedVehicleLocksItAndClosesRental() {
        CarLock lock = new CarLock(CAR_1);
        // The car is returned unlocked and plugged in.
        lock.setLocked(false);
        lock.setCharging(true);
        // The rental started 15 minutes earlier, and the close records duration 15 and cost 150.
        // So the cost here works out at 10 per minute.
        openRentalInServer(15);
        startAsReturningDriver();
        // The fix lies inside station 1, so the closed rental gets end_station_id "1".
        giveLocation(STATION_LAT, STATION_LNG);
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rentals, 0);
        idle();
        waitForScreen(RentalsActivity.class);
        waitUntil("open rental row", () -> rowWith(R.id.rentals_list, R.id.btn_complete_rent) != null);
        // The row is looked up again after the wait, because rowWith reports the list as it is at
        // the moment of the call.
        assertTrue(rowWith(R.id.rentals_list, R.id.btn_complete_rent).findViewById(R.id.btn_complete_rent).performClick());
        idle();

        swipeToReturn(lock);
        waitForDialog(R.string.code_rental_completed, R.string.code_rental_completed_thank_you);
        assertTrue(lock.isLocked());
        assertEquals(0, lock.getRejectedFrames());
        waitForScreen(RentalsActivity.class);

        synchronized (server) {
            Map<String, String> rental = server.rentals.get("1");
            assertEquals("closed", rental.get("status"));
            assertEquals("1", rental.get("end_station_id"));
            assertEquals("15", rental.get("duration"));
            assertEquals("150", rental.get("cost"));
            // After the close the vehicle is back at station 1 with status "1".
            assertEquals("1", server.vehicles.get("1").get("status"));
            assertEquals("1", server.vehicles.get("1").get("station_id"));
            assertEquals("Complete Rental Procedure Started (via app)", server.logs.get(0).get("message"));
        }
    }

    /** Unplugged from the charger: the lock is not closed and the rental stays open. */
    @Test
    public void returningUnpluggedVehicleIsRefused() {
        CarLock lock = new CarLock(CAR_1);
        lock.setLocked(false);
        // Being unplugged is the only difference from the plugged return above, so the refusal
        // comes from the charging check.
        lock.setCharging(false);
        openRentalInServer(15);
        startAsReturningDriver();
        giveLocation(STATION_LAT, STATION_LNG);
        waitUntil("complete-rental button", () -> view(R.id.btn_rental_complete).getVisibility() == View.VISIBLE);
        click(R.id.btn_rental_complete);

        swipeToReturn(lock);
        waitForDialog(R.string.code_vehicle_return_failure, R.string.code_not_in_plug);
        waitForScreen(RentalsActivity.class);
        // The row still shows its complete button, meaning the list still treats the rental as
        // open.
        waitUntil("rental still listed as open", () -> rowWith(R.id.rentals_list, R.id.btn_complete_rent) != null);
        assertFalse(lock.isLocked());
        synchronized (server) {
            assertEquals("open", server.rentals.get("1").get("status"));
            assertEquals("2", server.vehicles.get("1").get("status"));
        }
    }

    /** Outside every station the car is not locked and the rental stays open. */
    @Test
    public void returningOutsideStationIsRefusedBeforeLocking() {
        CarLock lock = new CarLock(CAR_1);
        lock.setLocked(false);
        lock.setCharging(true);
        openRentalInServer(15);
        startAsReturningDriver();
        // A fix away from the station coordinates. The dialog below shows the app treats it as
        // outside every station.
        giveLocation(37.9900, 23.7000);
        waitUntil("complete-rental button", () -> view(R.id.btn_rental_complete).getVisibility() == View.VISIBLE);
        click(R.id.btn_rental_complete);

        swipeToReturn(lock);
        waitForDialog(R.string.code_complete_rental_fail, R.string.code_move_to_nearest_sation);
        pressDialogButton(Dialog.BUTTON_POSITIVE);
        waitForScreen(MapActivity.class);
        assertFalse(lock.isLocked());
        // No frame was accepted at all, so the refusal came before anything was sent to the lock.
        assertEquals(0, lock.getAcceptedFrames());
        synchronized (server) {
            assertEquals("open", server.rentals.get("1").get("status"));
            // No log entry either: the server recorded no return procedure.
            assertTrue(server.logs.isEmpty());
        }
    }

    /** The car drives out of range just after the swipe: the wait for the lock ends with a message. */
    @Test
    public void returnTellsWhenLockStopsAnswering() {
        CarLock lock = new CarLock(CAR_1);
        lock.setLocked(false);
        lock.setCharging(true);
        openRentalInServer(15);
        startAsReturningDriver();
        giveLocation(STATION_LAT, STATION_LNG);
        waitUntil("complete-rental button", () -> view(R.id.btn_rental_complete).getVisibility() == View.VISIBLE);
        click(R.id.btn_rental_complete);
        waitForScreen(CompleteRentalActivity.class);
        connect(lock);
        waitUntil("swipe button enabled", () -> view(R.id.swipe_btn).isEnabled());

        // The link is dropped right after the swipe and before any idle, so the lock disappears
        // while the app is waiting for its answer.
        assertTrue(view(R.id.swipe_btn).performClick());
        lock.dropConnection();
        waitForDialog(R.string.code_complete_rental_fail, R.string.code_connect_to_bt);
        // Once the failure dialog is showing, no progress dialog may remain up.
        assertFalse(progressShown());
        assertFalse(lock.isLocked());
        synchronized (server) {
            assertEquals("open", server.rentals.get("1").get("status"));
        }
    }

    /** On a phone without Bluetooth the lock screens say so and OK leads back to the rentals. */
    @Test
    public void lockScreensWithoutBluetoothLeadBackToRentals() {
        openRentalInServer(15);
        startAsReturningDriver();
        // The flag is static on the shadow, so the finally block restores it for later tests.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            // Both lock screens are checked in turn. Each must fall back to RentalsActivity after
            // OK before the next one opens.
            for (MyFragment screen : new MyFragment[]{new CompleteRentalActivity(), new ParkingActivity()}) {
                open(screen);
                waitForDialog(R.string.code_complete_rental_fail, R.string.code_connect_to_bt);
                pressDialogButton(Dialog.BUTTON_POSITIVE);
                waitForScreen(RentalsActivity.class);
            }
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    // ---- Unlock the car during a rental ("parking") ----

    @Test
    public void parkingScreenUnlocksLockedCar() {
        CarLock lock = new CarLock(CAR_1);
        openRentalInServer(15);
        startAsReturningDriver();
        // open passes rentalID "1", the rental seeded just above.
        open(new ParkingActivity());
        waitForScreen(ParkingActivity.class);

        connect(lock);
        // A CarLock left at its defaults is locked, so once connected the screen offers unlock.
        waitUntil("unlock button", () -> view(R.id.btn_toggle_lock).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.unlocktext).getVisibility());

        click(R.id.btn_toggle_lock);
        waitUntil("car unlocked", () -> !lock.isLocked());
        // The latest dialog here is the one opened by the unlock click. It must close once the
        // lock answers.
        waitUntil("unlocking dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        // After the unlock the screen shows its lock text and hides the toggle button.
        assertEquals(View.VISIBLE, view(R.id.locktext).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_toggle_lock).getVisibility());
    }

    /** No lock in range: the search for it ends with a message instead of a dialog that stays. */
    @Test
    public void parkingScreenTellsWhenLockIsOutOfRange() {
        // No CarLock is created in this test, so the screen's scan finds nothing.
        openRentalInServer(15);
        startAsReturningDriver();
        open(new ParkingActivity());
        waitForDialog(R.string.code_connection_error, R.string.code_connect_to_bt);
        assertFalse(progressShown());
    }

    /** The lock goes out of range as Unlock is tapped: a message, and the button is back. */
    @Test
    public void parkingUnlockTellsWhenLockStopsAnswering() {
        CarLock lock = new CarLock(CAR_1);
        openRentalInServer(15);
        startAsReturningDriver();
        open(new ParkingActivity());
        connect(lock);
        waitUntil("unlock button", () -> view(R.id.btn_toggle_lock).getVisibility() == View.VISIBLE);

        assertTrue(view(R.id.btn_toggle_lock).performClick());
        lock.dropConnection();
        waitForDialog(R.string.code_connection_error, R.string.code_connect_to_bt);
        assertFalse(progressShown());
        // The lock never received the unlock, so it stays locked and the screen offers unlock
        // again.
        assertTrue(lock.isLocked());
        assertEquals(View.VISIBLE, view(R.id.unlocktext).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_toggle_lock).getVisibility());
    }

    // ---- Helpers ----

    /** Opens a lock screen for rental 1 as the map's buttons do (btn_parking is hidden in every state). */
    void open(MyFragment screen) {
        // rentalID "1" matches the rental that openRentalInServer puts on the server.
        Bundle bundle = new Bundle();
        bundle.putString("rentalID", "1");
        screen.setArguments(bundle);
        // commit is asynchronous; the idle that follows runs the pending transaction on the main
        // thread.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, screen).commit();
        idle();
    }

    /** Whether a progress dialog is still up. */
    boolean progressShown() {
        // Checks every dialog shown so far rather than only the latest, because another dialog may
        // sit above a progress dialog that is still up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Logged in earlier and has seen the onboarding slides, so the map opens bare. */
    void startAsReturningDriver() {
        prefs().edit().putString("ViewedInfo", "1").commit();
        startLoggedIn();
        // Returns only once the map fragment is attached and has a view.
        waitForScreen(MapActivity.class);
    }

    /** Minutes on the driver's account, as a paid purchase would leave them. */
    void giveMinutes() {
        synchronized (server) {
            // The balance is stored as a string, the form in which the server maps hold their
            // values.
            server.drivers.get("1").put("minutes_balance", "120");
        }
    }

    /** Vehicle 1 rented from station 1 by the driver, started minutesAgo. */
    void openRentalInServer(int minutesAgo) {
        // The start time uses the JVM's default time zone. minutesAgo * 60000L is long arithmetic,
        // so 15 gives a time 900000 ms before now.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(System.currentTimeMillis() - minutesAgo * 60000L);
        giveMinutes();
        synchronized (server) {
            Map<String, String> rental = new java.util.LinkedHashMap<>();
            // Keys and values alternate in the array and are copied pairwise into an
            // insertion-ordered map. End station "0", end date "-" and zero duration and cost mark
            // the rental as not yet closed.
            String[] kv = {"id", "1", "driver_id", "1", "vehicle_id", "1", "start_station_id", "1", "end_station_id", "0",
                    "start_date", start, "end_date", "-", "duration", "0", "cost", "0", "status", "open"};
            for (int i = 0; i < kv.length; i += 2) {
                rental.put(kv[i], kv[i + 1]);
            }
            server.rentals.put("1", rental);
            // The vehicle is marked rented and at station "0", which the return test later sees
            // replaced by status "1" at station "1".
            server.vehicles.get("1").put("status", "2");
            server.vehicles.get("1").put("station_id", "0");
        }
    }

    Map<String, String> openRentalOf(String driverId) {
        // Returns the first match in the map's iteration order, or null if there is none. Its
        // caller reads it inside the server lock.
        for (Map<String, String> rental : server.rentals.values()) {
            if (driverId.equals(rental.get("driver_id")) && "open".equals(rental.get("status"))) {
                return rental;
            }
        }
        return null;
    }

    /** Map → btn_rental_new → the vehicles at the station the driver stands in. */
    void openVehicleList() {
        startAsReturningDriver();
        giveLocation(STATION_LAT, STATION_LNG);
        waitUntil("new-rental button", () -> view(R.id.btn_rental_new).getVisibility() == View.VISIBLE);
        click(R.id.btn_rental_new);
        waitForScreen(NewRentalActivity.class);
        waitUntil("vehicle rows", () -> rowWith(R.id.vehicles_list, R.id.vehicle_frame) != null);
    }

    void openVehicleScreen() {
        openVehicleList();
        // The row is chosen by its visible text, so the label must match exactly.
        tapVehicleRow("Car 1");
        waitForScreen(CompleteNewRentalActivity.class);
    }

    void tapVehicleRow(String label) {
        ListView list = view(R.id.vehicles_list);
        // Only rows the ListView has created as children are searched, so a row scrolled out of
        // view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(label)) {
                assertTrue(list.getChildAt(i).findViewById(R.id.vehicle_frame).performClick());
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The first row of a list that holds a visible view with this id, or null. */
    View rowWith(int listId, int id) {
        ListView list = view(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = list.getChildAt(i).findViewById(id);
            // A row whose view exists but is hidden is skipped. This is how rows without a
            // complete button are told apart.
            if (found != null && found.getVisibility() == View.VISIBLE) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The lock advertises to the screen's scan until the screen has connected to it. */
    void connect(CarLock lock) {
        // Advertising is repeated until it returns more than zero, and only then is the link
        // itself awaited.
        waitUntil("the screen's scan", () -> lock.advertise() > 0);
        waitUntil("lock connected", lock::isConnected);
    }

    /** On CompleteRentalActivity: connect the lock, then swipe (performClick stands in for it). */
    void swipeToReturn(CarLock lock) {
        waitForScreen(CompleteRentalActivity.class);
        connect(lock);
        waitUntil("swipe button enabled", () -> view(R.id.swipe_btn).isEnabled());
        // The swipe is pressed only after the connection colour and full alpha show the button as
        // on.
        assertEquals(GREEN, background(R.id.connectionStatusN));
        assertEquals(1f, view(R.id.swipe_btn).getAlpha(), 0f);
        assertTrue(view(R.id.swipe_btn).performClick());
        idle();
    }

    int background(int id) {
        // Throws ClassCastException if the view's background is not a plain colour drawable.
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }
}
