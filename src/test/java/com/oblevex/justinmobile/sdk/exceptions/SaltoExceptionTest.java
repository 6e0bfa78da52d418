/*
 * Checks that SaltoException keeps the numeric code it is given, and takes its message from its
 * own table, falling back to a general text.
 */
package com.oblevex.justinmobile.sdk.exceptions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaltoExceptionTest {

    @Test
    public void engineCodesKeepTheirValueWithTheSaltoText() {
        SaltoException timeout = new SaltoException(SaltoErrorCodes.TIMEOUT_REACHED_ERROR);
        assertEquals(410, timeout.getErrorCode());
        assertEquals("Timeout reached", timeout.getMessage());
        // Code 503 is kept as given, and its message is the general error text.
        SaltoException noSaltoText = new SaltoException(503);
        assertEquals(503, noSaltoText.getErrorCode());
        assertEquals("A general error has occurred", noSaltoText.getMessage());
    }
}
