/*
 * Lists the lock protocol versions the manager understands. It checks a version string against
 * that list, builds the matching protocol coordinator and builds the intent filter for the BLE
 * service's GATT broadcasts.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.IntentFilter;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

public class GattProtocols {

    public static final String VERSION_0100 = "0100";
    public static final String VERSION_0200 = "0200";

    public static final String[] SUPPORTED_VERSIONS = { VERSION_0100, VERSION_0200 };

    /**
     * Compares without regard to case, so "0100" and its lower-case form are both accepted. A null
     * argument gives false.
     */
    public static boolean isSupportedVersion(String check) {
        for (int i = SUPPORTED_VERSIONS.length-1; i >= 0; --i) {
            if (SUPPORTED_VERSIONS[i].equalsIgnoreCase(check)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The switch compares the exact string. An unlisted version gives null, and a null protocol
     * throws before any case is tried.
     */
    public static AbstractKeyHandler createProtocolHandler(String protocol, Context context,
                                                           JustinBleService service,
                                                           KeyExchangeCallback callback, ConnectionState connectionState) {
        switch (protocol) {
            case VERSION_0100: {
                return new ProtocolV1Coordinator(context, service, callback, connectionState);
            }
            case VERSION_0200: {
                return new ProtocolV2Coordinator(context, service, callback, connectionState);
            }
        }

        return null;
    }

    /**
     * Covers every action the GATT receiver may get, including two it currently ignores while
     * running.
     */
    public static IntentFilter createGattIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.oblevex.bluetooth.ACTION_GATT_CONNECTED");
        filter.addAction("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR");
        filter.addAction("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE");
        filter.addAction("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED");
        return filter;
    }
}
