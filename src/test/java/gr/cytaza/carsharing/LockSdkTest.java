/*
 * Drives the lock SDK the way a host app does, through LockClient, against the test server and a
 * simulated lock that lives for the whole JVM. Each test starts the client, asks for a key or
 * saves local records, and then waits for the callback's status or for the server's maps to
 * change. It then compares the server's lock record with the key slots written on the simulated
 * lock. Local records are counted with raw SQL in count, on the SDK's local database.
 */
package gr.cytaza.carsharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.pixplicity.easyprefs.library.Prefs;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockKeys;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaMerchantActivity;
import com.pritazo.linkaapikit.module.model.LinkaMerchantlock;
import com.pritazo.linkaapikit.module.widget.LockBLEServiceProxy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.LockClient;
import lockdevice.LinkaLockDevice;

/** The lock SDK's jobs, driven as a host app does (example.LockClient, the README example). */
public class LockSdkTest extends AppTestBase {

    /**
     * The eight key fields of a registered lock record on the server. The registered-lock test
     * fills each one with a distinct value.
     */
    static final String[] LOCK_KEYS = {"access_key_admin", "access_key_user", "access_key_admin_2", "access_key_user_2",
            "v2_access_key_admin", "v2_access_key_user", "v2_access_key_admin_2", "v2_access_key_user_2"};

    /**
     * JUnit creates a new test instance for each method, so every test gets a fresh client.
     */
    LockClient client = new LockClient();
    /** The lock stand-in the SDK reaches; it lives as long as the JVM, so each test uses its own MAC. */
    LinkaLockDevice locks = (LinkaLockDevice) LockBLEServiceProxy.transport;

    @Before
    public void pointSdkAtServer() {
        // Set in @Before, before any test starts its client, with this test's server port.
        System.setProperty("linka.api.url", "http://localhost:" + server.getPort());
        // The SDK keeps its access token for the JVM; this test's server has issued none yet.
        ReflectionHelpers.setStaticField(LinkaMerchantAPIServiceImpl.class, "accessToken", null);
    }

    @Test
    public void initializeOpensAFreshLocalDatabase() {
        client.start(app);
        Prefs.putString("probe", "1");
        assertEquals("1", Prefs.getString("probe", null));
        Linka linka = new Linka();
        // save returns the new row's id, which is non-null once the row is stored.
        assertNotNull(linka.save());
        assertEquals(1, count("Linka", null));

        // Starting again leaves both local tables empty, so the saved Linka row from the first
        // start is gone.
        client.start(app);
        assertEquals(0, count("Linka", null));
        assertEquals(0, count("LinkaMerchantActivity", null));
    }

    @Test
    public void newLockGetsMasterKeysWrittenAndRegistered() {
        String mac = "C0:FF:EE:00:00:01";
        client.start(app);
        client.obtainKey(mac);
        // statusCode stays null until the callback sets it, so a non-null value ends the wait.
        waitUntil("the key", () -> client.statusCode != null);

        assertEquals(0, (int) client.statusCode);
        Map<String, String> lock = serverLock(mac);
        assertEquals("true", lock.get("is_key_registered"));
        assertEquals(lock.get("access_key_admin_2"), client.key.getAdminKey_2());
        assertEquals(lock.get("v2_access_key_admin_2"), client.key.getV2_AdminKey_2());
        // The server's first and second master keys must match lock slots 0 and 1 byte for byte,
        // after parsing from their text form.
        assertArrayEquals(LockKeys.parseKey(lock.get("access_key_master")).bytes, locks.key(mac, 0));
        assertArrayEquals(LockKeys.parseKey(lock.get("access_key_master_2")).bytes, locks.key(mac, 1));
    }

    @Test
    public void registeredLockGetsItsKeysFromTheServer() {
        String mac = "C0:FF:EE:00:00:02";
        Map<String, String> lock = new HashMap<>();
        lock.put("lock_serial_no", mac);
        lock.put("is_key_registered", "true");
        for (int i = 0; i < LOCK_KEYS.length; i++) {
            // %032x pads to 32 hex digits; i = 0 gives 31 zeros followed by 1. So every key field
            // holds a different value.
            lock.put(LOCK_KEYS[i], String.format("%032x", i + 1));
        }
        synchronized (server) {
            server.locks.put(mac, lock);
        }
        client.start(app);
        client.obtainKey(mac);
        waitUntil("the key", () -> client.statusCode != null);

        assertEquals(0, (int) client.statusCode);
        assertEquals(lock.get("access_key_admin_2"), client.key.getAdminKey_2());
        assertEquals(lock.get("v2_access_key_admin_2"), client.key.getV2_AdminKey_2());
        // An already registered lock gets no new master key, and neither slot on the lock is
        // written.
        assertNull("no new master key", serverLock(mac).get("access_key_master"));
        assertNull("lock untouched", locks.key(mac, 0));
        assertNull(locks.key(mac, 1));
    }

    @Test
    public void wrongApiKeyAndServerDownReachTheCallback() {
        String mac = "C0:FF:EE:00:00:03";
        LockClient wrongKey = new LockClient() {
            @Override
            public String LinkaMerchantAPI_getAPIKey() {
                return "wrong-key";
            }
        };
        wrongKey.start(app);
        wrongKey.obtainKey(mac);
        waitUntil("the answer", () -> wrongKey.statusCode != null);
        // A rejected API key gives status 401, no key, and no lock record on the server.
        assertEquals(401, (int) wrongKey.statusCode);
        assertNull(wrongKey.key);
        assertNull(serverLock(mac));

        server.stop();
        // Cleared so that the wait sees the second answer rather than the first.
        wrongKey.statusCode = null;
        wrongKey.obtainKey(mac);
        waitUntil("the answer", () -> wrongKey.statusCode != null);
        // With the server stopped the same request ends with -1, and nothing reaches the lock.
        assertEquals(-1, (int) wrongKey.statusCode);
        assertNull(locks.key(mac, 0));
    }

    @Test
    public void serverLostDuringOnboardingGives604WithOneKeyOnTheLock() {
        String mac = "C0:FF:EE:00:00:04";
        client.start(app);
        Linka linka = new Linka();
        linka.lock_mac_address = mac;
        linka.save();
        // MIN_VALUE marks that no answer has come yet. The array lets the lambda write the code.
        int[] status = {Integer.MIN_VALUE};
        LinkaMerchantlock.createAccessKey(linka, (key, success, finished, code) -> status[0] = code);
        // Connected: the master keys are issued, the key writes start 1.5 s later.
        waitUntil("connected to the lock", () -> !linka.fw_version.isEmpty());
        Map<String, String> lock = serverLock(mac);
        // Stopping here falls between the master keys being issued and the key writes. The record
        // fetched just before still shows registration as false.
        server.stop();
        waitUntil("the answer", () -> status[0] != Integer.MIN_VALUE);

        // Only slot 1 holds a key after the failure; slot 0 stays empty.
        assertEquals(604, status[0]);
        assertEquals("false", lock.get("is_key_registered"));
        assertArrayEquals(LockKeys.parseKey(lock.get("access_key_master_2")).bytes, locks.key(mac, 1));
        assertNull(locks.key(mac, 0));
    }

    @Test
    public void savedActivityIsPostedAndRecorded() {
        String mac = "C0:FF:EE:00:00:05";
        client.start(app);
        Linka linka = new Linka();
        linka.lock_mac_address = mac;
        linka.save();
        LinkaMerchantActivity.saveLinkaMerchantActivity(linka, LinkaMerchantActivity.ActivityType.isUnlocked);
        // The activity reaches the server after save returns, so the server's list is polled.
        waitUntil("the posted activity", () -> posted().size() == 1);

        Map<String, String> a = posted().get(0);
        assertEquals(mac, a.get("lock_serial_no"));
        assertEquals("Unlocked", a.get("msg_desc"));
        assertEquals("5", a.get("linka_activity_status"));
        assertEquals("device-1234", a.get("uuid"));
        assertEquals(1, count("LinkaMerchantActivity", linka));
    }

    @Test
    public void removeAllActivitiesDeletesOnlyThatLocksRows() {
        client.start(app);
        Linka one = new Linka();
        one.save();
        Linka other = new Linka();
        other.save();
        // Two activity rows for one lock and one for the other, so the delete must leave exactly
        // one.
        for (Linka l : new Linka[]{one, one, other}) {
            LinkaMerchantActivity a = new LinkaMerchantActivity();
            a.linka_id = l.getId();
            a.save();
        }

        LinkaMerchantActivity.removeAllActivitiesForLinka(one);
        assertEquals(0, count("LinkaMerchantActivity", one));
        assertEquals(1, count("LinkaMerchantActivity", other));
    }

    Map<String, String> serverLock(String mac) {
        // The lookup runs under the server's lock, but callers use the returned map after the lock
        // is released.
        synchronized (server) {
            return server.locks.get(mac);
        }
    }

    List<Map<String, String>> posted() {
        synchronized (server) {
            return server.activities;
        }
    }

    /** Rows of a local table, all or those of one lock. */
    static int count(String table, Linka linka) {
        // The table name is concatenated into the SQL; only the lock id is bound as a parameter.
        String sql = "SELECT COUNT(*) FROM " + table + (linka == null ? "" : " WHERE linka_id = ?");
        try (Cursor c = ActiveAndroid.getDatabase().rawQuery(sql, linka == null ? null : new String[]{linka.getId().toString()})) {
            // COUNT(*) returns exactly one row, so column 0 of the first row is the count.
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
