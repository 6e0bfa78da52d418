package com.oblevex.justinmobile.obscured;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * The key exchange of one protocol version, started once the lock's version is known. It is the
 * 3.1.0 form of {@link AbstractKeyHandler}: getSupportedVersions and initialize are its services
 * and key, release its disconnect.
 */
public abstract class BaseBleSession extends AbstractKeyHandler {

    protected Context appCtx;
    protected ConnectionState state;
    protected BroadcastReceiver gattReceiver;
    /**
     * True from initialize until the first write to the lock has finished: until then the exchange
     * can be run again.
     */
    protected boolean writing;

    public BaseBleSession(Context appCtx, JustinBleService bleService, ConnectionState state) {
        super(appCtx, bleService, state);
        this.appCtx = appCtx;
        this.state = state;
    }

    public abstract String[] getSupportedVersions();

    public abstract void initialize(MobileKey key);

    @Override
    public String[] getServices() {
        return getSupportedVersions();
    }

    @Override
    public void onKeyReceived(MobileKey key) {
        initialize(key);
    }

    /**
     * Runs the exchange with the key the manager put on the picked lock.
     */
    public void start(ScanResult scanResult) {
        initialize(scanResult.getMobileKey());
    }

    /**
     * Unregisters the GATT receiver; one that is not registered is ignored.
     */
    protected void clearSession() {
        receiver = gattReceiver;
        unregisterReceiver();
    }

    protected boolean getErrorDetails() {
        return writing;
    }

    public boolean canRecover() {
        return getErrorDetails();
    }

    /**
     * Stops listening. The flags stay as they are: a session still running reports when it ends.
     */
    public void release() {
        clearSession();
    }
}
