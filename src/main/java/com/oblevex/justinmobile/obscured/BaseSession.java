package com.oblevex.justinmobile.obscured;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * A connection to the picked lock, driven by the {@link JustinBleService} broadcasts through its
 * flow. The outcome, or that of the session it hands over to, reaches the {@link SessionCallback}.
 */
public abstract class BaseSession {
    private final Logger logger = LoggerFactory.getLogger(BaseSession.class);

    private static final int CONNECT_TIMEOUT_MS = 3000;

    protected final Context context;
    protected final JustinBleService bleService;
    protected final ScanResult scanResult;
    protected final BleContext machine = new BleContext();
    protected final ConnectionState connectionState = new ConnectionState();
    protected final Handler handler;
    protected MachineFlow<BleContext> flow;
    protected BaseBleSession session;
    protected SessionCallback callback;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            onIntentReceived(intent);
        }
    };

    public BaseSession(Context context, JustinBleService bleService, ScanResult scanResult) {
        this.context = context;
        this.bleService = bleService;
        this.scanResult = scanResult;
        this.handler = new Handler(context.getMainLooper());
    }

    protected abstract void onIntentReceived(@NonNull Intent intent);

    protected abstract void buildFlow();

    protected abstract void configureFlow();

    /**
     * Starts the flow in IDLE and connects. A lock not connected within the connect timeout fails
     * with 400, recoverable.
     */
    public void start(SessionCallback callback) {
        this.callback = callback;
        if (bleService == null) {
            callback.onError(new JustinException(JustinErrorCodes.BLUETOOTH_SERVICE_NOT_FOUND_ERROR), false);
            return;
        }
        buildFlow();
        configureFlow();
        machine.reset();
        flow.start(machine);
        connectionState.setRunning(true);
        connectionState.setConnected(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, IntentFilters.create(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, IntentFilters.create());
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!connectionState.isConnected()) {
                    logger.debug("Not connected after " + CONNECT_TIMEOUT_MS + " ms");
                    fail(new JustinException(JustinErrorCodes.CONNECTION_GENERAL_ERROR), true, true);
                }
            }
        }, CONNECT_TIMEOUT_MS);

        if (!bleService.connect(scanResult.getAddress()) && !machine.tryHandle(BleMachine.Event.disconnect)) {
            fail(new JustinException(JustinErrorCodes.CONNECTION_GENERAL_ERROR), true);
        }
    }

    /**
     * Ends this session's part: the connect timeout is cancelled and its broadcasts no longer
     * arrive here.
     */
    protected void clearPending() {
        handler.removeCallbacksAndMessages(null);
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            logger.debug("Receiver not registered");
        }
    }

    protected void fail(JustinException error, boolean disconnect) {
        fail(error, disconnect, false);
    }

    protected void fail(JustinException error, boolean disconnect, boolean recoverable) {
        clearPending();
        machine.setState(BleMachine.State.IDLE);
        if (disconnect) {
            bleService.disconnect();
            bleService.close();
        }
        callback.onError(error, recoverable);
    }

    /**
     * Stops this session and the exchange it handed over to.
     */
    public void cancel() {
        clearPending();
        if (session != null) {
            session.release();
        }
    }
}
