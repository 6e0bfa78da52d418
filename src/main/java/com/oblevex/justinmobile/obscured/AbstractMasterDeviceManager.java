/*
 * Base for managers that connect to a lock through the bound JustinBleService. It holds the
 * context, the service, a ConnectionState with running and connected flags, and the GATT broadcast
 * receiver that subclasses register. cancel() clears both flags and then drops the receiver.
 */
package com.oblevex.justinmobile.obscured;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

public abstract class AbstractMasterDeviceManager implements MasterDeviceManager {

    private Logger logger = LoggerFactory.getLogger(AbstractMasterDeviceManager.class);

    protected final String tag = ClassTags.of(getClass());
    protected Context context;
    protected JustinBleService bleService;
    protected ConnectionState processStatus;
    protected BroadcastReceiver gattReceiver;

    public AbstractMasterDeviceManager(Context context, JustinBleService bleService) {
        this.context = context;
        this.bleService = bleService;
        this.processStatus = new ConnectionState();
    }

    @Override
    public void cancel() {
        logger.info("Canceling MasterDeviceManager processes...");
        processStatus.setRunning(false);
        processStatus.setConnected(false);
        unregisterGattReceiver();
    }

    /**
     * Catches the exception that unregisterReceiver throws when the receiver was never registered,
     * is already unregistered or is null, and returns false instead. Callers can therefore
     * unregister unconditionally, for example just before registering again.
     */
    protected boolean unregisterGattReceiver() {
        try {
            context.unregisterReceiver(gattReceiver);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }
}
