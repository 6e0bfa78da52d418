/*
 * Checks the plain result and error types: grouping of operation results, JustinException codes
 * and messages, and the copy builder of LockOpeningParams. None of these tests touches Bluetooth
 * or the lock engine.
 */
package com.oblevex.justinmobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.common.OpeningMode;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultModelTest {

    @Test
    public void groupFollowsTheTwoLowBits() {
        assertEquals(OpResult.Group.UNKNOWN_RESULT, OpResult.getGroup(OpResult.AUTH_SUCCESS_UNKNOWN_RESULT));
        // In the worked values, 0x01 has low bits 01 and gives FAILURE. -1 has every bit set in
        // two's complement, so its low bits are 11 and it gives REJECTED.
        assertEquals(OpResult.Group.FAILURE, OpResult.getGroup(0x01));
        assertEquals(OpResult.Group.ACCEPTED, OpResult.getGroup(OpResult.AUTH_SUCCESS_ACCESS_GRANTED));
        assertEquals(OpResult.Group.ACCEPTED, OpResult.getGroup(OpResult.AUTH_SUCCESS_KEY_PROCESSED));
        assertEquals(OpResult.Group.REJECTED, OpResult.getGroup(OpResult.AUTH_SUCCESS_PIN_REQUIRED));
        assertEquals(OpResult.Group.REJECTED, OpResult.getGroup(-1));
    }

    @Test
    public void exceptionCarriesCodeAndItsMessage() {
        JustinException known = new JustinException(JustinErrorCodes.TIMEOUT_REACHED_ERROR);
        // The code 999 is kept as given, but its message is the same text as
        // CONNECTION_GENERAL_ERROR. That text differs from the timeout and location messages.
        JustinException unknown = new JustinException(999);
        assertEquals(JustinErrorCodes.TIMEOUT_REACHED_ERROR, known.getErrorCode());
        assertEquals(999, unknown.getErrorCode());
        assertEquals(new JustinException(JustinErrorCodes.CONNECTION_GENERAL_ERROR).getMessage(), unknown.getMessage());
        assertNotEquals(unknown.getMessage(), known.getMessage());
        assertNotEquals(new JustinException(JustinErrorCodes.FINE_LOCATION_NOT_ENABLED_ERROR).getMessage(), unknown.getMessage());
    }

    @Test
    public void openingParamsDefaultToStandardAndCopy() {
        LockOpeningParams standard = new LockOpeningParams.Builder().build();
        assertEquals(OpeningMode.STANDARD_MODE, standard.getOpeningMode());
        // The copy builder starts from the source's mode. The last assertion shows that changing
        // the copy leaves the source params at STANDARD_MODE.
        LockOpeningParams office = new LockOpeningParams.Builder(standard).setOpeningMode(OpeningMode.OFFICE_MODE).build();
        assertEquals(OpeningMode.OFFICE_MODE, office.getOpeningMode());
        assertEquals(OpeningMode.OFFICE_MODE, new LockOpeningParams.Builder(office).build().getOpeningMode());
        assertEquals(OpeningMode.STANDARD_MODE, standard.getOpeningMode());
    }
}
