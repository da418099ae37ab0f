package gr.cytaza.carsharing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.CarsharingServer;

/**
 * Runs the app as a user would: the server stand-in on the port the app's settings name, the
 * host's part (permissions, Bluetooth on, a location fix, binding the lock service) done, and
 * MainActivity started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Inside station 1's geofence (Syntagma). */
    static final double STATION_LAT = 37.9755, STATION_LNG = 23.7348;

    protected CarsharingServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Application app;

    @Before
    public void startServerAndHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = CarsharingServer.start(URI.create(app.getString(R.string.api_url)).getPort());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A device gives an app that targets API 33 BluetoothDevice.toString() as the plain address
        // (change 265103382 redacts it from API 34 on); Robolectric enables the change for every target.
        if (app.getApplicationInfo().targetSdkVersion < 34) {
            Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(265103382L)));
        }
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The host binds services; receivers of an earlier test's screens must not hear this one's.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarsharingService.class),
                Robolectric.setupService(CarsharingService.class).onBind(null));
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stopServer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        Compatibility.clearOverrides();
        // Each test runs a new application: its requests go through a queue of its own.
        if (MyFragment.requestQueue != null) {
            MyFragment.requestQueue.stop();
            MyFragment.requestQueue = null;
        }
    }

    LocationManager locationManager() {
        return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Opens the app from its launcher entry. */
    MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Opens the app as the seeded driver who logged in earlier (the first screen is then the map). */
    MainActivity startLoggedIn() {
        prefs().edit().putString("UserID", "1").putString("UserFirstname", "Maria").putString("UserLastname", "Papadopoulou")
                .putString("UserMobile", "+306912345678").putString("UserEmail", "driver@example.com").commit();
        return startApp();
    }

    /** The network provider reports a fix, as the device would. */
    void giveLocation(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** Runs what is due on the main thread, moving the clock on by a short step. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the main thread, the clock and the network run until the condition holds. */
    void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; screen " + screen() + ", dialog " + dialogText());
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    Fragment screen() {
        return activity == null ? null : activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    <T extends Fragment> T waitForScreen(final Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getView() != null);
        return type.cast(screen());
    }

    <T extends View> T view(int id) {
        T found = activity.findViewById(id);
        assertTrue("view " + app.getResources().getResourceEntryName(id) + " is shown", found != null);
        return found;
    }

    void click(int id) {
        View button = view(id);
        assertTrue(button.performClick());
        idle();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    String string(int id) {
        return app.getString(id);
    }

    /** Title and message of the dialog on top, or "" when none is showing. */
    String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            return shadow.getTitle() + " / " + shadow.getMessage();
        }
        return dialog.toString();
    }

    /** Leaves for another screen at once, before the main thread handles any reply. */
    void leaveFor(Fragment next) {
        activity.showScreen(next);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Opens the screen, lets the server answer its requests, and leaves for the terms (no exit
     * animation) before the main thread handles the replies.
     */
    void leaveBeforeTheReply(Fragment fragment) throws InterruptedException {
        activity.showScreen(fragment);
        activity.getSupportFragmentManager().executePendingTransactions();
        Dialog loading = ShadowDialog.getLatestDialog();
        Thread.sleep(1000);   // the main thread does not run meanwhile, so the replies wait for it
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, new TermsActivity()).commitNow();
        waitUntil("the reply", () -> !loading.isShowing());
    }

    void waitForDialog(int titleId, int messageId) {
        String expected = string(titleId) + " / " + string(messageId);
        waitUntil("dialog " + expected, () -> dialogText().equals(expected));
    }

    /** Presses a button of the dialog on top. */
    void pressDialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getButton(which).performClick());
        idle();
    }

    /** Every text shown on the current screen, in layout order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }
}
