/*
 * Drives startOpening, whose callbacks receive a Result carrying a group and an op result, against
 * StandInBleLock peripherals. It also runs it alongside the older startLockOpening on one
 * singleton. Each test prepares the host, clears the singleton, switches on the locks it needs,
 * and compares the events logged by the callbacks after running BleHost. The last two tests drive
 * JustinBleService directly to check notification descriptor writes and how it reports connection
 * state.
 */
package com.oblevex.justinmobile.sdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.oblevex.justinmobile.sdk.JustinBleUuids;
import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;
import com.oblevex.justinmobile.stubs.BleHost;
import com.oblevex.justinmobile.stubs.StandInBleLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The 3.1.0 opening, JustinBle.getInstance(ctx).startOpening, against the stand-in lock.
 */
@RunWith(RobolectricTestRunner.class)
public class JustinBleStartOpeningTest {

    private static final String IMAGE = "1122334455667788";
    /**
     * The lock holds IMAGE and AUTH, and any key built from a different authentication value is
     * refused with 414.
     */
    private static final String AUTH = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";

    private final List<String> events = new ArrayList<>();
    private Application app;

    @Before
    public void hostWithBluetooth() {
        app = RuntimeEnvironment.getApplication();
        BleHost.prepare(app);
        // Clearing the static instance makes getInstance build a new engine for each test.
        ReflectionHelpers.setStaticField(JustinBle.class, "instance", null);
    }

    private static MobileKey key(String auth) throws JustinException {
        return new MobileKey("000102" + "0108" + IMAGE + "0210" + auth);
    }

    /**
     * The status parameter chooses what the lock answers, which comes back through
     * Result.getOpResult.
     */
    private StandInBleLock lock(int version, int status) {
        StandInBleLock lock = new StandInBleLock(app, "0A:0B:0C:0D:0E:0" + version, version,
                StandInBleLock.hex(IMAGE), StandInBleLock.hex(AUTH), status);
        lock.switchOn();
        return lock;
    }

    /**
     * onSuccess logs the group and op result of the Result, for example "0200 ACCEPTED 2".
     */
    private IJustinBleResultAndDiscoverCallbacks callbacks(final String name) {
        return new IJustinBleResultAndDiscoverCallbacks() {
            @Override
            public void onPeripheralFound() {
                events.add(name + " found");
            }

            @Override
            public void onSuccess(Result result) {
                events.add(name + " " + result.getGroup() + " " + result.getOpResult());
            }

            @Override
            public void onFailure(JustinException error) {
                events.add(name + " failure " + error.getErrorCode());
            }
        };
    }

    /**
     * This interface has no discovery method, so each legacy opening adds exactly one event.
     */
    private IJustinBleResultCallback legacyCallback() {
        return new IJustinBleResultCallback() {
            @Override
            public void onSuccess(int status) {
                events.add("2.1.0 success " + status);
            }

            @Override
            public void onFailure(JustinException e) {
                events.add("2.1.0 failure " + e.getErrorCode());
            }
        };
    }

    private List<String> eventsAfter(int count) {
        BleHost.runUntil(() -> events.size() >= count, 15000);
        return events;
    }

    @Test
    public void opensA0200AndA0100Lock() throws JustinException {
        final MobileKey key = key(AUTH);
        StandInBleLock v2 = lock(2, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
        JustinBle.getInstance(app).startOpening(() -> {
            events.add("key asked");
            return key;
        }, callbacks("0200"), new LockOpeningParams.Builder().build());
        // The retriever is asked before "found" is reported. The lock is then switched off so the
        // version 1 lock below is the only one in range.
        assertEquals(Arrays.asList("key asked", "0200 found", "0200 ACCEPTED 2"), eventsAfter(3));
        v2.switchOff();

        events.clear();
        lock(1, OpResult.AUTH_SUCCESS_DOOR_IN_OFFICE);
        JustinBle.getInstance(app).startOpening(key(AUTH), callbacks("0100"));
        // AUTH_SUCCESS_DOOR_IN_OFFICE comes back as op result 6 in the ACCEPTED group.
        assertEquals(Arrays.asList("0100 found", "0100 ACCEPTED 6"), eventsAfter(2));
    }

    @Test
    public void bothApisOpenA0100LockInTurnOnOneSingleton() throws JustinException {
        lock(1, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
        JustinBle ble = JustinBle.getInstance(app);
        ble.startLockOpening(key(AUTH), legacyCallback());
        // Waiting for each opening's events before the next start keeps the runs apart, since
        // starting while one runs fails with 401, as a later test shows. The four expected events
        // come from three openings because the legacy callback logs no "found".
        eventsAfter(1);
        ble.startOpening(key(AUTH), callbacks("3.1.0"));
        eventsAfter(3);
        ble.startLockOpening(key(AUTH), legacyCallback());
        assertEquals(Arrays.asList("2.1.0 success 2", "3.1.0 found", "3.1.0 ACCEPTED 2", "2.1.0 success 2"), eventsAfter(4));
    }

    @Test
    public void aKeyTheLockDoesNotHoldFailsWith414() throws JustinException {
        for (int version = 1; version <= 2; version++) {
            events.clear();
            StandInBleLock lock = lock(version, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
            // The cast selects the overload taking IJustinBleResultCallbacks. The expected "found"
            // event shows the discovery call still reaches this object.
            JustinBle.getInstance(app).startOpening(key("ffeeddccbbaa99887766554433221100"), (IJustinBleResultCallbacks) callbacks("v" + version));
            assertEquals(Arrays.asList("v" + version + " found", "v" + version + " failure 414"), eventsAfter(2));
            lock.switchOff();
        }
    }

    @Test
    public void noLockInRangeEndsIn410() throws JustinException {
        JustinBle.getInstance(app).startOpening(key(AUTH), callbacks("none"));
        assertEquals(Arrays.asList("none failure 410"), eventsAfter(1));
    }

    @Test
    public void aMissingPermissionEndsInThePermissionCheckerCode() throws JustinException {
        // Unlike BLUETOOTH_ADMIN in the other test class, a denied BLUETOOTH_SCAN lets getInstance
        // return, and the failure arrives through the callback as 506.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        JustinBle.getInstance(app).startOpening(key(AUTH), callbacks("denied"));
        assertEquals(Arrays.asList("denied failure 506"), eventsAfter(1));
    }

    @Test
    public void aRetrieverWithoutAValidKeyFailsWith402() throws JustinException {
        lock(2, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
        // The retriever returns null, and failure 402 follows "found", since the retriever is only
        // asked once the lock is found.
        JustinBle.getInstance(app).startOpening(() -> null, callbacks("nokey"));
        assertEquals(Arrays.asList("nokey found", "nokey failure 402"), eventsAfter(2));
    }

    @Test
    public void aSecondStartWhileOneRunsFailsWith401InEitherApi() throws JustinException {
        lock(2, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
        JustinBle ble = JustinBle.getInstance(app);
        ble.startOpening(key(AUTH), callbacks("first"));
        ble.startOpening(key(AUTH), callbacks("second"));
        ble.startLockOpening(key(AUTH), legacyCallback());
        // Both the second startOpening and the startLockOpening fail with 401 immediately and in
        // call order, before the first opening reports anything.
        assertEquals(Arrays.asList("second failure 401", "2.1.0 failure 401", "first found", "first ACCEPTED 2"), eventsAfter(4));
    }

    @Test
    public void aVersionReadOfAnotherFormatFailsWith412() throws JustinException {
        byte[][] answers = {{0x02, 0x00, 0x01}, {0x01, 0x00, 0x01, 0x00}};
        for (byte[] answer : answers) {
            events.clear();
            StandInBleLock lock = lock(1, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
            // Each reply replaces the lock's answer to the version read and ends in 412 after the
            // lock is found.
            lock.answerVersionRead(answer);
            JustinBle.getInstance(app).startOpening(key(AUTH), callbacks("v1"));
            assertEquals(Arrays.asList("v1 found", "v1 failure 412"), eventsAfter(2));
            lock.switchOff();
        }
    }

    @Test
    public void notificationsTurnedOffWriteTheDisableValueToTheLock() {
        // The service is set up and initialized on its own, without JustinBle, so its methods can
        // be called directly.
        JustinBleService service = Robolectric.setupService(JustinBleService.class);
        service.initialize();
        lock(2, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
        // This address is the one lock(2, ...) gives the version 2 lock.
        service.connect("0A:0B:0C:0D:0E:02");
        // The wait makes sure the connection is up before the GATT services are read.
        BleHost.runUntil(service::isConnected, 2000);
        BluetoothGattCharacteristic toPhone = service.getSupportedGattServices().get(0)
                .getCharacteristic(UUID.fromString(JustinBleUuids.CHARACTERISTIC_UUID_2));
        // Notifications are turned on and then off, and the descriptor must hold the value from
        // the last call.
        service.enableCharacteristicNotification(toPhone, true);
        service.enableCharacteristicNotification(toPhone, false);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE,
                toPhone.getDescriptor(UUID.fromString(JustinBleUuids.CLIENT_CONFIG_DESCRIPTOR_UUID)).getValue());
    }

    @Test
    public void anotherAppsGattConnectionIsNotThisServicesConnection() {
        JustinBleService service = Robolectric.setupService(JustinBleService.class);
        service.initialize();
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // The connected GATT device is registered with the manager only, outside the service, and
        // isConnected still reports false.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                manager.getAdapter().getRemoteDevice("0A:0B:0C:0D:0E:0F"));
        assertFalse(service.isConnected());
    }
}
