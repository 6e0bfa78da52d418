/*
 * Gson fills this response object from the JSON keys Status, StatusDescription and BinaryKey.
 */
package com.ixdarex.android.apps.salto_api.API.Response;

import com.google.gson.annotations.SerializedName;
import com.ixdarex.android.apps.salto_api.Object.BaseObject;

/*
API Response
 */
public class RegistrationResponse extends BaseObject {
    /**
     * A field stays null when its key is missing from the response JSON.
     */
    @SerializedName("Status") public String Status = null;
    @SerializedName("StatusDescription") public String StatusDescription = null;
    @SerializedName("BinaryKey") public String BinaryKey = null;
}
