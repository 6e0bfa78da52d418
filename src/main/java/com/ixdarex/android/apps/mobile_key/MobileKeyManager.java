/*
 * Manages a mobile door key: it reads the key service endpoint from a settings JSON and registers
 * the guest's details over a Retrofit call to get a binary access key. It stores that key in
 * Prefs, wraps it in a SaltoAccessKey, shows it as one MobileWalletKey, and opens locks over
 * Bluetooth through the master device manager. Every outcome goes out through callbacks on the
 * MobileKeyInterface held in mContext. All key state is in static fields, so every instance shares
 * it. The constructor must run first, because it initializes Prefs; then initialize, register,
 * requestKeys or refreshKeys, and accessLock follow, while unRegister and revokeKeys clear the
 * key.
 */
package com.ixdarex.android.apps.mobile_key;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.ixdarex.android.apps.DebugLog;
import com.ixdarex.android.apps.salto_api.API.ApiClient;
import com.ixdarex.android.apps.salto_api.API.ApiInterface;
import com.ixdarex.android.apps.salto_api.API.Request.DeviceRegistrationDetails;
import com.ixdarex.android.apps.salto_api.API.Response.RegistrationResponse;
import com.ixdarex.android.apps.utils.Prefs;
import com.oblevex.justinmobile.sdk.ble.IMasterDeviceManagerApi;
import com.oblevex.justinmobile.sdk.ble.IMasterDeviceManagerResultAndDiscoverCallback;
import com.oblevex.justinmobile.sdk.ble.MasterDeviceManagerApi;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.exceptions.SaltoErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;
import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MobileKeyManager implements MobileKeyFactory {
    private static final String TAG = "SaltoManager";

    /**
     * Each constructor call and setContext replace this static reference, so callbacks from any
     * instance, including pending network and Bluetooth callbacks, reach the most recent context.
     */
    private static MobileKeyInterface mContext;

    /**
     * Created lazily on the first accessLock and reused for later openings until unRegister or
     * revokeKeys set it to null.
     */
    private IMasterDeviceManagerApi masterDeviceManager;
    private static String mBaseURL = null;
    /**
     * Cache of the "SaltoAccessKey" preference; null means no key is registered in memory, and the
     * methods reload it from Prefs on demand.
     */
    private static String mSaltoAccessKey = null;
    /**
     * Non-null only after requestKeys or refreshKeys build it from mSaltoAccessKey; createKeys and
     * accessLock depend on it.
     */
    private static SaltoAccessKey mVirtualKey = null;

    public MobileKeyManager(MobileKeyInterface context) {
        mContext = context;
        // Prefs must be initialized before any other method reads or writes it, which is why this
        // class must be constructed before use.
        Prefs.initPrefs(mContext.getApplicationContext());
    }

    @Override
    public void setContext(MobileKeyInterface context) {
        mContext = context;
    }

    @Override
    public boolean isReady() {
        DebugLog.d(TAG, "isReady");
        if (mSaltoAccessKey == null) {
            mSaltoAccessKey = Prefs.getString("SaltoAccessKey", null);
        }

        return mSaltoAccessKey != null;
    }

    @Override
    public void initialize(JsonObject settings) {
        DebugLog.d(TAG, "initialize");
        // A stored URL from an earlier run is the fallback; parseSettings overwrites it whenever
        // the settings carry the endpoint.
        if (mBaseURL == null) {
            mBaseURL = Prefs.getString("BASE_URL", null);
        }

        // Settings without the full path fail before onDeviceInitializationStarted is sent, even
        // if a stored URL exists.
        if (!parseSettings(settings)) {
            mContext.onDeviceInitializationFailed("Missing Configuration settings");
            return;
        }
        mContext.onDeviceInitializationStarted();


        String errorDescription = null;
        // An endpoint that parses as an empty string gets past parseSettings but fails here, after
        // the started callback.
        if (TextUtils.isEmpty(mBaseURL)) {
            errorDescription = "Missing baseURL";
        }

        if (errorDescription != null) {
            mContext.onDeviceInitializationFailed(errorDescription);
        } else {
            mContext.onDeviceInitializationCompleted(null);
        }
    }

    /**
     * Walks config, integrations, mobileKey, Salto and endPointSetupURL; Gson returns null for a
     * missing object member, so each level ends the walk quietly. A node of the wrong JSON type,
     * or a missing endPointSetupURL, throws instead, and the catch returns false. Only a read
     * endpoint is persisted and returns true.
     */
    private boolean parseSettings(JsonObject settings) {
        boolean parsed = false;
        if (settings != null) {
            try {
                JsonObject config = (JsonObject) settings.get("config");
                if (config != null) {
                    JsonObject integrations = (JsonObject) config.get("integrations");
                    if (integrations != null) {
                        JsonObject mobileKey = (JsonObject) integrations.get("mobileKey");
                        if (mobileKey != null) {
                            JsonObject salto = (JsonObject) mobileKey.get("Salto");
                            if (salto != null) {
                                mBaseURL = salto.get("endPointSetupURL").getAsString();
                                Prefs.putString("BASE_URL", mBaseURL);
                                parsed = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return parsed;
    }

    @Override
    public void register(final String deviceId, final String pin, final String lastName, final String roomNumber) {
        DebugLog.d(TAG, "register");
        if (mContext == null) {
            return;
        }

        // Fields are checked in order, so a missing pin is reported even if the other two are
        // missing as well; a client or service error below replaces this message.
        String errorDescription = null;
        if (TextUtils.isEmpty(pin)) {
            errorDescription = "Missing pin";
        } else if (TextUtils.isEmpty(lastName)) {
            errorDescription = "Missing lastName";
        } else if (TextUtils.isEmpty(roomNumber)) {
            errorDescription = "Missing roomNumber";
        }

        Retrofit client = ApiClient.getClient(mBaseURL);
        ApiInterface apiService = null;
        if (client == null) {
            errorDescription = "Error creating API client";
        } else {
            apiService = client.create(ApiInterface.class);
            if (apiService == null) {
                errorDescription = "Error creating API Service";
            }
        }

        if (errorDescription != null) {
            mContext.onRegistrationFailed(errorDescription);
            return;
        }

        // The pin fills both ReservationNumber and PIN; deviceId is not sent.
        DeviceRegistrationDetails data = new DeviceRegistrationDetails();
        data.ReservationNumber = pin;
        data.PIN = pin;
        data.LastName = lastName;
        data.RoomNumber = roomNumber;

        Call<RegistrationResponse> call = apiService.requestBinaryKey(data);
        // The request runs asynchronously. Success needs Status equal to "Success" in any letter
        // case and a non-empty BinaryKey, which is then cached, persisted and reported. A response
        // without a body reports the HTTP message; a body with, for example, Status "Failed"
        // reports "Unknown error".
        call.enqueue(new Callback<RegistrationResponse>() {
            @Override
            public void onResponse(@NonNull Call<RegistrationResponse> call, @NonNull Response<RegistrationResponse> response) {
                String errorDescription = "Unknown error";
                if (response != null) {
                    RegistrationResponse responseBody = response.body();
                    if (responseBody != null) {
                        DebugLog.d(TAG, "registerDevice : " + responseBody.toString());
                    }

                    if (responseBody == null) {
                        errorDescription = response.message();
                    } else if (responseBody.Status != null && responseBody.Status.equalsIgnoreCase("Success") &&
                            responseBody.BinaryKey != null && !responseBody.BinaryKey.isEmpty()) {
                        mSaltoAccessKey = responseBody.BinaryKey;
                        Prefs.putString("SaltoAccessKey", mSaltoAccessKey);
                        mContext.onRegistrationCompleted(mSaltoAccessKey);
                        return;
                    }
                }
                mContext.onRegistrationFailed(errorDescription);
            }

            @Override
            public void onFailure(@NonNull Call<RegistrationResponse> call, Throwable t) {
                // The fallback text stays only if getMessage throws; otherwise the throwable's
                // message, which may be null, is reported.
                String error = "onFailure Unknown error";
                try {
                    error = t.getMessage();
                    DebugLog.e(TAG, "registerDevice onFailure: " + error);
                    error = t.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mContext.onRegistrationFailed(error);
            }
        });
    }

    @Override
    public void unRegister() {
        DebugLog.d(TAG, "unRegister");
        if (mContext == null) {
            return;
        }

        // Clears both the cached and the stored key, so isReady returns false afterwards.
        masterDeviceManager = null;
        mSaltoAccessKey = null;
        mVirtualKey = null;
        Prefs.remove("SaltoAccessKey");

        mContext.onUnRegistrationCompleted(null);
    }

    @Override
    public void requestKeys(Object data) {
        DebugLog.d(TAG, "requestKeys");

        if (mSaltoAccessKey == null) {
            mSaltoAccessKey = Prefs.getString("SaltoAccessKey", null);
        }

        // With no argument, the cached or stored key is used; after a successful register,
        // requestKeys(null) builds the key from the saved BinaryKey. A passed key replaces the
        // cache but is not written to Prefs.
        if (data == null) {
            data = mSaltoAccessKey;
        }

        if (data != null) {
            try {
                // Data that is not a String throws ClassCastException here and ends in the generic
                // failure below; an empty string also falls through to it.
                mSaltoAccessKey = (String) data;

                if (!TextUtils.isEmpty(mSaltoAccessKey)) {
                    mVirtualKey = new SaltoAccessKey(mSaltoAccessKey);
                    ArrayList<MobileWalletKey> keys = createKeys();
                    if (keys != null) {
                        mContext.onKeyRequestCompleted(keys);
                    } else {
                        mContext.onKeyRequestFailed("No keys available");
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mContext != null) {
            mContext.onKeyRequestFailed("Error requesting keys");
        }
    }

    /**
     * Returns null rather than an empty list when no virtual key exists, and callers treat null as
     * "No keys available"; otherwise it returns exactly one key.
     */
    private ArrayList<MobileWalletKey> createKeys() {
        DebugLog.d(TAG, "createKeys");
        ArrayList<MobileWalletKey> keys = null;

        if (mVirtualKey != null) {
            keys = new ArrayList<>();
            MobileWalletKey key = new MobileWalletKey();
            key.name = "Salto Key";
            keys.add(key);
        }

        return keys;
    }

    @Override
    public void refreshKeys() {
        DebugLog.d(TAG, "refreshKeys");
        if (mContext == null) {
            return;
        }

        // Rebuilds the key from the in-memory access key, else the stored one; with none, no key.
        mVirtualKey = isReady() ? new SaltoAccessKey(mSaltoAccessKey) : null;
        ArrayList<MobileWalletKey> keys = createKeys();
        if (keys != null) {
            mContext.onKeysRefreshCompleted(keys);
        } else {
            mContext.onKeysRefreshFailed("No keys available");
        }

    }

    @Override
    public void accessLock() {
        DebugLog.d(TAG, "accessLock");
        if (mContext == null) {
            return;
        }

        try {
            // Rebuilds the key on demand; refreshKeys also fires its own refresh callbacks before
            // the lock callbacks.
            if (mVirtualKey == null) {
                refreshKeys();
            }

            if (mVirtualKey != null) {
                if (masterDeviceManager == null) {
                    try {
                        masterDeviceManager = new MasterDeviceManagerApi(mContext.getApplicationContext());
                    } catch (SaltoException e) {
                        e.printStackTrace();
                    }
                }
                // Sent before the Bluetooth operation starts; the result arrives later through the
                // callback object.
                mContext.onLockAccessStarted();
                masterDeviceManager.startLockOpening(mVirtualKey, new IMasterDeviceManagerResultAndDiscoverCallback() {
                    @Override
                    public void onPeripheralFound() {
                        // Finding a peripheral is reported to the context as onBluetoothEnabled.
                        mContext.onBluetoothEnabled();
                    }

                    @Override
                    public void onSuccess(int accessResult) {
                        // Any result other than AUTH_SUCCESS_ACCESS_GRANTED counts as a rejection.
                        if (accessResult == OpResult.AUTH_SUCCESS_ACCESS_GRANTED) {
                            DebugLog.d(TAG, "startLockOpening: Access granted");
                            mContext.onLockAccessGranted();
                        } else {
                            DebugLog.d(TAG, "startLockOpening: Access rejected");
                            mContext.onLockAccessFailed("Access rejected");
                        }
                    }

                    @Override
                    public void onFailure(SaltoException exception) {
                        DebugLog.e(TAG, "startLockOpening: " + exception.getMessage());
                        // Missing Bluetooth hardware and Bluetooth that is off or not initialized
                        // get their own callbacks; every other error code is passed on as a lock
                        // failure with the exception's message.
                        switch (exception.getErrorCode()) {
                            case SaltoErrorCodes.BLUETOOTH_NOT_SUPPORTED_ERROR:
                                mContext.onBluetoothNotSupported();
                                break;
                            case SaltoErrorCodes.BLUETOOTH_FEATURE_NOT_ENABLED_ERROR:
                            case SaltoErrorCodes.BLUETOOTH_NOT_INITIALIZED_ERROR:
                                mContext.onBluetoothFailed();
                                break;
                            default:
                                mContext.onLockAccessFailed(exception.getMessage());
                        }
                    }
                });
                return;
            }
        } catch (Exception e) {
            // Exceptions from refreshKeys or startLockOpening end here and fall through to the
            // generic failure.
            e.printStackTrace();
        }

        // Reached when no virtual key could be built or when an exception was caught.
        mContext.onLockAccessFailed("Failed to access the lock");
    }

    @Override
    public void cancelLockAccess() {
        // Only sends the failure callback; masterDeviceManager is not called.
        mContext.onLockAccessFailed("Access Cancelled");
    }

    @Override
    public void revokeKeys() {
        // Clears the same state as unRegister, but it neither checks the context nor sends a
        // callback.
        masterDeviceManager = null;
        mSaltoAccessKey = null;
        mVirtualKey = null;
        Prefs.remove("SaltoAccessKey");
    }

    @Override
    public void onDestroy() {

    }
}
