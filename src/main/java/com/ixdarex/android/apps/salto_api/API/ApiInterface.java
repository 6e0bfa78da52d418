/*
 * Declares the Retrofit endpoint that sends device registration details as a JSON body and returns
 * a Call that yields the registration response.
 */
package com.ixdarex.android.apps.salto_api.API;

import com.ixdarex.android.apps.salto_api.API.Request.DeviceRegistrationDetails;
import com.ixdarex.android.apps.salto_api.API.Response.RegistrationResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/*
APIs of Web Services
 */
public interface ApiInterface {

    /**
     * Callers must execute or enqueue the returned Call. The leading slash resolves the path from
     * the host root of the base URL.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/requestbinarykey")
    Call<RegistrationResponse>requestBinaryKey(@Body DeviceRegistrationDetails deviceRegistrationDetails);
}
