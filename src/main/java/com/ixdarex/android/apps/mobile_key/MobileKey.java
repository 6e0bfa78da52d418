/*
 * Drives a mobile-key flow for a Salto lock: it reads a setup endpoint from settings, registers
 * over HTTP to get a binary access key, wraps that key as a SaltoAccessKey, and opens a lock
 * through the BLE master device manager. Every outcome is reported through callbacks on the
 * MobileKeyInterface held in mContext. The endpoint and the key string are kept in static fields
 * and also persisted in Prefs under "BASE_URL" and "SaltoAccessKey", so they survive restarts and
 * are shared by all instances. The expected order is initialize, register, then requestKeys or
 * refreshKeys, then accessLock; unRegister or revokeKeys clear the key.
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

public class MobileKey implements MobileKeyFactory {
    private static final String TAG = "SaltoManager";
    /**
     * Static, so every MobileKey instance shares the last listener set; the constructor and
     * setContext both overwrite it.
     */
    private static MobileKeyInterface mContext = null;
    private static String mBaseURL = null;
    private IMasterDeviceManagerApi masterDeviceManager;
    /**
     * Raw key string from registration; null means not registered. isReady, requestKeys and
     * refreshKeys load it lazily from Prefs.
     */
    private static String mSaltoAccessKey = null;
    /**
     * SDK key object built from mSaltoAccessKey; accessLock needs it non-null and rebuilds it
     * through refreshKeys when it is missing.
     */
    private static SaltoAccessKey mVirtualKey = null;

    public MobileKey(MobileKeyInterface context) {
        mContext = context;
        // Prefs must be initialized here before any getString or putString call in the other
        // methods.
        Prefs.initPrefs(mContext.getApplicationContext());
    }

    @Override
    public void setContext(MobileKeyInterface context) {
        mContext = context;
    }

    @Override
    public boolean isReady() {
        DebugLog.d(TAG, "isReady");
        // The in-memory value is checked first, so Prefs is read only until a key is found; an
        // empty stored string still counts as ready.
        if (mSaltoAccessKey == null) {
            mSaltoAccessKey = Prefs.getString("SaltoAccessKey", null);
        }
        return mSaltoAccessKey != null;
    }

    @Override
    public void initialize(JsonObject settings) {
        DebugLog.d(TAG, "initialize");
        // A URL persisted by an earlier run is loaded first, but parseSettings overwrites it
        // whenever the settings contain one.
        if (mBaseURL == null) {
            mBaseURL = Prefs.getString("BASE_URL", null);
        }
        // A parse failure is reported before onDeviceInitializationStarted is called, and the
        // stored URL is not used as a fallback.
        if (!parseSettings(settings)) {
            mContext.onDeviceInitializationFailed("Missing Configuration settings");
            return;
        }
        mContext.onDeviceInitializationStarted();
        // Reached only after parseSettings succeeded, so mBaseURL holds the endPointSetupURL
        // value; an empty string there still fails here.
        if (TextUtils.isEmpty(mBaseURL)) {
            mContext.onDeviceInitializationFailed("Missing baseURL");
        } else {
            mContext.onDeviceInitializationCompleted(null);
        }
    }

    /**
     * Walks settings.config.integrations.mobileKey.Salto.endPointSetupURL. A missing level returns
     * false; a level that is not a JSON object throws ClassCastException and a missing
     * endPointSetupURL throws NullPointerException, both caught below and turned into false.
     */
    private boolean parseSettings(JsonObject settings) {
        try {
            if (settings == null) return false;
            JsonObject config = (JsonObject) settings.get("config");
            if (config == null) return false;
            JsonObject integrations = (JsonObject) config.get("integrations");
            if (integrations == null) return false;
            JsonObject mobileKey = (JsonObject) integrations.get("mobileKey");
            if (mobileKey == null) return false;
            JsonObject salto = (JsonObject) mobileKey.get("Salto");
            if (salto == null) return false;
            mBaseURL = salto.get("endPointSetupURL").getAsString();
            Prefs.putString("BASE_URL", mBaseURL);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void register(String deviceId, String pin, String lastName, String roomNumber) {
        DebugLog.d(TAG, "register");
        if (mContext == null) return;
        String errorMessage = null;
        // Only the first missing field is reported; deviceId is not checked at all.
        if (TextUtils.isEmpty(pin)) {
            errorMessage = "Missing pin";
        } else if (TextUtils.isEmpty(lastName)) {
            errorMessage = "Missing lastName";
        } else if (TextUtils.isEmpty(roomNumber)) {
            errorMessage = "Missing roomNumber";
        }
        ApiInterface apiService = null;
        // The client is built even when a field is missing, and a client or service error
        // overwrites any field error, so "Missing pin" can become "Error creating API client".
        Retrofit retrofit = ApiClient.getClient(mBaseURL);
        if (retrofit == null) {
            errorMessage = "Error creating API client";
        } else {
            apiService = retrofit.create(ApiInterface.class);
            if (apiService == null) {
                errorMessage = "Error creating API Service";
            }
        }
        if (errorMessage != null) {
            mContext.onRegistrationFailed(errorMessage);
            return;
        }
        DeviceRegistrationDetails data = new DeviceRegistrationDetails();
        data.ReservationNumber = pin;
        data.PIN = pin;
        data.LastName = lastName;
        data.RoomNumber = roomNumber;
        // The request runs asynchronously; its result arrives on the Callback below, not as a
        // return value.
        Call<RegistrationResponse> call = apiService.requestBinaryKey(data);
        call.enqueue(new Callback<RegistrationResponse>() {
            @Override
            public void onResponse(@NonNull Call<RegistrationResponse> call, @NonNull Response<RegistrationResponse> response) {
                // Success needs a body whose Status equals "Success" ignoring case and a non-empty
                // BinaryKey; a null body reports the HTTP status message, and any other body
                // reports "Unknown error".
                String errorMessage = "Unknown error";
                if (response != null) {
                    RegistrationResponse registerResponse = response.body();
                    if (registerResponse != null) {
                        DebugLog.d(TAG, "registerDevice : " + registerResponse.toString());
                    }
                    if (registerResponse == null) {
                        errorMessage = response.message();
                    } else if (registerResponse.Status != null && registerResponse.Status.equalsIgnoreCase("Success") && registerResponse.BinaryKey != null && !registerResponse.BinaryKey.isEmpty()) {
                        // The key is cached and persisted before the listener is told, so isReady
                        // returns true from then on.
                        mSaltoAccessKey = registerResponse.BinaryKey;
                        Prefs.putString("SaltoAccessKey", mSaltoAccessKey);
                        mContext.onRegistrationCompleted(mSaltoAccessKey);
                        return;
                    }
                }
                mContext.onRegistrationFailed(errorMessage);
            }

            @Override
            public void onFailure(@NonNull Call<RegistrationResponse> call, Throwable t) {
                String errorMessage = "onFailure Unknown error";
                try {
                    // Throwable.getMessage() may return null, in which case onRegistrationFailed
                    // receives null.
                    errorMessage = t.getMessage();
                    DebugLog.e(TAG, "registerDevice onFailure: " + errorMessage);
                    errorMessage = t.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mContext.onRegistrationFailed(errorMessage);
            }
        });
    }

    @Override
    public void unRegister() {
        DebugLog.d(TAG, "unRegister");
        if (mContext == null) return;
        // Clears the same state as revokeKeys and then reports completion; nothing is sent to the
        // server.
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
        // With no argument the cached or stored key is used; a non-String argument throws
        // ClassCastException, which is caught and ends as "Error requesting keys".
        if (data == null) {
            data = mSaltoAccessKey;
        }
        if (data != null)
            try {
                mSaltoAccessKey = (String) data;
                if (!TextUtils.isEmpty(mSaltoAccessKey)) {
                    // createKeys returns a list whenever mVirtualKey is set, so the failure branch
                    // below is reached only if mVirtualKey is null; a throwing constructor goes to
                    // the catch instead.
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
        // Reached with no key string, an empty one, or after an exception.
        if (mContext != null) {
            mContext.onKeyRequestFailed("Error requesting keys");
        }
    }

    /**
     * Returns one entry named "Salto Key" when a key object exists, or null rather than an empty
     * list when none does; the key material itself stays in mVirtualKey.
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
        if (mContext == null) return;
        // Like requestKeys, it falls back to the stored key; with none, no key is built.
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
        if (mContext == null) return;
        try {
            // A missing key object is rebuilt from the stored key string; refreshKeys also fires
            // its own refresh callbacks on the listener.
            if (mVirtualKey == null) {
                refreshKeys();
            }
            if (mVirtualKey != null) {
                // The BLE manager is created once and reused on later calls until unRegister or
                // revokeKeys drops it.
                if (masterDeviceManager == null) {
                    try {
                        masterDeviceManager = new MasterDeviceManagerApi(mContext.getApplicationContext());
                    } catch (SaltoException e) {
                        e.printStackTrace();
                    }
                }
                mContext.onLockAccessStarted();
                // The callbacks below report later; the surrounding try covers only exceptions
                // thrown while starting the operation.
                masterDeviceManager.startLockOpening(mVirtualKey, new IMasterDeviceManagerResultAndDiscoverCallback() {
                    public void onPeripheralFound() {
                        mContext.onBluetoothEnabled();
                    }

                    @Override
                    public void onSuccess(int accessNotification) {
                        // Any result other than AUTH_SUCCESS_ACCESS_GRANTED counts as a rejection.
                        if (accessNotification == OpResult.AUTH_SUCCESS_ACCESS_GRANTED) {
                            DebugLog.d(TAG, "startLockOpening: Access granted");
                            mContext.onLockAccessGranted();
                        } else {
                            DebugLog.d(TAG, "startLockOpening: Access rejected");
                            mContext.onLockAccessFailed("Access rejected");
                        }
                    }

                    @Override
                    public void onFailure(SaltoException saltoException) {
                        DebugLog.e(TAG, "startLockOpening: " + saltoException.getMessage());
                        // Bluetooth error codes map to dedicated listener callbacks; any other
                        // code passes the SDK message to onLockAccessFailed.
                        switch (saltoException.getErrorCode()) {
                            case SaltoErrorCodes.BLUETOOTH_NOT_SUPPORTED_ERROR:
                                mContext.onBluetoothNotSupported();
                                break;
                            case SaltoErrorCodes.BLUETOOTH_FEATURE_NOT_ENABLED_ERROR:
                            case SaltoErrorCodes.BLUETOOTH_NOT_INITIALIZED_ERROR:
                                mContext.onBluetoothFailed();
                                break;
                            default:
                                mContext.onLockAccessFailed(saltoException.getMessage());
                                break;
                        }
                    }
                });
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no key object can be built or when starting the opening throws.
        mContext.onLockAccessFailed("Failed to access the lock");
    }

    @Override
    public void cancelLockAccess() {
        // No SDK call is made; only the listener is notified.
        mContext.onLockAccessFailed("Access Cancelled");
    }

    @Override
    public void revokeKeys() {
        // Same clearing as unRegister, but without a listener callback or an mContext check.
        masterDeviceManager = null;
        mSaltoAccessKey = null;
        mVirtualKey = null;
        Prefs.remove("SaltoAccessKey");
    }

    @Override
    public void onDestroy() {
    }

}
