/*
 * Runs one BLE lock opening at a time. A start binds JustinBleService and arms a 10 s overall
 * timeout. It then scans for a lock, takes the key from the retriever and hands the device and key
 * to a DefaultMasterDeviceManager, which may ask for up to three connection attempts. Every public
 * overload funnels into the private synchronized startLockOpening. The running flag is kept in
 * TechnologyRegistry, and every outcome path checks it first. So the first of success, failure or
 * timeout tears everything down, later ones are dropped, and the caller hears at most one result,
 * posted to the main looper.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.oblevex.justinmobile.sdk.ble.IJustinBleMobileKeyRetriever;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallback;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallback;
import com.oblevex.justinmobile.sdk.ble.JustinBleFacade;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.common.OpeningMode;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

public abstract class BleLockOpener implements JustinBleFacade {

    private Logger logger = LoggerFactory.getLogger(BleLockOpener.class);

    /**
     * Passed to the manager's connect as its retry count. Also used in log lines.
     */
    private static final int MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK = 3;

    /**
     * Used both as the overall opening timeout and as the scan duration, in milliseconds.
     */
    private final int GLOBAL_PROCESS_TIMEOUT = 10000;
    /**
     * Starting value of retryCount, which allows at most three connection attempts per opening.
     */
    private static final int PROCESS_RETRY_COUNT = 3;
    private LockOpeningParams defaultLockOpeningParams = new LockOpeningParams.Builder().setOpeningMode(OpeningMode.STANDARD_MODE).build();
    /**
     * Static, so it is shared by every BleLockOpener. It is reset to PROCESS_RETRY_COUNT at each
     * start and counted down by connection failures that ask for a retry.
     */
    private static int retryCount;

    private Context mContext;

    private JustinBleService mJustinBleService;

    private IJustinBleResultCallback startProcessCallback;

    private Handler handlerMainProcess;

    private ScanController mJustinDeviceScanner;

    private IJustinBleMobileKeyRetriever keyRetriever;

    private MasterDeviceManager masterDeviceManager;

    public BleLockOpener(Context context) throws JustinException {
        mContext = context;

        if (mJustinBleService != null) {
            Application application = mJustinBleService.getApplication();
            if (application != null) {
                ActivityCallbacks.register(application,new ActivityLifecycleListener() {
                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (mJustinDeviceScanner != null) {
                            mJustinDeviceScanner.clear();
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        if (mJustinDeviceScanner != null) {
                            mJustinDeviceScanner.stop();
                        }
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        mContext.unbindService(mServiceConnection);
                        mJustinBleService = null;
                    }

                });
            }
        }

        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted, or construction fails with
        // BLUETOOTH_FEATURE_NOT_ENABLED_ERROR. The location check is made later, on each start.
        int bluetoothPermission = mContext.checkCallingOrSelfPermission("android.permission.BLUETOOTH");
        int bluetoothAdminPermission = mContext.checkCallingOrSelfPermission("android.permission.BLUETOOTH_ADMIN");
        if (bluetoothPermission != PackageManager.PERMISSION_GRANTED || bluetoothAdminPermission != PackageManager.PERMISSION_GRANTED) {
            throw new JustinException(JustinErrorCodes.BLUETOOTH_FEATURE_NOT_ENABLED_ERROR);
        }
    }

    //region INTERFACE
    /*****************
     *  INTERFACE
     *****************/
    private synchronized void startLockOpening(@NonNull IJustinBleMobileKeyRetriever keyCallback, @NonNull IJustinBleResultCallback callback,
                                  @NonNull LockOpeningParams lockOpeningParams) {
        // A start while another runs fails alone; the running opening keeps its callback.
        if (getRunningState()) {
            // Posted rather than called directly, so the rejected caller also gets its result on
            // the main thread and never re-enters this synchronized method.
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(new JustinException(JustinErrorCodes.PROCESS_ALREADY_RUNNING_ERROR));
                }
            });
            return;
        }

        // The bind is asynchronous: mJustinBleService stays null until onServiceConnected runs.
        // The manager created in executeConnectPeripheral gets whatever reference is stored at
        // that moment; if it is still null, connect reports BLUETOOTH_SERVICE_NOT_FOUND_ERROR.
        final Intent gattServiceIntent = new Intent(mContext, JustinBleService.class);
        mContext.bindService(gattServiceIntent, mServiceConnection, mContext.BIND_AUTO_CREATE);

        logger.info("<START>");

        startProcessCallback = callback;
        keyRetriever = keyCallback;
        // A fresh handler per opening. cancelTimer clears every runnable posted to it, including
        // the global timeout.
        handlerMainProcess = new Handler(mContext.getMainLooper());

        synchronized (this) {
            // Set before the permission check so that callOnFailure, which returns early when not
            // running, still tears down and reports the denial.
            setRunningState(true);

            if (!hasPermissionsToContinue()) {
                return;
            }

            // Global timeout. callOnSuccess and callOnFailure both cancel it through
            // finishExecutionTasks. If it fires first, it fails the opening with
            // TIMEOUT_REACHED_ERROR.
            handlerMainProcess.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.info("Fired timeout of " + GLOBAL_PROCESS_TIMEOUT);
                    callOnFailure(new JustinException(JustinErrorCodes.TIMEOUT_REACHED_ERROR));
                }
            }, GLOBAL_PROCESS_TIMEOUT);

            retryCount = PROCESS_RETRY_COUNT;

            try {
                // Scanning failures are reported through callOnFailure. Anything other than a
                // JustinException becomes CONNECTION_GENERAL_ERROR.
                executeScanning(lockOpeningParams);
            } catch (final JustinException e) {
                callOnFailure(e);
            } catch (final Exception e) {
                callOnFailure(new JustinException(JustinErrorCodes.CONNECTION_GENERAL_ERROR));
            }
        }
    }

    @Override
    public void startLockOpening(@NonNull final MobileKey key,
                                 @NonNull final IJustinBleResultCallback callback) {
        startLockOpening(key, callback, defaultLockOpeningParams);
    }

    @Override
    public void startLockOpening(@NonNull final MobileKey key,
                                 @NonNull final IJustinBleResultCallback callback,
                                 @NonNull final LockOpeningParams lockOpeningParams) {
        // Wraps a fixed key so that every overload shares the retriever path. The key is read only
        // once a device is found.
        IJustinBleMobileKeyRetriever retriever = new IJustinBleMobileKeyRetriever() {
            @NonNull
            @Override
            public MobileKey retrieve() {
                return key;
            }
        };

        startLockOpening(retriever, callback, lockOpeningParams);
    }


    @Override
    public void startLockOpening(@NonNull MobileKey key,
                                 @NonNull IJustinBleResultAndDiscoverCallback callback) {
        startLockOpening(key, callback, defaultLockOpeningParams);
    }

    @Override
    public void startLockOpening(@NonNull MobileKey key,
                                 @NonNull IJustinBleResultAndDiscoverCallback callback,
                                 @NonNull LockOpeningParams lockOpeningParams) {
        // A discover callback is still a result callback. callOnPeripheralFound checks its runtime
        // type to decide whether onPeripheralFound is sent.
        startLockOpening(key, (IJustinBleResultCallback)callback, lockOpeningParams);
    }

    @Override
    public void startLockOpening(@NonNull IJustinBleMobileKeyRetriever keyCallback, @NonNull IJustinBleResultAndDiscoverCallback callback) {
        startLockOpening(keyCallback, callback, defaultLockOpeningParams);
    }

    @Override
    public void startLockOpening(@NonNull IJustinBleMobileKeyRetriever keyCallback, @NonNull IJustinBleResultAndDiscoverCallback callback, @NonNull LockOpeningParams lockOpeningParams) {
        startLockOpening(keyCallback, (IJustinBleResultCallback)callback, lockOpeningParams);
    }

    //endregion

    //region JUSTIN

    /**********************
     *  BLUETOOTH
     **********************/

    private void executeScanning(@NonNull final LockOpeningParams lockOpeningParams) throws JustinException {
        logger.info("<EXECUTE_SCANNING>");

        // A new scanner for each opening. Lifecycle handlers and finishExecutionTasks stop it
        // through this field.
        mJustinDeviceScanner = new ScanController(mContext);

        mJustinDeviceScanner.start(GLOBAL_PROCESS_TIMEOUT, new ScanController.DeviceFoundListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                // A null device means the scan ended without finding a lock, which is reported as
                // a timeout.
                if (device != null) {
                    logger.info(String.format("Success called with peripheral: %s - Address: %s", device.getName(), device.getAddress()));

                    callOnPeripheralFound();
                    // The key is fetched only after a device is found. It is tagged with the
                    // opening mode from the given params, or the standard mode when params are
                    // null, before it is validated.
                    MobileKey key = keyRetriever.retrieve();
                    TagCodec.addReadableTag(key, lockOpeningParams == null ? defaultLockOpeningParams.getOpeningMode() : lockOpeningParams.getOpeningMode());

                    // A null or invalid key fails the whole opening with no connection attempt.
                    if (key == null || !key.isValid()) {
                        logger.error("Provided key is not valid");
                        callOnFailure(new JustinException(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR));

                        return;
                    }

                    executeConnectPeripheral(mContext, device, key);
                } else {
                    logger.info("Timeout reached with no locks found");

                    callOnFailure(new JustinException(JustinErrorCodes.TIMEOUT_REACHED_ERROR));
                }
            }
        });
    }

        /**********************
         *  MASTER_DEVICE_MANAGER
         **********************/

    private void executeConnectPeripheral(final Context context, final BluetoothDevice saltoLock, final MobileKey mobileKey) {
        // Guards against a device found, or a retry, arriving after the opening already ended.
        if (!getRunningState()) {
            logger.info("Executed executeConnectPeripheral when Running = false");
            return;
        }

        logger.info("<CONNECTING> - " + saltoLock.getAddress());

        // A new manager is made only on the first attempt of an opening, while retryCount still
        // equals PROCESS_RETRY_COUNT, or when none exists. Retries reuse the same manager and the
        // service reference it was built with.
        if (masterDeviceManager == null || retryCount == PROCESS_RETRY_COUNT) {
            masterDeviceManager = new DefaultMasterDeviceManager(context, mJustinBleService);
        }

        masterDeviceManager.connect(saltoLock, mobileKey, MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK, new KeyExchangeCallback() {

            @Override
            public void onSuccess(ControlResponse response) {
                logger.info("Success startLockOpening with numberOfRetries: " + (MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK - retryCount));
                callOnSuccess(response);
            }

            @Override
            public void onFailure(JustinException e, boolean shouldRetryConnection) {
                logger.info("Error startLockOpening onFailure numberOfRetries: " + (MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK - retryCount));
                // Retry trace: retryCount starts at 3. The first retryable failure leaves 2 and
                // retries, the second leaves 1 and retries, and the third leaves 0 and reports the
                // error. A failure without the retry flag is reported at once.
                if (shouldRetryConnection) {
                    retryCount--;
                    // Dropped so that a later finishExecutionTasks does not stop a scanner that
                    // has already delivered its device.
                    mJustinDeviceScanner = null;
                    if (retryCount > 0) {
                        logger.debug("Retrying connection with previous lock...");
                        executeConnectPeripheral(context, saltoLock, mobileKey);
                    } else {
                        callOnFailure(e);
                    }
                } else {
                    callOnFailure(e);
                }
            }
        });
    }

            /**********************
             *  CALLBACKS
             **********************/

    private void callOnPeripheralFound() {
        if (!getRunningState()) {
            return;
        }

        handlerMainProcess.post(new Runnable() {

            @Override
            public void run() {
                // Only callers that passed an IJustinBleResultAndDiscoverCallback hear about the
                // found peripheral. Plain result callbacks get nothing here.
                if (startProcessCallback != null && startProcessCallback instanceof IJustinBleResultAndDiscoverCallback) {
                    IJustinBleResultAndDiscoverCallback resultCallback = (IJustinBleResultAndDiscoverCallback)startProcessCallback;
                    resultCallback.onPeripheralFound();
                }
            }
        });
    }

    private void callOnSuccess(final ControlResponse opResultReportData) {
        if (!getRunningState()) {
            return;
        }

        // Teardown must come before the post: finishExecutionTasks clears every runnable on
        // handlerMainProcess, so posting first would drop the result.
        finishExecutionTasks();

        handlerMainProcess.post(new Runnable() {

            @Override
            public void run() {
                if (startProcessCallback != null) {
                    // The caller receives the response status narrowed to a byte.
                    startProcessCallback.onSuccess(opResultReportData.getStatus().byteValue());
                    // Clearing the callback after delivery makes any second post a no-op.
                    startProcessCallback = null;
                }
            }
        });
    }

    private void callOnFailure(final JustinException e) {
        // Logged even when the opening has already ended, but then nothing is reported.
        logger.error(e.getLocalizedMessage());
        if (!getRunningState()) {
            return;
        }

        finishExecutionTasks();

        if (masterDeviceManager != null) {
            // Also stops the manager's own timeout, receiver and GATT link, which success leaves
            // to the manager itself.
            masterDeviceManager.cancel();
        }

        handlerMainProcess.post(new Runnable() {

            @Override
            public void run() {
                if (startProcessCallback != null) {
                    startProcessCallback.onFailure(e);
                    startProcessCallback = null;
                }
            }
        });
    }

    /**
     * Ends one opening. It unbinds and forgets the service, clears the running flag, removes the
     * global timeout and other pending runnables, stops the scanner and disconnects the service.
     */
    private void finishExecutionTasks() {
        // Captured before the field is nulled in the finally block, so the service can still be
        // disconnected at the end.
        final JustinBleService service = mJustinBleService;

        logger.info("finishExecutionTasks");
        // unbindService throws when this connection is not bound, for example after a second
        // teardown. That case is only logged.
        try {
            if (mServiceConnection != null) {
                mContext.unbindService(mServiceConnection);
            }
        } catch (RuntimeException e) {
            logger.info("Service not registered");
        } finally {
            mJustinBleService = null;
        }
        // From here on every callOn* method and executeConnectPeripheral returns early.
        setRunningState(false);
        cancelTimer();

        if (mJustinDeviceScanner != null) {
            mJustinDeviceScanner.stop();
        }

        if (service != null) {
            service.disconnect();
        }
    }

    private void cancelTimer() {
        if (handlerMainProcess != null) {
            handlerMainProcess.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Location is checked only when LocationPermissionChecker says it is required for this
     * context. A denial is reported through callOnFailure, and the start stops without arming the
     * timeout or scanning.
     */
    private boolean hasPermissionsToContinue() {

        if (LocationPermissionChecker.isRequired(mContext)) {
            int locationPermissionStatus = mContext.checkCallingOrSelfPermission(
                        "android.permission.ACCESS_COARSE_LOCATION");
            if (locationPermissionStatus != PackageManager.PERMISSION_GRANTED) {
                callOnFailure(new JustinException(JustinErrorCodes.COARSE_LOCATION_PERMISSION_DENIED_ERROR));
                return false;
            }
        }

        return true;
    }

    /**********************
     *  STATE
     **********************/

    private boolean getRunningState() {
        // The running state is not a field. It is read from and written to TechnologyRegistry
        // under the BLE technology.
        return TechnologyRegistry.isEnabled(TechnologyRegistry.Technology.BLE);
    }

    private void setRunningState(boolean value) {
        TechnologyRegistry.setEnabled(TechnologyRegistry.Technology.BLE, value);
    }

    //endregion

    //region Connection

    /**********************
     *  CONNECTION
     **********************/

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // initialize() failing is only logged. The service reference stays set, and later
            // calls on it decide the outcome.
            mJustinBleService = ((JustinBleService.LocalBinder) service).getService();
            if (!mJustinBleService.initialize()) {
                logger.error("Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference when the service process goes away, so later readers see null.
            mJustinBleService = null;
        }
    };


    //endregion
}
