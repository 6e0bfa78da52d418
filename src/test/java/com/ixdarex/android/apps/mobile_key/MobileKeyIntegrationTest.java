/*
 * Runs every test twice, once for each MobileKeyFactory implementation chosen by the parameter
 * string. setUp books a guest on a local HotelKeyService, wipes the implementation's static state
 * with revokeKeys, initializes it with the service's settings, and empties the listener's queue,
 * so each test sees only its own callbacks. Listener turns each callback into one line in a
 * blocking queue, and the tests compare those lines in order. The lock test also brings up a
 * Bluetooth host and test locks and waits until a set number of lines has arrived.
 */
package com.ixdarex.android.apps.mobile_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonParser;
import com.ixdarex.android.apps.stubs.HotelKeyService;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.stubs.BleHost;
import com.oblevex.justinmobile.stubs.StandInBleLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The integration's calls on both versions, rc01 MobileKey and rc07 MobileKeyManager, against the
 * stand-in key web service. Their state is static, so each test starts from revokeKeys.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MobileKeyIntegrationTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> versions() {
        // Each array is the constructor's argument list, so the two runs get MobileKey and
        // MobileKeyManager, which the {0} pattern puts into the test name.
        return Arrays.asList(new Object[] {"MobileKey"}, new Object[] {"MobileKeyManager"});
    }

    private final String version;
    private final Listener listener = new Listener();
    private HotelKeyService service;
    private HotelKeyService.Reservation guest;
    private MobileKeyFactory mobileKey;

    public MobileKeyIntegrationTest(String version) {
        this.version = version;
    }

    @Before
    public void setUp() throws Exception {
        service = new HotelKeyService();
        guest = service.book("4711", "Garcia", "204");
        // Any string other than MobileKey selects MobileKeyManager.
        mobileKey = version.equals("MobileKey") ? new MobileKey(listener) : new MobileKeyManager(listener);
        // revokeKeys comes before initialize, so a key left in static state by an earlier test
        // cannot make isReady true here.
        mobileKey.revokeKeys();
        mobileKey.initialize(service.settings());
        // Drops the init callbacks, so the first next() in a test returns that test's own first
        // callback.
        listener.events.clear();
    }

    @After
    public void tearDown() {
        // Stops the service built in setUp, so each test runs against a new one that holds only
        // its own bookings.
        service.close();
    }

    private void register() throws InterruptedException {
        mobileKey.register("device-1", guest.pin, guest.lastName, guest.room);
        // The completed callback's object, printed with toString, must equal the binary key the
        // service issued for this booking.
        assertEquals("registered " + guest.binaryKey(), listener.next());
    }

    @Test
    public void initializeNeedsTheSaltoSettings() throws Exception {
        // A second initialize with the same settings reports start and then completion.
        mobileKey.initialize(service.settings());
        assertEquals("initStarted", listener.next());
        assertEquals("initCompleted", listener.next());
        // An empty mobileKey block fails initialization with the missing-settings message instead
        // of completing.
        mobileKey.initialize(JsonParser.parseString("{\"config\":{\"integrations\":{\"mobileKey\":{}}}}").getAsJsonObject());
        assertEquals("initFailed Missing Configuration settings", listener.next());
    }

    @Test
    public void registerGetsTheKeyOfABookedGuestOnly() throws Exception {
        // An empty pin is refused with Missing pin. A wrong room gets the service's refusal,
        // reported only as Unknown error, and isReady stays false until a valid register.
        mobileKey.register("device-1", "", guest.lastName, guest.room);
        assertEquals("registrationFailed Missing pin", listener.next());
        mobileKey.register("device-1", guest.pin, guest.lastName, "205");
        assertEquals("registrationFailed Unknown error", listener.next());
        assertFalse(mobileKey.isReady());
        register();
        assertTrue(mobileKey.isReady());
    }

    @Test
    public void registerWithAnUnusableUrlReportsTheClientError() throws Exception {
        // The setup URL has no scheme, so no API client can be made; ApiClientTest shows getClient
        // returning null for such a URL.
        mobileKey.initialize(JsonParser.parseString("{\"config\":{\"integrations\":{\"mobileKey\":{\"Salto\":{\"endPointSetupURL\":\"no-scheme/\"}}}}}").getAsJsonObject());
        // Clears the callbacks of this second initialize, so next() sees the registration failure.
        listener.events.clear();
        mobileKey.register("device-1", guest.pin, guest.lastName, guest.room);
        assertEquals("registrationFailed Error creating API client", listener.next());
    }

    @Test
    public void requestAndRefreshKeysGiveOneSaltoKey() throws Exception {
        register();
        // A null argument requests keys normally, and each request or refresh yields the single
        // key the assertion names.
        mobileKey.requestKeys(null);
        assertEquals("keys [Salto Key]", listener.next());
        mobileKey.refreshKeys();
        assertEquals("refreshed [Salto Key]", listener.next());
        // A non-hex argument makes the key request fail rather than being ignored.
        mobileKey.requestKeys("not hex");
        assertEquals("keyRequestFailed Error requesting keys", listener.next());
    }

    @Test
    public void refreshKeysAfterARestartUsesTheStoredKeyAndAfterUnRegisterHasNone() throws Exception {
        register();
        // Clearing the static key field mimics a fresh process. refreshKeys must then find the key
        // from the earlier register, and after unRegister it reports that none is left.
        ReflectionHelpers.setStaticField(mobileKey.getClass(), "mSaltoAccessKey", null);
        mobileKey.refreshKeys();
        assertEquals("refreshed [Salto Key]", listener.next());
        mobileKey.unRegister();
        assertEquals("unRegistered", listener.next());
        mobileKey.refreshKeys();
        assertEquals("refreshFailed No keys available", listener.next());
    }

    @Test
    public void unRegisterAndRevokeKeysForgetTheKey() throws Exception {
        register();
        mobileKey.unRegister();
        assertEquals("unRegistered", listener.next());
        assertFalse(mobileKey.isReady());
        register();
        // revokeKeys drops the key without any callback, which the empty queue checks.
        mobileKey.revokeKeys();
        assertFalse(mobileKey.isReady());
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void accessLockOpensOnlyTheLockOfTheRegisteredRoom() throws Exception {
        // BleHost.prepare sets up Bluetooth on the test application, and clearing JustinBle's
        // static instance makes the next access build its engine on that host.
        BleHost.prepare(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(JustinBle.class, "instance", null);
        // The neighbour's lock for room 205 holds material that does not match the guest's key, so
        // the first access ends in the authentication failure.
        HotelKeyService.Reservation neighbour = service.book("4712", "Okafor", "205");
        register();
        StandInBleLock room205 = lock("00:11:22:33:02:05", neighbour);
        // The first access also reports a refresh before it starts; runUntil waits up to 15000 ms
        // for the four lines.
        mobileKey.accessLock();
        BleHost.runUntil(() -> listener.events.size() >= 4, 15000);
        assertEquals(Arrays.asList("refreshed [Salto Key]", "accessStarted", "bluetoothEnabled",
                "accessFailed An authentication error has occurred between the mobile phone and the lock"), new ArrayList<>(listener.events));
        // Switching the 205 lock off leaves only the 204 lock, which holds the guest's own
        // material; this second run emits no refresh line.
        room205.switchOff();
        listener.events.clear();
        lock("00:11:22:33:02:04", guest);
        mobileKey.accessLock();
        BleHost.runUntil(() -> listener.events.size() >= 3, 15000);
        assertEquals(Arrays.asList("accessStarted", "bluetoothEnabled", "accessGranted"), new ArrayList<>(listener.events));
    }

    /** A stand-in 0100 room lock holding the key material issued for the reservation. */
    private static StandInBleLock lock(String address, HotelKeyService.Reservation reservation) {
        // The lock gets the reservation's image and authentication bytes and the result it answers
        // with. With matching key material the listener gets accessGranted.
        StandInBleLock lock = new StandInBleLock(RuntimeEnvironment.getApplication(), address, 1, reservation.image, reservation.authentication, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
        lock.switchOn();
        return lock;
    }

    @Test
    public void cancelLockAccessReportsToTheListenerSetLast() throws Exception {
        Listener other = new Listener();
        // setContext replaces the listener, so the cancel is reported only to the new one and the
        // listener from setUp stays empty.
        mobileKey.setContext(other);
        mobileKey.cancelLockAccess();
        assertEquals("accessFailed Access Cancelled", other.next());
        assertTrue(listener.events.isEmpty());
    }

    /** Records every callback as a line; web service answers arrive on OkHttp's thread. */
    static final class Listener implements MobileKeyInterface {
        /**
         * A blocking queue is used because callbacks can come from another thread. next waits at
         * most five seconds and then fails with no callback instead of hanging.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            String event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no callback", event);
            return event;
        }

        /**
         * Joins the key names in list form, so one key prints as a single bracketed name, as the
         * refresh and request lines expect.
         */
        private static String names(ArrayList<MobileWalletKey> keys) {
            List<String> names = new ArrayList<>();
            for (MobileWalletKey key : keys) {
                names.add(key.name);
            }
            return names.toString();
        }

        @Override public void onDeviceInitializationStarted() { events.add("initStarted"); }
        @Override public void onDeviceInitializationCompleted(Object object) { events.add("initCompleted"); }
        @Override public void onDeviceInitializationFailed(String error) { events.add("initFailed " + error); }
        @Override public void onRegistrationStarted() { events.add("registrationStarted"); }
        @Override public void onRegistrationCompleted(Object object) { events.add("registered " + object); }
        @Override public void onRegistrationFailed(String error) { events.add("registrationFailed " + error); }
        @Override public void onUnRegistrationStarted() { events.add("unRegistrationStarted"); }
        @Override public void onUnRegistrationCompleted(Object object) { events.add("unRegistered"); }
        @Override public void onUnRegistrationFailed(String error) { events.add("unRegistrationFailed " + error); }
        @Override public void onKeyRequestStarted() { events.add("keyRequestStarted"); }
        @Override public void onKeysRefreshCompleted(ArrayList<MobileWalletKey> keys) { events.add("refreshed " + names(keys)); }
        @Override public void onKeysRefreshFailed(String error) { events.add("refreshFailed " + error); }
        @Override public void onKeysRefreshStarted() { events.add("refreshStarted"); }
        @Override public void onKeyRequestCompleted(ArrayList<MobileWalletKey> keys) { events.add("keys " + names(keys)); }
        @Override public void onKeyRequestFailed(String error) { events.add("keyRequestFailed " + error); }
        @Override public void onLockAccessStarted() { events.add("accessStarted"); }
        @Override public void onLockAccessGranted() { events.add("accessGranted"); }
        @Override public void onLockAccessFailed(String error) { events.add("accessFailed " + error); }
        @Override public void onBluetoothEnabled() { events.add("bluetoothEnabled"); }
        @Override public void onBluetoothFailed() { events.add("bluetoothFailed"); }
        @Override public void onBluetoothNotSupported() { events.add("bluetoothNotSupported"); }
        /**
         * Both contexts are the Robolectric application.
         */
        @Override public Context getApplicationContext() { return RuntimeEnvironment.getApplication(); }
        @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
    }
}
