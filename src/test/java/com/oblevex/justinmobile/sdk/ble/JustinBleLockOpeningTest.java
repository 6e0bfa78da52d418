/*
 * Drives lock opening through JustinBle.startLockOpening against StandInBleLock peripherals, each
 * test with a fresh singleton. A test sets up locks and their replies, starts an opening whose
 * callback appends "name event" strings to a shared list, then runs BleHost until enough events
 * arrive and compares the list. The cases cover successful openings on versions 1 and 2, a key
 * retriever, a wrong key (414), an unexpected version reply (412), no lock in range (410), a
 * concurrent start (401) and a missing permission. Locks left on are switched off before the next
 * loop turn, so a scan only ever sees one.
 */
package com.oblevex.justinmobile.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.stubs.BleHost;
import com.oblevex.justinmobile.stubs.StandInBleLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JustinBleLockOpeningTest {

    /**
     * The lock is built with IMAGE and AUTH, and keys are made from IMAGE plus either AUTH or
     * OTHER_AUTH, a value no lock here holds.
     */
    private static final String IMAGE = "0a1b2c3d4e5f6071";
    private static final String AUTH = "00112233445566778899aabbccddeeff";
    private static final String OTHER_AUTH = "ffeeddccbbaa99887766554433221100";

    private final List<String> events = new ArrayList<>();
    private Application app;

    @Before
    public void bindServiceAndGrantPermissions() {
        app = RuntimeEnvironment.getApplication();
        BleHost.prepare(app);
        // Clearing the static instance field makes each test's getInstance build a new JustinBle
        // against the host that was just prepared, not one left over from an earlier test.
        ReflectionHelpers.setStaticField(JustinBle.class, "instance", null);
    }

    private static MobileKey key(String auth) throws JustinException {
        return new MobileKey("000102" + "0108" + IMAGE + "0210" + auth);
    }

    private StandInBleLock lock(int version) {
        // The address ends in the version digit, so versions 1 and 2 get different addresses.
        // Every lock answers AUTH_SUCCESS_ACCESS_GRANTED, which onSuccess reports as status 2.
        StandInBleLock lock = new StandInBleLock(app, "00:11:22:AA:BB:0" + version, version,
                StandInBleLock.hex(IMAGE), StandInBleLock.hex(AUTH), OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
        lock.switchOn();
        return lock;
    }

    private IJustinBleResultAndDiscoverCallback callback(final String name) {
        return new IJustinBleResultAndDiscoverCallback() {
            @Override
            public void onPeripheralFound() {
                events.add(name + " found");
            }

            @Override
            public void onSuccess(int status) {
                events.add(name + " success " + status);
            }

            @Override
            public void onFailure(JustinException e) {
                events.add(name + " failure " + e.getErrorCode());
            }
        };
    }

    /**
     * This returns the shared list even when the 15000 limit passes first, so a missing event
     * shows up as a shorter list in the assertion.
     */
    private List<String> runUntilResult(int count) {
        BleHost.runUntil(() -> events.size() >= count, 15000);
        return events;
    }

    @Test
    public void opensA0100LockWithAValidKey() throws JustinException {
        lock(1);
        JustinBle.getInstance(app).startLockOpening(key(AUTH), callback("v1"));
        assertEquals(Arrays.asList("v1 found", "v1 success 2"), runUntilResult(2));
    }

    @Test
    public void opensA0200LockAskingTheRetrieverOnceTheLockIsFound() throws JustinException {
        final MobileKey key = key(AUTH);
        StandInBleLock lock = new StandInBleLock(app, "00:11:22:AA:BB:02", 2,
                StandInBleLock.hex(IMAGE), StandInBleLock.hex(AUTH), OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
        JustinBle.getInstance(app).startLockOpening(() -> {
            events.add("key asked");
            return key;
        }, callback("v2"), new LockOpeningParams.Builder().build());
        // The lock exists but is off. Letting 2000 pass with no events shows that the retriever is
        // not called, and no failure is reported, while no lock has been found.
        BleHost.runUntil(() -> false, 2000);
        assertEquals(0, events.size());
        lock.switchOn();
        // "key asked" comes before "v2 found", so the retriever is called before onPeripheralFound
        // is delivered.
        assertEquals(Arrays.asList("key asked", "v2 found", "v2 success 2"), runUntilResult(3));
    }

    @Test
    public void aKeyTheLockDoesNotHoldFailsAuthentication() throws JustinException {
        for (int version = 1; version <= 2; version++) {
            events.clear();
            StandInBleLock lock = lock(version);
            JustinBle.getInstance(app).startLockOpening(key(OTHER_AUTH), callback("v" + version));
            assertEquals(Arrays.asList("v" + version + " found", "v" + version + " failure 414"), runUntilResult(2));
            // Switching the lock off leaves the next turn's lock as the only one on.
            lock.switchOff();
        }
    }

    @Test
    public void anOpeningOnAServiceBoundAnewReleasesTheLock() throws JustinException {
        StandInBleLock lock = lock(1);
        JustinBle.getInstance(app).startLockOpening(key(AUTH), callback("first"));
        runUntilResult(2);
        // a new service instance, as the platform creates once the last client has unbound
        BleHost.prepare(app);
        JustinBle.getInstance(app).startLockOpening(key(AUTH), callback("second"));
        assertEquals(Arrays.asList("first found", "first success 2", "second found", "second success 2"), runUntilResult(4));
        // Once the second opening on the new service completes, the lock is left disconnected.
        assertFalse(lock.isConnected());
    }

    @Test
    public void aVersionReadOfAnotherFormatFailsWith412() throws JustinException {
        byte[][] answers = {{0x02, 0x00, 0x01}, {0x01, 0x00, 0x01, 0x00}};
        for (byte[] answer : answers) {
            events.clear();
            StandInBleLock lock = lock(1);
            // The lock's reply to the version read is replaced by these bytes. Both replies are
            // rejected with 412 after the lock is found.
            lock.answerVersionRead(answer);
            JustinBle.getInstance(app).startLockOpening(key(AUTH), callback("v1"));
            assertEquals(Arrays.asList("v1 found", "v1 failure 412"), runUntilResult(2));
            lock.switchOff();
        }
    }

    @Test
    public void noLockInRangeEndsIn410() throws JustinException {
        JustinBle.getInstance(app).startLockOpening(key(AUTH), callback("none"));
        // No lock is created, so the only event is failure 410.
        assertEquals(Arrays.asList("none failure 410"), runUntilResult(1));
    }

    @Test
    public void aSecondStartWhileOneRunsFailsWith401() throws JustinException {
        lock(1);
        JustinBle.getInstance(app).startLockOpening(key(AUTH), callback("first"));
        JustinBle.getInstance(app).startLockOpening(key(AUTH), callback("second"));
        // The second start's 401 is logged before the first opening reports anything, so the
        // rejection is immediate while the first run continues to success.
        assertEquals(Arrays.asList("second failure 401", "first found", "first success 2"), runUntilResult(3));
    }

    @Test
    public void aMissingBluetoothPermissionFailsWith404() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        try {
            // With BLUETOOTH_ADMIN denied, getInstance itself throws instead of reporting through
            // a callback.
            JustinBle.getInstance(app);
            fail();
        } catch (JustinException e) {
            assertEquals(JustinErrorCodes.BLUETOOTH_FEATURE_NOT_ENABLED_ERROR, e.getErrorCode());
        }
    }
}
