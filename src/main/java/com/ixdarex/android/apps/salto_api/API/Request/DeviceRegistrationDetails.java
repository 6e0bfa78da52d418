/*
 * Request body for the binary key request. Gson writes each field under the key named in its
 * SerializedName annotation.
 */
package com.ixdarex.android.apps.salto_api.API.Request;

import com.google.gson.annotations.SerializedName;
import com.ixdarex.android.apps.salto_api.Object.BaseObject;

/*
API Request Body
 */
public class DeviceRegistrationDetails extends BaseObject {
    /**
     * Every field starts as null. A default Gson instance leaves null fields out of the JSON it
     * writes.
     */
    @SerializedName("ReservationNumber") public String ReservationNumber = null;
    @SerializedName("PIN") public String PIN = null;
    @SerializedName("LastName") public String LastName = null;
    @SerializedName("RoomNumber") public String RoomNumber = null;
}
