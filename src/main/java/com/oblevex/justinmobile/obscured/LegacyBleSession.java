/*
 * Runs a session by handing all work to a ProtocolV1Coordinator built from the same context,
 * service, callback and connection state. Each overridden method makes one coordinator call:
 * versions come from its services, initialize passes it the key, and release disconnects it.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * The 0100 exchange (image, nonce, cryptogram, status), run by {@link ProtocolV1Coordinator}.
 */
public class LegacyBleSession extends BaseBleSession {

    private final ProtocolV1Coordinator coordinator;

    public LegacyBleSession(Context context, JustinBleService bleService, SessionCallback callback, ConnectionState state) {
        super(context, bleService, state);
        coordinator = new ProtocolV1Coordinator(context, bleService, callback, state);
    }

    @Override
    public String[] getSupportedVersions() {
        return coordinator.getServices();
    }

    @Override
    public void initialize(MobileKey key) {
        coordinator.onKeyReceived(key);
    }

    @Override
    public boolean canRecover() {
        // Recovery is offered only while the coordinator still reports itself active.
        return coordinator.isActive();
    }

    @Override
    public void release() {
        coordinator.disconnect();
    }
}
