/*
 * Robolectric tests for the HCE side of the SDK. Each test initializes it through JustinHce or
 * JustinHceAdvanced with an App subclass whose callbacks append lines to the shared events list.
 * APDUs then go in at one of three depths: through the NfcReader stub that plays a whole tap,
 * straight into JustinHceService.processCommandApdu, or into HceStackCoordinator and
 * Iso7816Handler without the service. Assertions check status words, the order and codes of
 * recorded callbacks, and the key handed back. The SDK keeps static state, so setUp clears
 * JustinHceBase.instance and turns the HCE feature on, and tearDown switches the BLE technology
 * flag back off.
 */
package com.oblevex.justinmobile.sdk.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.oblevex.justinmobile.obscured.HceStackCoordinator;
import com.oblevex.justinmobile.obscured.HceStackDispatcher;
import com.oblevex.justinmobile.obscured.HexUtils;
import com.oblevex.justinmobile.obscured.Iso7816Handler;
import com.oblevex.justinmobile.obscured.ProtocolException;
import com.oblevex.justinmobile.obscured.TagId;
import com.oblevex.justinmobile.obscured.TechnologyRegistry;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;
import com.oblevex.justinmobile.stubs.NfcReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCardEmulation;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JustinHceTest {
    /**
     * Sixteen bytes that are both the AES key in tag 02 of KEY and the key each NfcReader is built
     * with, so reader and phone agree; the session-break test gives the reader a different 16
     * bytes instead.
     */
    private static final String SESSION_KEY = "00112233445566778899AABBCCDDEEFF";
    /**
     * TLV with one tag byte, one length byte, then the value: tag 00 with 2 bytes 0100, tag 01
     * with 4 bytes A1B2C3D4 (read back by the reader as the image), tag 02 with 0x10 = 16 bytes of
     * SESSION_KEY. The advanced test expects the delivered key to build back to exactly this hex.
     */
    private static final String KEY = "00020100" + "0104A1B2C3D4" + "0210" + SESSION_KEY;
    /**
     * Eight-byte installation id the reader sends in its OPEN; the id given to the callbacks
     * begins with its hex, and the hand-written OPEN APDUs below embed the same bytes.
     */
    private static final byte[] INSTALLATION = HexUtils.hexToBytes("1122334455667788");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback appends one line of the form kind, code, id; tests check both the count and
     * the order. JUnit builds a new test object per test, so the list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();
    private MobileKey updated;

    /** The app: keeps one key as hex and records every callback. */
    private class App implements IJustinHceMobileKeyRetriever, IJustinHceResultBaseCallbacks {
        @Override
        public MobileKey retrieve(@NonNull String id) {
            // Ignores the id and parses KEY anew on every call, so every id resolves to the same
            // key; a parse failure would escape as IllegalStateException.
            try {
                return new MobileKey(KEY);
            } catch (JustinException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onSuccess(@NonNull Result result, @NonNull String id) {
            events.add("success " + result.getOpResult() + " " + id);
        }

        @Override
        public void onFailure(@NonNull JustinException e, String id) {
            events.add("failure " + e.getErrorCode() + " " + id);
        }
    }

    /**
     * Implements only the plain result-callback interface and is what the JustinHce entry points
     * get; AdvancedApp adds onMobileKeyUpdated for the JustinHceAdvanced ones.
     */
    private class MinimalApp extends App implements IJustinHceResultCallbacks {
    }

    private class AdvancedApp extends App implements IJustinHceResultWithMobileKeyUpdatedCallbacks {
        @Override
        public void onMobileKeyUpdated(@NonNull MobileKey key, @NonNull String id) {
            updated = key;
            events.add("updated " + id);
        }
    }

    @Before
    public void setUp() {
        // The singleton sits in a static field that outlives a test; clearing it makes each test's
        // init start from nothing instead of the mode an earlier test chose.
        JustinHceBase.instance = null;
        // Robolectric reports no HCE feature unless told; init checks for it, as the test that
        // turns it off and expects HCE_FEATURE_NOT_AVAILABLE_ERROR shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
    }

    @After
    public void tearDown() {
        // The BLE flag is static; the refusal test turns it on, and without this reset later tests
        // in the same run would keep being refused.
        TechnologyRegistry.setEnabled(TechnologyRegistry.Technology.BLE, false);
    }

    private NfcReader reader(byte[] aid, String sessionKey) {
        // Each reader gets its own freshly created JustinHceService; repeated taps on one reader
        // reuse that service, so only the SDK's static state links different readers.
        return new NfcReader(Robolectric.buildService(JustinHceService.class).create().get(), aid, INSTALLATION, HexUtils.hexToBytes(sessionKey));
    }

    @Test
    public void tapWithValidKeyEndsInOnSuccessWithTheWrittenStatus() throws JustinException {
        MinimalApp appSide = new MinimalApp();
        JustinHce.init(app, appSide, appSide, false);
        NfcReader reader = reader(NfcReader.AID_0100, SESSION_KEY);
        assertTrue(reader.tap(OpResult.AUTH_SUCCESS_ACCESS_GRANTED));
        assertArrayEquals(HexUtils.hexToBytes("A1B2C3D4"), reader.image());
        assertEquals(1, events.size());
        // The written status comes back as the result code: AUTH_SUCCESS_ACCESS_GRANTED is
        // recorded as 2 (REJECTED as 3 in the advanced test), followed by the installation id hex.
        assertTrue(events.get(0), events.get(0).startsWith("success 2 112233445566778"));
        // The reader calls onDeactivated after each tap, so this checks that the same service
        // accepts a whole new session after the link loss.
        assertTrue("a second tap on the same service", reader.tap(OpResult.AUTH_SUCCESS_ACCESS_GRANTED));
        assertEquals(2, events.size());
    }

    @Test
    public void advancedDeliversTheUpdatedKeyBeforeTheResult() throws JustinException {
        AdvancedApp appSide = new AdvancedApp();
        JustinHceAdvanced.initialize(app, appSide, appSide, false);
        assertTrue(reader(NfcReader.AID_0100, SESSION_KEY).tap(OpResult.AUTH_SUCCESS_ACCESS_REJECTED));
        // Advanced mode records two events for one tap, the key update strictly before the
        // success.
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("updated "));
        assertTrue(events.get(1).startsWith("success 3 "));
        // The audit the reader wrote into tag 0B is absent from the delivered key, which builds
        // back to the exact KEY hex.
        assertFalse(updated.containsKeyTag(new TagId(TagId.AUDIT)));
        assertEquals(KEY, updated.buildHexData());
    }

    @Test
    public void initializingTheOtherModeSwitchesKeyWriting() throws JustinException {
        MinimalApp minimal = new MinimalApp();
        AdvancedApp advanced = new AdvancedApp();
        JustinHce.init(app, minimal, minimal, false);
        JustinHceAdvanced.initialize(app, advanced, advanced, false);
        // Whichever entry point ran last decides the mode: advanced turns key read-write on, and
        // the plain one run afterwards turns it off again.
        assertTrue(JustinHceBase.isMobileKeyInRWMode());
        JustinHce.initialize(app, minimal, minimal, false);
        assertFalse(JustinHceBase.isMobileKeyInRWMode());
    }

    @Test
    public void aReaderThatBreaksTheSessionGetsTheErrorStatusAndTheAppOnFailure() throws JustinException {
        AdvancedApp appSide = new AdvancedApp();
        JustinHceAdvanced.init(app, appSide, appSide, false);
        // Same AID and installation id but a session key that does not match tag 02, so the
        // phone's authentication answers fail the reader's check and it sends its SSP error
        // packet.
        NfcReader reader = reader(NfcReader.AID_0100, "FFEEDDCCBBAA99887766554433221100");
        assertFalse(reader.tap(OpResult.AUTH_SUCCESS_ACCESS_GRANTED));
        // 6F00 is the status of the last exchange, the phone's answer to that error packet.
        assertArrayEquals(new byte[]{0x6F, 0x00}, reader.statusWord());
        // Two events are expected; only the second, a failure with error code 400, is checked.
        assertEquals(2, events.size());
        assertTrue(events.get(1).startsWith("failure 400 "));
    }

    @Test
    public void aNewRequestInsteadOfGetResponseIsRefusedNotAnsweredWithTheRest() throws JustinException {
        MinimalApp appSide = new MinimalApp();
        JustinHce.init(app, appSide, appSide, false);
        JustinHceService phone = Robolectric.buildService(JustinHceService.class).create().get();
        // SELECT by AID written out: 00 A4 04 00, Lc 07, then the bytes of AID_0100; its answer is
        // not checked.
        phone.processCommandApdu(HexUtils.hexToBytes("00A4040007F0A1B2C3D40100"), null);
        // OPEN by hand: CLA 00, INS 01, P1 P2 00 00, Lc 0A = 10 data bytes (00 00 plus the 8-byte
        // installation id), and Le 01, asking for one answer byte.
        byte[] openWithLe1 = HexUtils.hexToBytes("000100000A00001122334455667788" + "01");
        // The OPEN answer is two bytes, so with Le 01 only the first byte 00 comes back, with
        // status 61 01 saying one byte still waits for GET RESPONSE.
        assertArrayEquals(HexUtils.hexToBytes("006101"), phone.processCommandApdu(openWithLe1, null));
        // Sending a request again while that byte waits is refused with 6F00 rather than answered
        // with the held byte.
        assertArrayEquals(new byte[]{0x6F, 0x00}, phone.processCommandApdu(openWithLe1, null));
    }

    @Test
    public void refusalsAnswerTheStatusTheCodeGives() throws JustinException {
        MinimalApp appSide = new MinimalApp();
        JustinHce.initialize(app, appSide, appSide, true);
        // Same as AID_0100 except the last two bytes 02 00, announcing another stack version.
        NfcReader otherStack = reader(new byte[]{(byte) 0xF0, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, 0x02, 0x00}, SESSION_KEY);
        assertFalse(otherStack.tap(OpResult.AUTH_SUCCESS_ACCESS_GRANTED));
        assertArrayEquals(new byte[]{0x6F, 0x00}, otherStack.statusWord());

        // The keyguard stays locked from here on, so the BLE case below also runs locked; its
        // expected 6F00 rather than 6600 means the BLE refusal is the one answered.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        NfcReader locked = reader(NfcReader.AID_0100, SESSION_KEY);
        assertFalse(locked.tap(OpResult.AUTH_SUCCESS_ACCESS_GRANTED));
        assertArrayEquals(new byte[]{0x66, 0x00}, locked.statusWord());

        TechnologyRegistry.setEnabled(TechnologyRegistry.Technology.BLE, true);
        NfcReader duringBle = reader(NfcReader.AID_0100, SESSION_KEY);
        assertFalse(duringBle.tap(OpResult.AUTH_SUCCESS_ACCESS_GRANTED));
        assertArrayEquals(new byte[]{0x6F, 0x00}, duringBle.statusWord());
        assertTrue(events.isEmpty());
    }

    @Test
    public void anOpenWithAnUnknownIdLeavesTheSessionOpenToTheNextOne() throws JustinException {
        MinimalApp appSide = new MinimalApp() {
            @Override
            public MobileKey retrieve(@NonNull String id) {
                // Only ids starting with the installation id hex get a key; any other id gets
                // null.
                return id.startsWith("1122334455667788") ? super.retrieve(id) : null;
            }
        };
        JustinHce.init(app, appSide, appSide, false);
        JustinHceService phone = Robolectric.buildService(JustinHceService.class).create().get();
        phone.processCommandApdu(HexUtils.hexToBytes("00A4040007F0A1B2C3D40100"), null);
        // OPEN with an unknown 8-byte id and Le 0x20: the phone answers 00 02 with 9000 instead of
        // 00 00, which NfcReader would treat as a refusal.
        assertArrayEquals(HexUtils.hexToBytes("00029000"), phone.processCommandApdu(HexUtils.hexToBytes("000100000A" + "0000" + "0102030405060708" + "20"), null));
        // A 3-byte OPEN (Lc 03, data 00 01 02) gets 00 01, another refusal, yet the session still
        // takes requests.
        assertArrayEquals(HexUtils.hexToBytes("00019000"), phone.processCommandApdu(HexUtils.hexToBytes("0001000003" + "000102" + "20"), null));
        // The known id then opens with 00 00, so neither failed OPEN closed the session.
        assertArrayEquals(HexUtils.hexToBytes("00009000"), phone.processCommandApdu(HexUtils.hexToBytes("000100000A" + "0000" + "1122334455667788" + "20"), null));
    }

    @Test
    public void aSessionOpeningThatFailsAfterStep1LetsTheNextStep1Through() throws JustinException {
        MinimalApp appSide = new MinimalApp();
        JustinHce.init(app, appSide, appSide, false);
        // Drives the stack 0100 coordinator with bare SSP packets, with no APDU framing and no
        // service.
        HceStackCoordinator stack = new HceStackCoordinator(HceStackDispatcher.StackVersion.STACK_0100);
        stack.processCommand(HexUtils.hexToBytes("00001122334455667788"));
        stack.processCommand(new byte[]{0x01, 0x01});
        try {
            // Flag 03 but only five body bytes, not a whole 16-byte block, so it cannot be a valid
            // encrypted step 2.
            stack.processCommand(new byte[]{0x03, 0x01, 0x02, 0x03, 0x04, 0x05});
            throw new AssertionError("a step 2 that cannot be decrypted passed");
        } catch (ProtocolException expected) {
        }
        // A fresh step 1 after the failure is answered again, starting with 03, the flag
        // NfcReader's unseal expects for authentication packets.
        assertEquals(0x03, stack.processCommand(new byte[]{0x01, 0x01})[0]);
    }

    @Test
    public void aSimpleRequestWithLc128IsAnswered() throws JustinException {
        MinimalApp appSide = new MinimalApp();
        JustinHce.init(app, appSide, appSide, false);
        // Lc 0x80 = 128: data 01 04 plus 126 zero bytes, then Le 0x20. As a signed Java byte 0x80
        // is -128, so this checks that the length is read as unsigned.
        byte[] statusRequest = HexUtils.hexToBytes("0001000080" + "0104" + "00".repeat(126) + "20");
        assertArrayEquals(HexUtils.hexToBytes("010401029000"), new Iso7816Handler(HceStackDispatcher.StackVersion.STACK_0100).transform(statusRequest));
    }

    @Test
    public void aNewRequestInsteadOfGetResponseIsRefusedByThe210Handler() throws JustinException {
        MinimalApp appSide = new MinimalApp();
        JustinHce.init(app, appSide, appSide, false);
        // The same refusal as the service-level test, shown on the handler alone.
        Iso7816Handler handler = new Iso7816Handler(HceStackDispatcher.StackVersion.STACK_0100);
        byte[] openWithLe1 = HexUtils.hexToBytes("000100000A00001122334455667788" + "01");
        assertArrayEquals(HexUtils.hexToBytes("006101"), handler.transform(openWithLe1));
        assertArrayEquals(new byte[]{0x6F, 0x00}, handler.transform(openWithLe1));
    }

    @Test
    public void initWithoutTheHceFeatureThrows503() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false);
        MinimalApp appSide = new MinimalApp();
        try {
            JustinHce.init(app, appSide, appSide, false);
            throw new AssertionError("init passed");
        } catch (JustinException e) {
            assertEquals(JustinErrorCodes.HCE_FEATURE_NOT_AVAILABLE_ERROR, e.getErrorCode());
        }
    }

    @Test
    public void preferredServiceHoldsWhileTheActivityIsInFront() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        JustinHceBase.setPreferredService(controller.get());
        // After a pause and a resume the preferred service is set again, and after the next pause
        // it is cleared, so the setting follows the activity's resumed state.
        controller.pause().resume();
        assertEquals(new ComponentName(app, JustinHceService.class), ShadowCardEmulation.getPreferredService());
        controller.pause();
        assertNull(ShadowCardEmulation.getPreferredService());
    }
}
