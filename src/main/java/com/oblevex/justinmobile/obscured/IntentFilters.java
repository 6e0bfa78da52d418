/*
 * Holds the supported lock protocol versions, maps a version string to the session class for it,
 * and builds an IntentFilter for six BLE broadcast actions.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.IntentFilter;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

public class IntentFilters {
  private static final Logger LOG = LoggerFactory.getLogger(IntentFilters.class);

  public static final String VERSION_0100 = "0100";
  public static final String VERSION_0200 = "0200";
  public static final String[] SUPPORTED_VERSIONS = new String[]{VERSION_0100, VERSION_0200};

  public static boolean isSupportedVersion(String version){
    // Comparison ignores case, and a null version matches nothing, so null returns false.
    for (int i = SUPPORTED_VERSIONS.length - 1; i >= 0; i--) {
      if(SUPPORTED_VERSIONS[i].equalsIgnoreCase(version)){
        return true;
      }
    }
    return false;
  }

  public static BaseBleSession createSession(String version, Context context, JustinBleService bleService, SessionCallback callback, ConnectionState connectionState){
    // Matching here is exact and case-sensitive, unlike isSupportedVersion; any other string, such
    // as "0300", falls through to null, and a null version makes the switch throw
    // NullPointerException.
    switch (version){
      case VERSION_0100:
        LOG.debug("SALTO_BLUETOOTH_VERSION_0100");
        // Version 0100 gets the legacy session and 0200 the stack session; both receive the
        // caller's context, service, callback and connection state.
        return new LegacyBleSession(context, bleService, callback, connectionState);
      case VERSION_0200:
        LOG.debug("SALTO_BLUETOOTH_VERSION_0200");
        return new BleStackSession(context, bleService, callback, connectionState);
    }
    return null;
  }

  public static IntentFilter create() {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_CONNECTED");
    intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED");
    intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED");
    intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR");
    intentFilter.addAction("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE");
    intentFilter.addAction("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED");
    return intentFilter;
  }
}
