package com.oblevex.justinmobile.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.oblevex.justinmobile.sdk.exceptions.SaltoException;
import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MasterDeviceManagerApiTest {

    @Test
    public void aKeyWithoutItsAuthenticationFailsWith402() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
        final List<String> events = new ArrayList<>();
        new MasterDeviceManagerApi(app).startLockOpening(new SaltoAccessKey("000201000108A1B2C3D4E5F60718"),
                new IMasterDeviceManagerResultAndDiscoverCallback() {
                    @Override public void onPeripheralFound() { events.add("found"); }
                    @Override public void onSuccess(int status) { events.add("success " + status); }
                    @Override public void onFailure(SaltoException e) { events.add("failure " + e.getErrorCode()); }
                });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failure 402"), events);
    }
}
