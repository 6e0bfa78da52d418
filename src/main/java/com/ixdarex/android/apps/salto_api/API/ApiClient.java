/*
 * Builds a Retrofit instance with a Gson converter for a given base URL, a new one on every call
 * with nothing cached. A base URL that Retrofit rejects is logged under TAG and turned into a null
 * result instead of an exception.
 */
package com.ixdarex.android.apps.salto_api.API;

import com.ixdarex.android.apps.DebugLog;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the key web service.
 */
public final class ApiClient {
    private static final String TAG = "ApiClient";

    private ApiClient() {
    }

    /**
     * Returns null when no client can be built for baseUrl (null, no scheme, or a path not ending
     * in '/').
     */
    public static Retrofit getClient(String baseUrl) {
        try {
            return new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        } catch (RuntimeException e) {
            DebugLog.e(TAG, "getClient: " + e.getMessage());
            return null;
        }
    }
}
