/*
 * Runs the app's rental-start screens, rental list and lock-frame code under Robolectric, with
 * AppTestBase helpers that open screens, wait for screens or dialogs and read preferences. Each
 * test first shapes a shared `server` object (its drivers, rentals, credentials and logs maps),
 * always inside `synchronized (server)`. It then drives the UI and checks both the screen reached
 * and what the app wrote back to preferences or to the server. `hold()` stops a single request
 * path on Volley's network thread until the test opens a latch, which lets a test act while a
 * reply is still pending. The frame tests call the static `Carsharing` and `Crc8` methods directly
 * and check the byte layout, the key XOR and the CRC byte.
 */
package gr.cytaza.carsharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import lockdevice.CarLock;

/**
 * Starting a rental (from the map or by QR code, up to the vehicle's unlock screen), the rental list
 * and the lock frames the unlock and lock steps send and read.
 */
public class RentalStartTest extends AppTestBase {

    /**
     * A location fix outside every station; used only by the test that expects the
     * move-to-a-station dialog.
     */
    static final double FAR_LAT = 38.0500, FAR_LNG = 23.8000;

    // ---- Start a rental from the map ----

    @Test
    public void driverWithoutMinutesIsSentToProfile() {
        // `giveMinutes` is not called here, so the driver has no minutes when the map offers the
        // rental.
        openMapAt(STATION_LAT, STATION_LNG);
        click(R.id.btn_rental_new);

        waitForDialog(R.string.code_rental_fail, R.string.code_no_money);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button takes a driver without minutes to the profile screen.
        waitForScreen(UserActivity.class);
    }

    @Test
    public void driverWithOpenRentalOrBlockedCannotStart() {
        openMapAt(STATION_LAT, STATION_LNG);
        // The rental was opened elsewhere after the map asked for open rentals.
        giveMinutes();
        addRental("0", "-", "0", "0", "open");
        click(R.id.btn_rental_new);
        waitForDialog(R.string.code_rental_fail, R.string.code_user_has_open_rental);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(UserActivity.class);

        // Clearing the rentals removes the open rental, so the blocked flag is the only thing that
        // can refuse the second attempt.
        synchronized (server) {
            server.rentals.clear();
            server.drivers.get("1").put("blocked", "1");
        }
        showScreen(R.id.nav_map);
        waitForScreen(MapActivity.class);
        // A fresh location fix is needed before the rent button shows on the reopened map, the
        // same way as in `openMapAt`.
        giveLocation(STATION_LAT, STATION_LNG);
        waitUntil("rent button", () -> view(R.id.btn_rental_new).getVisibility() == View.VISIBLE);
        click(R.id.btn_rental_new);
        waitForDialog(R.string.code_rental_fail, R.string.code_user_has_been_blocked);
        // The refused start stores the server's blocked state in the `UserDisability` preference.
        assertEquals("1", prefs().getString("UserDisability", ""));
    }

    @Test
    public void outsideEveryStationTheDriverIsToldToMove() {
        giveMinutes();
        openMapAt(FAR_LAT, FAR_LNG);
        click(R.id.btn_rental_new);

        waitForDialog(R.string.code_rental_fail, R.string.code_move_to_nearest_sation);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // For this refusal the positive button leaves the driver on the map, not the profile
        // screen.
        waitForScreen(MapActivity.class);
    }

    @Test
    public void insideStationListsItsVehiclesAndARowOpensTheUnlockScreen() {
        giveMinutes();
        openMapAt(STATION_LAT, STATION_LNG);
        click(R.id.btn_rental_new);

        waitForScreen(NewRentalActivity.class);
        ListView list = view(R.id.vehicles_list);
        waitUntil("vehicle rows", () -> list.getAdapter() != null);
        // The fix in `openMapAt` lies inside station 1, which the list names Syntagma.
        assertEquals("Syntagma", text(R.id.stationname));
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((TextView) row(list, i).findViewById(R.id.vehicle_label)).getText().toString());
        }
        assertEquals(Arrays.asList("Car 1", "Car 2"), labels);

        // Row index 1 is Car 2. `row` scrolls it into view before the frame is clicked.
        assertTrue(row(list, 1).findViewById(R.id.vehicle_frame).performClick());
        waitForScreen(CompleteNewRentalActivity.class);
        assertEquals("Car 2", text(R.id.vehiclelabel));
        // The chosen vehicle's tag and id are kept in preferences for the unlock screen.
        assertEquals("AA:BB:CC:DD:EE:02", prefs().getString("VehicleTAG", ""));
        assertEquals("2", prefs().getString("VehicleID", ""));
    }

    // ---- Rent by QR code ----

    @Test
    public void scannedQrCodeOpensTheUnlockScreenForThatVehicle() {
        giveMinutes();
        openMapAt(STATION_LAT, STATION_LNG);
        click(R.id.btn_rental_new_qr);
        waitForScreen(QrScanActivity.class);

        // `QrScanActivity` starts the barcode scanner's `CaptureActivity` for a result.
        // `receiveResult` hands back a result as the scanner would, with the tag in `SCAN_RESULT`.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AA:BB:CC:DD:EE:02"));

        // Car 2, not the station's first vehicle: the vehicle request is narrowed to the scanned tag.
        waitForScreen(CompleteNewRentalActivity.class);
        assertEquals("Car 2", text(R.id.vehiclelabel));
        assertEquals("AA:BB:CC:DD:EE:02", prefs().getString("VehicleTAG", ""));
        assertEquals("2", prefs().getString("VehicleID", ""));
    }

    @Test
    public void cancelledScanReturnsToTheMap() {
        openMapAt(STATION_LAT, STATION_LNG);
        click(R.id.btn_rental_new_qr);
        waitForScreen(QrScanActivity.class);

        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled scan comes back with no data intent.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        waitForScreen(MapActivity.class);
    }

    // ---- Leaving a screen while it waits, lost lock link, double tap ----

    @Test
    public void leavingTheNewRentalScreenBeforeItsRepliesIsQuiet() {
        giveMinutes();
        openMapAt(STATION_LAT, STATION_LNG);
        // The station reply, then the vehicles reply, arrives after the driver has gone elsewhere.
        for (String path : new String[]{"/api/position/in_geofence", "/api/vehicle"}) {
            Hold hold = hold(path);
            click(R.id.btn_rental_new);
            // `sent` reaching 1 means the request is blocked on the network thread, so the driver
            // leaves while the reply is still pending.
            waitUntil("request to " + path, () -> hold.sent.get() == 1);
            leaveFor(new RentalsActivity());
            hold.release.countDown();
            // `answered` is counted only after the reply has been handed to the screen the driver
            // left, so the check comes after that screen has reacted.
            waitUntil("reply to " + path, () -> hold.answered.get() == 1);
            backToMapAtStation();
        }

        // The station request fails, and the driver leaves before the error dialog moves on.
        Hold hold = hold("/api/position/in_geofence");
        click(R.id.btn_rental_new);
        waitUntil("station request", () -> hold.sent.get() == 1);
        String password;
        synchronized (server) {
            // `put` returns the old password, so it can be restored. A wrong password makes the
            // station request fail with the network-error dialog.
            password = server.credentials.put("api_password", "changed");
        }
        hold.release.countDown();
        waitForDialog(R.string.code_rental_fail, R.string.code_error_network);
        // The password is restored once the dialog shows, so later requests from the screen left
        // open succeed again.
        synchronized (server) {
            server.credentials.put("api_password", password);
        }
        leaveFor(new RentalsActivity());
        // `idleFor` moves the main looper's clock on by four seconds and runs whatever was posted
        // in that span. The driver must still be on the rentals screen afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(screen() instanceof RentalsActivity);
    }

    @Test
    public void unlockScreenLeftDuringTheNetworkErrorIsQuiet() {
        giveMinutes();
        openUnlockScreen();
        String password;
        synchronized (server) {
            password = server.credentials.put("api_password", "changed");
        }
        // With the wrong password, the start request fails on the unlock screen.
        click(R.id.btn_dorental);
        waitForDialog(R.string.code_rental_fail, R.string.code_error_network);
        synchronized (server) {
            server.credentials.put("api_password", password);
        }
        // Back closes the dialog, and the driver opens the map from the menu before it moves on.
        ShadowDialog.getLatestDialog().onBackPressed();
        showScreen(R.id.nav_map);
        // Five seconds of looper time pass after the driver has reached the map, and the map must
        // still be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(screen() instanceof MapActivity);
    }

    @Test
    public void lockThatNeverAnswersEndsTheUnlockWithAMessage() {
        // `openUnlockScreen` opens Car 1. `connect` then waits until that screen has connected to
        // this lock.
        CarLock lock = new CarLock("AA:BB:CC:DD:EE:01");
        giveMinutes();
        openUnlockScreen();
        connect(lock);
        // `/set_disability` is held so the link can be dropped while the request is in flight.
        Hold hold = hold("/set_disability");
        click(R.id.btn_dorental);
        waitUntil("disable request", () -> hold.sent.get() == 1);
        lock.dropConnection();
        waitUntil("link lost", () -> !lock.isConnected());
        hold.release.countDown();

        waitForDialog(R.string.code_rental_fail, R.string.code_connect_to_bt_network);
        // After the failure the driver is enabled again, both in preferences and on the server,
        // and no rental is left behind.
        waitUntil("driver enabled again", () -> "0".equals(prefs().getString("UserDisability", "")));
        synchronized (server) {
            assertEquals("0", server.drivers.get("1").get("disabled"));
            assertTrue(server.rentals.isEmpty());
        }
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(MapActivity.class);
    }

    @Test
    public void secondTapWhileTheRentalStartsStartsNothingMore() {
        CarLock lock = new CarLock("AA:BB:CC:DD:EE:01");
        giveMinutes();
        openUnlockScreen();
        connect(lock);
        // Holding `/api/log/add` keeps the start in progress while the second tap arrives.
        Hold hold = hold("/api/log/add");
        tap(R.id.btn_dorental);
        waitUntil("log request", () -> hold.sent.get() == 1);
        // `tap` sends real touch events, so this tap has an effect only if the button is still
        // enabled.
        tap(R.id.btn_dorental);
        hold.release.countDown();

        waitForDialog(R.string.code_new_rental_complete, R.string.code_new_rental_vehicle_unlocked);
        synchronized (server) {
            // Exactly one log entry and one rental show that the second tap started nothing.
            assertEquals(1, server.logs.size());
            assertEquals(1, server.rentals.size());
        }
    }

    // ---- My rentals ----

    @Test
    public void finishedRentalShowsWhereWhenHowLongAndCost() {
        // End station 2 shows as Omonia. A duration of 135 minutes is 2 hours and 15 minutes, and
        // a cost of 1350 is shown as 13.50€.
        addRental("2", "2024-05-02 11:15:00", "135", "1350", "closed");
        startLoggedIn();
        showScreen(R.id.nav_rentals);

        ListView list = waitForRentalRows();
        List<String> row = texts(row(list, 0));
        assertEquals(Arrays.asList(string(R.string.code_from) + "Syntagma", string(R.string.code_date) + "2024-05-02 09:00:00",
                string(R.string.code_to) + "Omonia", string(R.string.code_date) + "2024-05-02 11:15:00",
                string(R.string.code_duration) + "2" + string(R.string.code_hours_and) + "15" + string(R.string.code_minutes),
                string(R.string.code_cost) + "13.50\u20ac"), row);
        // A closed rental hides its complete button. With no open rental, both ways to start a new
        // one stay visible.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_complete_rent).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_rent).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_scanqr).getVisibility());
    }

    @Test
    public void durationTextFollowsMinutesAndHours() {
        // Each value sits on a boundary of the duration text: singular and plural minutes, exactly
        // one hour, one hour plus minutes, whole hours, and hours plus one minute.
        String[] minutes = {"1", "45", "60", "61", "75", "120", "121"};
        for (String m : minutes) {
            addRental("2", "2024-05-02 11:15:00", m, "100", "closed");
        }
        startLoggedIn();
        showScreen(R.id.nav_rentals);

        ListView list = waitForRentalRows();
        List<String> shown = new ArrayList<>();
        // The list shows the newest rental first, so walking it backwards gives insertion order,
        // the order of `minutes`.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {   // newest first
            // The `code_duration` prefix is cut off, so only the formatted duration is compared.
            shown.add(((TextView) row(list, i).findViewById(R.id.duration)).getText().toString()
                    .substring(string(R.string.code_duration).length()));
        }
        // 60 gives the `code_1_hour` text, 61 gives `code_1_hour_and` + "1" + the singular minute,
        // 120 gives "2" + `code_hours`, and 121 gives "2" + `code_hours_and` + "1" + minute.
        assertEquals(Arrays.asList("1" + string(R.string.code_minute), "45" + string(R.string.code_minutes),
                string(R.string.code_1_hour), string(R.string.code_1_hour_and) + "1" + string(R.string.code_minute),
                string(R.string.code_1_hour_and) + "15" + string(R.string.code_minutes), "2" + string(R.string.code_hours),
                "2" + string(R.string.code_hours_and) + "1" + string(R.string.code_minute)), shown);
    }

    @Test
    public void openRentalShowsOnlyTheCompleteButton() {
        addRental("0", "-", "0", "0", "open");
        startLoggedIn();
        showScreen(R.id.nav_rentals);

        ListView list = waitForRentalRows();
        View row = row(list, 0);
        // An open rental row shows only its start and the complete-rental button, with no end,
        // duration or cost.
        assertEquals(Arrays.asList(string(R.string.code_from) + "Syntagma", string(R.string.code_date) + "2024-05-02 09:00:00",
                string(R.string.ui_complete_rental)), texts(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_complete_rent).getVisibility());
        // While a rental is open, both buttons for starting another one are hidden.
        assertEquals(View.GONE, view(R.id.btn_rent).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_scanqr).getVisibility());
    }

    // ---- Lock frames (sent by the unlock and lock steps, read by MyFragment) ----

    @Test
    public void commandFramesCarryHeaderKeyCodeAndCrc() {
        // CRC-8/SMBUS check value, as the lock computes it.
        int[] check = new int[9];
        // The check string is fed in as character codes, one int per byte.
        for (int i = 0; i < 9; i++) {
            check[i] = "123456789".charAt(i);
        }
        assertEquals(0xF4, Crc8.getInstance().compute(check));

        byte key = (byte) 0xA7;
        // `key()` takes no key, and its frame carries key id 0. XOR with 0 leaves the frame
        // unchanged, so that frame is sent in plain form.
        byte[][] frames = {Carsharing.key(), Carsharing.lock(key), Carsharing.status(key), Carsharing.unlock(key)};
        byte[] keyIds = {0, key, key, key};
        byte[] codes = {0x01, 0x02, 0x03, 0x04};
        for (int f = 0; f < frames.length; f++) {
            byte[] frame = frames[f];
            // Every frame is 18 bytes: header CA FE, key id in byte 2, and the rest XORed with it.
            assertEquals(18, frame.length);
            assertEquals((byte) 0xCA, frame[0]);
            assertEquals((byte) 0xFE, frame[1]);
            assertEquals(keyIds[f], frame[2]);
            byte[] plain = xor(frame);
            assertEquals(0x01, plain[6]);   // customer id
            assertEquals(codes[f], plain[7]);
            // `& 0xFF` turns the signed byte into 0–255 so it compares with the CRC int.
            assertEquals(Carsharing.calculateCRC(plain), plain[17] & 0xFF);
        }
    }

    @Test
    public void replyFrameIsDecodedWithTheKeyItCarries() {
        // Unlock reply (0x14, state 0x10, CRC 0xAF) under key 0x5A, as the lock sends it: bytes 3.. XORed.
        byte[] reply = Carsharing.hexStringToByteArray("CAFE5A5A5A5A5B4E4A5A5A5A5A5A5A5A5AF5");
        // `omni_decrypt` reads the key from byte 2 of the reply itself. No key is passed in.
        byte[] plain = Carsharing.omni_decrypt(reply);
        // Header and key id stay as sent; only bytes from index 3 on change.
        assertArrayEquals(Carsharing.hexStringToByteArray("CAFE5A0000000114100000000000000000AF"), plain);
        assertEquals(Carsharing.calculateCRC(plain), plain[17] & 0xFF);
    }

    // ---- Helpers ----

    /** The logged-in driver's map with a location fix, once it offers a new rental. */
    void openMapAt(double lat, double lng) {
        // `commit` writes synchronously, so the value is stored before `startLoggedIn` runs.
        prefs().edit().putString("ViewedInfo", "1").commit();
        startLoggedIn();
        waitForScreen(MapActivity.class);
        giveLocation(lat, lng);
        // Callers click the rent button straight after, so the wait is until it is visible.
        waitUntil("rent button", () -> view(R.id.btn_rental_new).getVisibility() == View.VISIBLE);
    }

    /** Map → btn_rental_new → the station's first vehicle: the unlock screen for Car 1. */
    @Test
    public void rentalScreensWithoutBluetoothSayItAndLeadBack() {
        startLoggedIn();
        // The Bluetooth shadow's support flag is static. The `finally` block sets it back so that
        // later tests get an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            // `NewRentalActivity` is shown directly, not through the map. Without Bluetooth it
            // fails with `code_connect_to_bt`.
            activity.showScreen(new NewRentalActivity());
            waitForDialog(R.string.code_rental_fail, R.string.code_connect_to_bt);
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            waitForScreen(MapActivity.class);

            // The unlock screen's location check opens a progress dialog over the Bluetooth one.
            activity.showScreen(new CompleteNewRentalActivity());
            String expected = activity.getString(R.string.code_connect_to_bt);
            // The latest dialog may be the progress dialog, so the wait searches all shown dialogs
            // for a showing `AlertDialog` with the Bluetooth message.
            waitUntil("the Bluetooth dialog", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                    && d.isShowing() && expected.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
            ((AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()
                    && expected.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).findFirst().get())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // From the unlock screen the same button leads to the rentals list rather than the
            // map.
            waitForScreen(RentalsActivity.class);
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    /**
     * Goes from the map through `btn_rental_new` and taps the first vehicle row, Car 1, so the
     * unlock screen is opened for that vehicle.
     */
    void openUnlockScreen() {
        openMapAt(STATION_LAT, STATION_LNG);
        click(R.id.btn_rental_new);
        waitForScreen(NewRentalActivity.class);
        ListView list = view(R.id.vehicles_list);
        waitUntil("vehicle rows", () -> list.getAdapter() != null);
        assertTrue(row(list, 0).findViewById(R.id.vehicle_frame).performClick());
        waitForScreen(CompleteNewRentalActivity.class);
    }

    /** The lock advertises to the screen's scan until the screen has connected to it. */
    void connect(CarLock lock) {
        // `advertise` is called again on each check until it returns a positive value. Then the
        // wait moves on to the connection.
        waitUntil("the screen's scan", () -> lock.advertise() > 0);
        waitUntil("lock connected", lock::isConnected);
    }

    /** From the rentals screen back to the map at station 1, ready for a new rental. */
    void backToMapAtStation() {
        showScreen(R.id.nav_map);
        waitForScreen(MapActivity.class);
        giveLocation(STATION_LAT, STATION_LNG);
        waitUntil("rent button", () -> view(R.id.btn_rental_new).getVisibility() == View.VISIBLE);
    }

    /** A finger's tap: unlike performClick, it does nothing on a disabled button. */
    void tap(int id) {
        View button = view(id);
        // Down and up share one start time, with the up 50 ms later, at point (1,1) inside the
        // button, just as a finger's press would send them.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The click from `ACTION_UP` is posted to the main looper, and `idle` runs it.
        idle();
    }

    /** Requests to a path wait in the network thread until release opens; sent and answered count them. */
    static class Hold {
        /**
         * One `countDown` opens the latch for every request of the path. It then stays open, and
         * later requests pass straight through.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * `sent` counts requests that blocked while the latch was closed. `answered` counts
         * finished requests to the path, whether or not they were held.
         */
        final AtomicInteger sent = new AtomicInteger();
        final AtomicInteger answered = new AtomicInteger();
    }

    Hold hold(String path) {
        Hold hold = new Hold();
        // The listeners go on the queue that `MyFragment.requestQueue` returns for the app, so the
        // app's own requests to the path are the ones held.
        RequestQueue queue = MyFragment.requestQueue(app);
        // The network thread reads the timeout just before it connects: there the request waits.
        queue.addRequestEventListener((request, event) -> {
            // The path is matched on the end of the URL. Requests to other paths keep their own
            // retry policy.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith(path)) {
                // Swapping in a default policy while the request is queued means the timeout read
                // happens later, on the network thread.
                request.setRetryPolicy(new DefaultRetryPolicy() {
                    @Override
                    public int getCurrentTimeout() {
                        // The count is checked first, so a request sent after release neither
                        // waits nor adds to `sent`.
                        if (hold.release.getCount() > 0) {
                            hold.sent.incrementAndGet();
                            try {
                                hold.release.await();
                            } catch (InterruptedException e) {
                                // On interrupt the flag is set again and the request goes ahead
                                // with the normal timeout.
                                Thread.currentThread().interrupt();
                            }
                        }
                        // The default timeout is returned, so a held request then runs like any
                        // other.
                        return super.getCurrentTimeout();
                    }
                });
            }
        });
        // Called on the main thread once the reply has been handed to the screen.
        queue.addRequestFinishedListener(request -> {
            if (request.getUrl().endsWith(path)) {
                hold.answered.incrementAndGet();
            }
        });
        return hold;
    }

    /** Minutes on the driver's account, as a paid package would leave them. */
    void giveMinutes() {
        synchronized (server) {
            // Both a verified payment and a positive balance are set. 240 minutes is enough for
            // every start these tests try.
            server.drivers.get("1").put("payment_verified", "1");
            server.drivers.get("1").put("minutes_balance", "240");
        }
    }

    /** A rental of driver 1 from station 1 that started 2024-05-02 09:00:00. */
    void addRental(String endStation, String endDate, String duration, String cost, String status) {
        synchronized (server) {
            Map<String, String> r = new LinkedHashMap<>();
            // Ids follow the map's size: 1, 2, 3… in insertion order, starting again at 1 after
            // the map is cleared.
            String id = String.valueOf(server.rentals.size() + 1);
            r.put("id", id);
            r.put("driver_id", "1");
            r.put("vehicle_id", "1");
            r.put("start_station_id", "1");
            r.put("end_station_id", endStation);
            r.put("start_date", "2024-05-02 09:00:00");
            r.put("end_date", endDate);
            r.put("duration", duration);
            r.put("cost", cost);
            r.put("status", status);
            server.rentals.put(id, r);
        }
    }

    void showScreen(int navItem) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        idle();
    }

    ListView waitForRentalRows() {
        waitForScreen(RentalsActivity.class);
        ListView list = view(R.id.rentals_list);
        // A non-null adapter may still be empty, so the wait also needs at least one row.
        waitUntil("rental rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The row the list shows at a position, scrolled to as the user would. */
    View row(ListView list, int position) {
        // Only rows off screen are scrolled to. `setSelection` takes effect after layout, which
        // `idle` runs.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle();
        }
        // Child views are indexed from the first visible row; with row 3 first visible, position 5
        // is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("row " + position + " is shown", row != null);
        return row;
    }

    /** A command frame as the lock reads it: bytes 3 on XORed with the key id in byte 2. */
    static byte[] xor(byte[] frame) {
        // The frame is cloned, so the caller's array keeps its sent form, and byte 2 still holds
        // the key for the loop.
        byte[] plain = frame.clone();
        for (int i = 3; i < plain.length; i++) {
            // With key 0xA7, a plain 0x01 is sent as 0xA6, and XOR with the same key turns it back
            // into 0x01.
            plain[i] = (byte) (plain[i] ^ frame[2]);
        }
        return plain;
    }
}
