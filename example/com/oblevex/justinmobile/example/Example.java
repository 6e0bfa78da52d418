package com.oblevex.justinmobile.example;

import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.common.OpeningMode;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: Robolectric is the Android host. It does the host's part and calls each
 * public job once on its own input, printing every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() {
        for (int status : new int[] {OpResult.AUTH_SUCCESS_ACCESS_GRANTED, OpResult.AUTH_SUCCESS_ACCESS_REJECTED, 0x01}) {
            print("OpResult.getGroup(" + status + ") = " + OpResult.getGroup(status));
        }
        for (int code : new int[] {402, 410, 505}) {
            JustinException e = new JustinException(code);
            print("JustinException(" + code + "): " + e.getErrorCode() + " " + e.getMessage());
        }
        LockOpeningParams office = new LockOpeningParams.Builder().setOpeningMode(OpeningMode.OFFICE_MODE).build();
        print("LockOpeningParams office mode = " + office.getOpeningMode());
    }
}
