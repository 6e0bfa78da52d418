/*
 * Runs one BLE lock opening at a time: handleStartOpening claims the shared TechnologyRegistry BLE
 * flag, binds JustinBleService, scans, asks the retriever for the key once a lock is found, and
 * hands that lock to a ProtocolInfoSession whose sessionCallback ends the run. Every path,
 * success, failure, scan error or the global timeout, ends in finish, which reports only the first
 * outcome because it clears the stored callbacks before anything else. finish also stops the scan
 * and the session, disconnects, unbinds and releases the flag, and every result reaches the caller
 * posted on the main looper. A recoverable session failure opens a new session, up to
 * CONNECTION_ATTEMPTS sessions per run.
 */
package com.oblevex.justinmobile.obscured;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.oblevex.justinmobile.sdk.ble.IJustinBleMobileKeyRetriever;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallbacks;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.common.OpeningMode;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

/**
 * Base of JustinBle: the 2.1.0 API is inherited, and construction may throw. The 3.1.0 opening
 * (handleStartOpening) runs on the 3.1.0 engine: ScanManager, ProtocolInfoSession and the session
 * for the lock's protocol version. Both share the BLE flag, so one opening runs at a time.
 */
public abstract class BaseBleManager extends BleLockOpener {

    private final Logger logger = LoggerFactory.getLogger(BaseBleManager.class);

    /**
     * Bounds both the scan window and the whole run, counted from a successful bind; whichever
     * ends first decides the outcome.
     */
    private static final int GLOBAL_TIMEOUT_MS = 10000;
    /**
     * Sessions per run in all: the first one plus up to two reconnects.
     */
    private static final int CONNECTION_ATTEMPTS = 3;

    /**
     * Standard-mode parameters kept for subclasses; this class itself reads only the parameters
     * passed to handleStartOpening.
     */
    protected LockOpeningParams defaultLockOpeningParams = new LockOpeningParams.Builder().setOpeningMode(OpeningMode.STANDARD_MODE).build();

    private final Context context;
    /**
     * Bound to the main looper; every result callback and the timeout run on it.
     */
    private final Handler handler;
    /**
     * Set by onServiceConnected; null before the binding completes and again after finish or a
     * service disconnect.
     */
    private JustinBleService bleService;
    private ScanManager scanManager;
    private ProtocolInfoSession infoSession;
    private ScanResult lock;
    /**
     * Set when a run starts and cleared by finish; a null value is how later outcomes of a
     * finished run are dropped.
     */
    private IJustinBleResultCallbacks callbacks;
    private int attempts;

    protected BaseBleManager(Context context) throws JustinException {
        super(context);
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Binds the service, scans, asks the retriever for the key once a lock is picked, and runs the
     * exchange, connecting again on a recoverable error. Every callback runs on the main thread.
     */
    protected synchronized void handleStartOpening(final IJustinBleMobileKeyRetriever retriever, IJustinBleResultCallbacks callbacks,
                                                   final LockOpeningParams lockOpeningParams) {
        // A refusal is posted straight to the new callbacks and touches neither the stored
        // callbacks nor the flag, so the run in progress is left alone.
        if (TechnologyRegistry.isEnabled(TechnologyRegistry.Technology.BLE)) {
            post(callbacks, new JustinException(JustinErrorCodes.PROCESS_ALREADY_RUNNING_ERROR), null);
            return;
        }
        // The flag is claimed and callbacks stored before anything can fail, so every later
        // failure path reaches finish, which reports the error and releases the flag.
        TechnologyRegistry.setEnabled(TechnologyRegistry.Technology.BLE, true);
        this.callbacks = callbacks;
        attempts = CONNECTION_ATTEMPTS;

        // bindService returning false means no service will connect, so the run ends at once with
        // BLUETOOTH_SERVICE_NOT_FOUND_ERROR.
        if (!context.bindService(new Intent(context, JustinBleService.class), connection, Context.BIND_AUTO_CREATE)) {
            finish(new JustinException(JustinErrorCodes.BLUETOOTH_SERVICE_NOT_FOUND_ERROR), null);
            return;
        }
        // Posted only after a successful bind; finish removes it, so it never fires into a later
        // run.
        handler.postDelayed(timeout, GLOBAL_TIMEOUT_MS);

        try {
            scanManager = new ScanManager(context);
            scanManager.start(GLOBAL_TIMEOUT_MS, new ScanManager.ScanCallback() {
                @Override
                public void onScanResult(ScanResult bestOrNull) {
                    // A null result means the scan window passed without a lock to open.
                    if (bestOrNull == null) {
                        finish(new JustinException(JustinErrorCodes.TIMEOUT_REACHED_ERROR), null);
                    } else {
                        onLockFound(bestOrNull, retriever, lockOpeningParams);
                    }
                }

                @Override
                public void onError(JustinException e) {
                    finish(e, null);
                }
            });
        } catch (JustinException e) {
            finish(e, null);
        }
    }

    private void onLockFound(ScanResult found, IJustinBleMobileKeyRetriever retriever, LockOpeningParams lockOpeningParams) {
        final IJustinBleResultCallbacks listener = callbacks;
        // onPeripheralFound goes only to callbacks that implement the discover interface, and like
        // every result it is posted to the main looper.
        if (listener instanceof IJustinBleResultAndDiscoverCallbacks) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((IJustinBleResultAndDiscoverCallbacks) listener).onPeripheralFound();
                }
            });
        }
        // The key is asked for only once a lock is found; a null or invalid key ends the run
        // before any connection.
        MobileKey key = retriever.retrieve();
        if (key == null || !key.isValid()) {
            finish(new JustinException(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR), null);
            return;
        }
        // The opening mode from the parameters is applied to the key through TagCodec before the
        // key is attached to the scan result handed to the session.
        TagCodec.addReadableTag(key, lockOpeningParams.getOpeningMode());
        found.setMobileKey(key);
        lock = found;
        connect();
    }

    private void connect() {
        // Each connect builds a fresh session on the current service and lock; on a retry the old
        // session is cancelled before this runs.
        infoSession = new ProtocolInfoSession(context, bleService, lock);
        infoSession.start(sessionCallback);
    }

    private final SessionCallback sessionCallback = new SessionCallback() {
        @Override
        public void onSuccess(ControlResponse response) {
            // The lock's status is turned into a Result and reported through finish, which also
            // tears the connection down.
            finish(null, Result.fromStatus(response.getStatus()));
        }

        @Override
        public void onFailure(JustinException e, boolean recoverable) {
            // attempts is decremented only when the failure is recoverable and the run still open:
            // starting at 3, the first two failures leave 2 and 1 and reconnect, the third leaves
            // 0 and ends the run. A finished run has callbacks null, so finish then returns at
            // once.
            if (recoverable && callbacks != null && --attempts > 0) {
                logger.debug("Connecting again, attempts left: " + attempts);
                infoSession.cancel();
                connect();
            } else {
                finish(e, null);
            }
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(new JustinException(JustinErrorCodes.TIMEOUT_REACHED_ERROR), null);
        }
    };

    /**
     * Reports the first outcome of a run, after stopping the scan and the session, disconnecting
     * and unbinding; later outcomes of the same run are dropped.
     */
    private void finish(JustinException error, Result result) {
        // Taking and clearing callbacks first makes finish run once per run: a later call from the
        // timeout, the scan or the session, including one set off by the cleanup below, returns at
        // the null check.
        final IJustinBleResultCallbacks done = callbacks;
        if (done == null) {
            return;
        }
        callbacks = null;
        handler.removeCallbacks(timeout);
        if (scanManager != null) {
            scanManager.stop();
        }
        if (infoSession != null) {
            infoSession.cancel();
        }
        if (bleService != null) {
            bleService.disconnect();
        }
        try {
            // unbindService throws when the connection is not bound, as after bindService returned
            // false, so the exception is only logged.
            context.unbindService(connection);
        } catch (RuntimeException e) {
            logger.debug("Service not bound");
        }
        bleService = null;
        // The flag is released before the result is posted, so a callback that starts a new
        // opening is not refused.
        TechnologyRegistry.setEnabled(TechnologyRegistry.Technology.BLE, false);
        post(done, error, result);
    }

    private void post(final IJustinBleResultCallbacks to, final JustinException error, final Result result) {
        // Posting even immediate outcomes means callers always hear back on the main thread, after
        // the start call has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The error wins: finish and the refusal pass a null result with an error and a
                // null error with a result.
                if (error != null) {
                    to.onFailure(error);
                } else {
                    to.onSuccess(result);
                }
            }
        });
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A failed initialize is only logged; the run carries on and ends through a session
            // failure or the timeout.
            bleService = ((JustinBleService.LocalBinder) binder).getService();
            if (!bleService.initialize()) {
                logger.error("Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };
}
