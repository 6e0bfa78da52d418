/*
 * Calls the registration endpoint of a local HotelKeyService through ApiClient and ApiInterface,
 * and checks which base URLs ApiClient refuses. request fills a registration body and runs the
 * call synchronously, returning the parsed response.
 */
package com.ixdarex.android.apps.salto_api.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixdarex.android.apps.salto_api.API.Request.DeviceRegistrationDetails;
import com.ixdarex.android.apps.salto_api.API.Response.RegistrationResponse;
import com.ixdarex.android.apps.stubs.HotelKeyService;

import org.junit.Test;

public class ApiClientTest {

    private static RegistrationResponse request(ApiInterface api, String pin, String lastName, String room) throws Exception {
        DeviceRegistrationDetails data = new DeviceRegistrationDetails();
        data.ReservationNumber = pin;
        // Both the reservation number and the PIN carry the pin argument.
        data.PIN = pin;
        data.LastName = lastName;
        data.RoomNumber = room;
        // execute blocks until the service answers, and body is the parsed RegistrationResponse.
        return api.requestBinaryKey(data).execute().body();
    }

    @Test
    public void requestBinaryKeyAnswersAKnownGuestOnly() throws Exception {
        try (HotelKeyService service = new HotelKeyService()) {
            HotelKeyService.Reservation guest = service.book("4711", "Garcia", "204");
            ApiInterface api = ApiClient.getClient(service.baseUrl()).create(ApiInterface.class);
            RegistrationResponse issued = request(api, "4711", "Garcia", "204");
            assertEquals("Success", issued.Status);
            assertEquals(guest.binaryKey(), issued.BinaryKey);
            // The right pin and name with another room get Status Failed and no key.
            RegistrationResponse refused = request(api, "4711", "Garcia", "205");
            assertEquals("Failed", refused.Status);
            assertNull(refused.BinaryKey);
        }
    }

    @Test
    public void noClientForAMissingOrUnusableBaseUrl() {
        // getClient returns null rather than throwing for a missing URL, for one without a scheme,
        // and for one whose path does not end in a slash.
        assertNull(ApiClient.getClient(null));
        assertNull(ApiClient.getClient("127.0.0.1/"));
        assertNull(ApiClient.getClient("http://127.0.0.1/some/path"));
    }
}
