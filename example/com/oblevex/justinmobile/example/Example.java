package com.oblevex.justinmobile.example;

import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.common.OpeningMode;
import com.oblevex.justinmobile.obscured.ByteUtils;
import com.oblevex.justinmobile.obscured.Encoding;
import com.oblevex.justinmobile.obscured.TagClass;
import com.oblevex.justinmobile.obscured.Tlv;
import com.oblevex.justinmobile.obscured.TlvCodec;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;

import java.util.Arrays;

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
        keyModel();
    }

    /** Keys built from the TLV formats the code reads: tags 0, 1, 2 and tag 3 = [mask] + inner TLV. */
    private void keyModel() {
        String mandatory = "00020200" + "010411223344" + "021000112233445566778899AABBCCDDEEFF";
        try {
            MobileKey key = new MobileKey(mandatory + "030402" + "0501AA" + "030400" + "0601BB");
            print("MobileKey valid = " + key.isValid() + ", hex = " + key.buildHexData());
            key.merge(new MobileKey(mandatory + "030401" + "0601B2" + "030404" + "0801DD"));
            print("MobileKey merged = " + key.buildHexData());
            new MobileKey("not hex");
        } catch (JustinException e) {
            print("MobileKey(\"not hex\"): " + e.getErrorCode() + " " + e.getMessage());
        }
        SaltoAccessKey salto = new SaltoAccessKey("00020100" + "0103AABBCC" + "0210" + "00112233445566778899AABBCCDDEEFF");
        print("SaltoAccessKey valid = " + salto.isValid() + ", version = " + salto.getSupportedBLEVersion()
                + ", image = " + ByteUtils.toHex(salto.getImage()) + ", authentication bytes = " + salto.getAuthentication().length
                + ", equals a copy = " + salto.equals(new SaltoAccessKey("00020100" + "0103AABBCC" + "0210" + "00112233445566778899AABBCCDDEEFF")));
        print("SaltoAccessKey without image valid = " + new SaltoAccessKey("00020100" + "0210" + "00112233445566778899AABBCCDDEEFF").isValid());
        byte[] blob = new TlvCodec().encode(Arrays.asList(new Tlv(TagClass.ContextSpecific, Encoding.Primitive, 200, new byte[] {1, 2})));
        Tlv back = new TlvCodec().decode(blob).get(0);
        print("TLV tag 200 -> " + ByteUtils.toHex(blob) + " -> tag " + back.getTagNumber() + " value " + ByteUtils.toHex(back.getValue()));
    }
}
