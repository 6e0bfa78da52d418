/*
 * Checks MasterDeviceManagerApi, which runs the same lock opening as JustinBle but takes a
 * SaltoAccessKey and reports errors as SaltoException. The singleton is cleared before each test,
 * and also inside a test before a new construction under a denied permission. Callbacks append to
 * a shared list that is compared once BleHost has run.
 */
package com.oblevex.justinmobile.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.exceptions.SaltoErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;
import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;
import com.oblevex.justinmobile.stubs.BleHost;
import com.oblevex.justinmobile.stubs.StandInBleLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MasterDeviceManagerApiTest {

    private static final String IMAGE = "A1B2C3D4E5F60718";
    private static final String AUTH = "000102030405060708090A0B0C0D0E0F";

    private final List<String> events = new ArrayList<>();
    /**
     * The single callback maps discovery, success status and failure code to strings in events.
     */
    private final IMasterDeviceManagerResultAndDiscoverCallback callback = new IMasterDeviceManagerResultAndDiscoverCallback() {
        @Override public void onPeripheralFound() { events.add("found"); }
        @Override public void onSuccess(int status) { events.add("success " + status); }
        @Override public void onFailure(SaltoException e) { events.add("failure " + e.getErrorCode()); }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BleHost.prepare(app);
        ReflectionHelpers.setStaticField(JustinBle.class, "instance", null);
    }

    @Test
    public void opensA0100LockWithTheImageAndAuthenticationOfTheKey() throws Exception {
        new StandInBleLock(app, "00:11:22:AA:CC:01", 1, StandInBleLock.hex(IMAGE), StandInBleLock.hex(AUTH), OpResult.AUTH_SUCCESS_ACCESS_GRANTED).switchOn();
        // The lock holds IMAGE and AUTH, and the key string carries both after a prefix that
        // differs from the JustinBle tests.
        new MasterDeviceManagerApi(app).startLockOpening(new SaltoAccessKey("00020100" + "0108" + IMAGE + "0210" + AUTH), callback);
        BleHost.runUntil(() -> events.size() >= 2, 15000);
        assertEquals(List.of("found", "success 2"), events);
    }

    @Test
    public void engineErrorsComeAsSaltoExceptionsWithTheirCodes() throws Exception {
        // This key has IMAGE but no authentication part, and no lock is switched on. The only
        // event is failure 402, with no "found" before it.
        new MasterDeviceManagerApi(app).startLockOpening(new SaltoAccessKey("000201000108" + IMAGE), callback);
        BleHost.runUntil(() -> events.size() >= 1, 1000);
        assertEquals(List.of("failure 402"), events);
        // The instance made by the constructor above is cleared again, so the construction below
        // does not reuse it.
        ReflectionHelpers.setStaticField(JustinBle.class, "instance", null);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        try {
            new MasterDeviceManagerApi(app);
            fail();
        } catch (SaltoException e) {
            // The error arrives as a SaltoException with the BLUETOOTH_FEATURE_NOT_ENABLED_ERROR
            // code from SaltoErrorCodes.
            assertEquals(SaltoErrorCodes.BLUETOOTH_FEATURE_NOT_ENABLED_ERROR, e.getErrorCode());
        }
    }
}
