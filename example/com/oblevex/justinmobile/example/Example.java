/*
 * Drives the SDK end to end under Robolectric: run calls each helper once in a fixed order, and
 * every callback is printed through print so the console shows the whole flow. The BLE helpers
 * switch a StandInBleLock on, start an opening, then block in BleHost.runUntil until a flag or
 * counter set by the callbacks says the outcome arrived, and switch the lock off again. The order
 * matters: tapToOpen turns the shared BLE flag on for one tap and must turn it off again, since
 * BaseBleManager refuses every opening while it is set, and the last two BLE helpers rely on the
 * host BleHost.prepare set up earlier. Callback state is kept in one-element arrays or a shared
 * list, because anonymous callbacks cannot reassign local variables.
 */
package com.oblevex.justinmobile.example;

import com.ixdarex.android.apps.mobile_key.MobileKeyFactory;
import com.ixdarex.android.apps.mobile_key.MobileKeyInterface;
import com.ixdarex.android.apps.mobile_key.MobileKeyManager;
import com.ixdarex.android.apps.mobile_key.MobileWalletKey;
import com.ixdarex.android.apps.stubs.HotelKeyService;
import com.oblevex.justinmobile.sdk.ble.IMasterDeviceManagerResultAndDiscoverCallback;
import com.oblevex.justinmobile.sdk.ble.MasterDeviceManagerApi;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;

import com.oblevex.justinmobile.obscured.BleContext;
import com.oblevex.justinmobile.obscured.BleMachine;
import com.oblevex.justinmobile.obscured.ExchangeContextV2;
import com.oblevex.justinmobile.obscured.ExchangeStates;
import com.oblevex.justinmobile.obscured.FlowBuilder;
import com.oblevex.justinmobile.obscured.MachineFlow;
import com.oblevex.justinmobile.obscured.SerialExecutor;
import com.oblevex.justinmobile.obscured.StateMachine;
import com.oblevex.justinmobile.obscured.StateMachineBuilder;
import com.oblevex.justinmobile.obscured.TransitionHandler;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallback;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.common.OpeningMode;
import com.oblevex.justinmobile.obscured.ByteUtils;
import com.oblevex.justinmobile.obscured.Encoding;
import com.oblevex.justinmobile.obscured.TagClass;
import com.oblevex.justinmobile.obscured.Tlv;
import com.oblevex.justinmobile.obscured.TlvCodec;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.oblevex.justinmobile.obscured.HexUtils;
import com.oblevex.justinmobile.obscured.TechnologyRegistry;
import com.oblevex.justinmobile.sdk.hce.IJustinHceMobileKeyRetriever;
import com.oblevex.justinmobile.sdk.hce.IJustinHceResultCallbacks;
import com.oblevex.justinmobile.sdk.hce.IJustinHceResultWithMobileKeyUpdatedCallbacks;
import com.oblevex.justinmobile.sdk.hce.JustinHce;
import com.oblevex.justinmobile.sdk.hce.JustinHceAdvanced;
import com.oblevex.justinmobile.sdk.hce.JustinHceBase;
import com.oblevex.justinmobile.sdk.hce.JustinHceService;
import com.oblevex.justinmobile.sdk.model.Result;
import com.oblevex.justinmobile.stubs.NfcReader;
import com.oblevex.justinmobile.stubs.BleHost;
import com.oblevex.justinmobile.stubs.StandInBleLock;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCardEmulation;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: Robolectric is the Android host. It does the host's part and calls each
 * public entry point once on its own input, printing every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Every line carries the same prefix so the example's output stands apart from the rest of the
     * test output.
     */
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Prints some value checks first, then runs the scenarios; later scenarios depend on host
     * state left by earlier ones, so reordering the calls below can change their outcome.
     */
    @Test
    public void run() {
        // Maps two named status codes and a raw 0x01 through OpResult.getGroup, printing the group
        // each falls in.
        for (int status : new int[] {OpResult.AUTH_SUCCESS_ACCESS_GRANTED, OpResult.AUTH_SUCCESS_ACCESS_REJECTED, 0x01}) {
            print("OpResult.getGroup(" + status + ") = " + OpResult.getGroup(status));
        }
        // Each exception is built from its code alone, so the printed message is whatever
        // JustinException derives from that code.
        for (int code : new int[] {JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR, JustinErrorCodes.TIMEOUT_REACHED_ERROR,
                JustinErrorCodes.FINE_LOCATION_NOT_ENABLED_ERROR}) {
            JustinException e = new JustinException(code);
            print("JustinException(" + code + "): " + e.getErrorCode() + " " + e.getMessage());
        }
        LockOpeningParams office = new LockOpeningParams.Builder().setOpeningMode(OpeningMode.OFFICE_MODE).build();
        print("LockOpeningParams office mode = " + office.getOpeningMode());
        keyModel();
        stateMachines();
        tapToOpen();
        openLocksWithStartLockOpening();
        openLocksWithStartOpening();
        openWithMasterDeviceManagerApi();
        mobileKeyIntegration();
    }

    /** Keys built from the TLV formats the code reads: tags 0, 1, 2 and tag 3 = [mask] + inner TLV. */
    private void keyModel() {
        // Three mandatory records, read as tag, length, value: 00 02 0200, then 01 04 11223344,
        // then 02 10 followed by 16 bytes (0x10).
        String mandatory = "00020200" + "010411223344" + "021000112233445566778899AABBCCDDEEFF";
        try {
            // Each 03 record has length 04: one mask byte followed by a three-byte inner TLV, here
            // mask 02 around 05 01 AA and mask 00 around 06 01 BB.
            MobileKey key = new MobileKey(mandatory + "030402" + "0501AA" + "030400" + "0601BB");
            print("MobileKey valid = " + key.isValid() + ", hex = " + key.buildHexData());
            // merge gets a key with the same mandatory records and two other 03 records, masks 01
            // and 04, and the printed hex shows how both sets of records combined.
            key.merge(new MobileKey(mandatory + "030401" + "0601B2" + "030404" + "0801DD"));
            print("MobileKey merged = " + key.buildHexData());
            // The string is not hex, so this constructor throws; it sits last in the try because
            // anything after it would be skipped.
            new MobileKey("not hex");
        } catch (JustinException e) {
            print("MobileKey(\"not hex\"): " + e.getErrorCode() + " " + e.getMessage());
        }
        // Records 00 02 0100, then 01 03 AABBCC as the image, then 02 10 with 16 bytes of
        // authentication.
        SaltoAccessKey salto = new SaltoAccessKey("00020100" + "0103AABBCC" + "0210" + "00112233445566778899AABBCCDDEEFF");
        // equals is checked against a second instance parsed from the same hex, so it exercises
        // comparison by content, not identity.
        print("SaltoAccessKey valid = " + salto.isValid() + ", version = " + salto.getSupportedBLEVersion()
                + ", image = " + ByteUtils.toHex(salto.getImage()) + ", authentication bytes = " + salto.getAuthentication().length
                + ", equals a copy = " + salto.equals(new SaltoAccessKey("00020100" + "0103AABBCC" + "0210" + "00112233445566778899AABBCCDDEEFF")));
        // The same key without its 01 record, showing how isValid treats a missing image.
        print("SaltoAccessKey without image valid = " + new SaltoAccessKey("00020100" + "0210" + "00112233445566778899AABBCCDDEEFF").isValid());
        // Tag number 200 is above 30, so in BER it does not fit the first tag byte and takes the
        // multi-byte tag form; decoding the bytes back shows whether the number and value survive.
        byte[] blob = new TlvCodec().encode(Arrays.asList(new Tlv(TagClass.ContextSpecific, Encoding.Primitive, 200, new byte[] {1, 2})));
        Tlv back = new TlvCodec().decode(blob).get(0);
        print("TLV tag 200 -> " + ByteUtils.toHex(blob) + " -> tag " + back.getTagNumber() + " value " + ByteUtils.toHex(back.getValue()));
    }

    /** One machine of each API (2.1.0 and 3.1.0) on the same states and events, driven side by side. */
    private static void stateMachines() {
        // Declares one transition on connectedWithServices into CONNECTED_WITH_SERVICES and one on
        // disconnect back to IDLE; readProtocolInfo has none.
        StateMachine<ExchangeContextV2> machine = StateMachineBuilder.<ExchangeContextV2>start(ExchangeStates.State.IDLE)
                .withTransitions(StateMachineBuilder.on(ExchangeStates.Event.connectedWithServices).to(ExchangeStates.State.CONNECTED_WITH_SERVICES)
                        .then(StateMachineBuilder.on(ExchangeStates.Event.disconnect).to(ExchangeStates.State.IDLE)))
                .build(new TransitionHandler());
        // The entry hook prints only when the machine reaches CONNECTED_WITH_SERVICES.
        machine.onEntry(ExchangeStates.State.CONNECTED_WITH_SERVICES, c -> print("2.1.0 machine entered " + c.getState()));
        ExchangeContextV2 exchange = new ExchangeContextV2();
        // The machine is started on exchange before the loop below triggers events through that
        // context.
        machine.start(exchange);

        BleContext ble = new BleContext();
        // The flow declares the same two transitions on BleMachine states and runs its handlers
        // through a SerialExecutor.
        MachineFlow<BleContext> flow = FlowBuilder.from(BleMachine.State.IDLE)
                .transit(FlowBuilder.on(BleMachine.Event.connectedWithServices).to(BleMachine.State.CONNECTED_WITH_SERVICES)
                        .transit(FlowBuilder.on(BleMachine.Event.disconnect).to(BleMachine.State.IDLE)))
                .executor(new SerialExecutor());
        // Unlike the entry hook above, this handler is keyed on the disconnect event, not on a
        // state.
        flow.whenEvent(BleMachine.Event.disconnect, c -> print("3.1.0 flow event disconnect in " + c.getState()));
        flow.start(ble);

        // Both contexts get the same three events in order; readProtocolInfo has no declared
        // transition, so the printed moved flag and state show how each API treats an event it has
        // no transition for.
        for (BleMachine.Event event : new BleMachine.Event[] {BleMachine.Event.connectedWithServices,
                BleMachine.Event.readProtocolInfo, BleMachine.Event.disconnect}) {
            print(event + ": 2.1.0 machine moved " + exchange.trigger(event) + ", now " + exchange.getState());
            print(event + ": 3.1.0 flow moved " + ble.tryHandle(event) + ", now " + ble.getState());
        }
    }
    /** HCE tap to open: the stand-in reader taps JustinHceService after JustinHce and JustinHceAdvanced init. */
    private static void tapToOpen() {
        // Both NFC features are switched on in the shadow package manager before any init; HCE is
        // switched off again only at the end, to make initialize fail.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The same value goes into the key's 02 record and into each NfcReader, so reader and key
        // share one session key unless a tap passes another.
        String sessionKey = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
        // Called with an id on each tap; returns a fresh key and wraps a constructor
        // JustinException in IllegalStateException so the lambda throws nothing checked.
        IJustinHceMobileKeyRetriever keys = id -> {
            print("HCE retrieve " + id);
            try {
                // Records 00 02 0100, then 01 05 with five image bytes, then 02 10 followed by the
                // 32 hex digits of sessionKey.
                return new MobileKey("00020100" + "0105C0FFEE0042" + "0210" + sessionKey);
            } catch (JustinException e) {
                throw new IllegalStateException(e);
            }
        };
        IJustinHceResultCallbacks minimal = new IJustinHceResultCallbacks() {
            public void onSuccess(Result result, String id) { print("HCE onSuccess " + result + " " + id); }
            public void onFailure(JustinException e, String id) { print("HCE onFailure " + e.getErrorCode() + " " + id); }
        };
        // Adds onMobileKeyUpdated to the two result callbacks and prints the updated key as hex.
        IJustinHceResultWithMobileKeyUpdatedCallbacks advanced = new IJustinHceResultWithMobileKeyUpdatedCallbacks() {
            public void onSuccess(Result result, String id) { print("HCE advanced onSuccess " + result + " " + id); }
            public void onFailure(JustinException e, String id) { print("HCE advanced onFailure " + e.getErrorCode() + " " + id); }
            public void onMobileKeyUpdated(MobileKey key, String id) { print("HCE onMobileKeyUpdated " + key.buildHexData() + " " + id); }
        };
        // One try covers every step: the first JustinException skips all later taps and is printed
        // by the catch as if initialize had thrown it.
        try {
            JustinHce.init(app, keys, minimal, true);
            tap("JustinHce, status 02", NfcReader.AID_0100, sessionKey, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
            JustinHceAdvanced.init(app, keys, advanced, false);
            tap("JustinHceAdvanced, status 06", NfcReader.AID_0100, sessionKey, OpResult.AUTH_SUCCESS_DOOR_IN_OFFICE);
            // The reader's session key differs from sessionKey, so reader and key do not share a
            // key for this tap.
            tap("a reader under another key", NfcReader.AID_0100, "00000000000000000000000000000000", OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
            tap("a SELECT of stack 0200", HexUtils.hexToBytes("F0A1B2C3D40200"), sessionKey, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
            // The BLE flag is shared with BaseBleManager; it is cleared right after this tap,
            // otherwise every later BLE opening would be refused with
            // PROCESS_ALREADY_RUNNING_ERROR.
            TechnologyRegistry.setEnabled(TechnologyRegistry.Technology.BLE, true);
            tap("while BLE runs", NfcReader.AID_0100, sessionKey, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
            TechnologyRegistry.setEnabled(TechnologyRegistry.Technology.BLE, false);
            JustinHceBase.setUnlockRequired(true);
            // The shadow keyguard is locked, so this tap runs with unlock required while the
            // device counts as locked.
            shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
            tap("unlock required, keyguard locked", NfcReader.AID_0100, sessionKey, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
            // setup takes the activity to resumed; the pause and resume after setPreferredService
            // give it lifecycle events to react to before the preferred service is read back from
            // ShadowCardEmulation.
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            JustinHceBase.setPreferredService(activity.get());
            activity.pause().resume();
            print("HCE preferred service while the activity is in front: " + ShadowCardEmulation.getPreferredService());
            // HCE is switched off last so the initialize call below throws and the catch prints
            // its error.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false);
            JustinHce.initialize(app, keys, minimal, false);
        } catch (JustinException e) {
            print("JustinHce.initialize without the HCE feature: " + e.getErrorCode() + " " + e.getMessage());
        }
    }

    /**
     * Each tap builds a new JustinHceService through Robolectric and an NfcReader on the given
     * AID, a fixed eight-byte value and the session key; tap(status) runs one session, after which
     * the reader holds the last status word and any image it read.
     */
    private static void tap(String what, byte[] aid, String sessionKey, int status) {
        NfcReader reader = new NfcReader(Robolectric.buildService(JustinHceService.class).create().get(), aid,
                HexUtils.hexToBytes("0102030405060708"), HexUtils.hexToBytes(sessionKey));
        boolean done = reader.tap(status);
        // The image part is added only when the reader holds one.
        print("HCE tap (" + what + "): session completed = " + done + ", last status word = " + ByteUtils.toHex(reader.statusWord())
                + (reader.image() != null ? ", read image = " + ByteUtils.toHex(reader.image()) : ""));
    }

    /**
     * 2.1.0 API: JustinBle.startLockOpening opens a stand-in lock speaking 0200, then one speaking
     * 0100, with the key each lock holds; the 3.1.0 API and the older one open 0100 locks after it.
     */
    private void openLocksWithStartLockOpening() {
        Application app = RuntimeEnvironment.getApplication();
        // Prepares the Bluetooth host for the app; openWithMasterDeviceManagerApi and
        // mobileKeyIntegration do not prepare it themselves and rely on this.
        BleHost.prepare(app);
        String image = "5a17e0b1c2d3e4f5a6b7";
        String auth = "8899aabbccddeeff0011223344556677";
        // Version 2 runs before version 1; the version also sets the lock's name and address
        // suffix, e.g. version 2 gives lock 0200 at 00:11:22:33:44:02.
        for (int version = 2; version >= 1; version--) {
            final String lockName = "lock 0" + version + "00";
            // The lock holds the same image and authentication as the key below and answers with
            // AUTH_SUCCESS_ACCESS_GRANTED.
            StandInBleLock lock = new StandInBleLock(app, "00:11:22:33:44:0" + version, version,
                    StandInBleLock.hex(image), StandInBleLock.hex(auth), OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
            lock.switchOn();
            // One-element array so the anonymous callback can set the flag that runUntil polls.
            final boolean[] done = {false};
            try {
                // Key records: 00 01 02, then 01 0a with the 10-byte image, then 02 10 with the
                // 16-byte authentication, matching what the lock holds.
                JustinBle.getInstance(app).startLockOpening(new MobileKey("000102" + "010a" + image + "0210" + auth),
                        new IJustinBleResultAndDiscoverCallback() {
                            @Override
                            public void onPeripheralFound() {
                                print("JustinBle.startLockOpening " + lockName + ": onPeripheralFound");
                            }

                            @Override
                            public void onSuccess(int status) {
                                print("JustinBle.startLockOpening " + lockName + ": onSuccess(" + status + ") " + OpResult.getGroup(status));
                                done[0] = true;
                            }

                            @Override
                            public void onFailure(JustinException e) {
                                print("JustinBle.startLockOpening " + lockName + ": onFailure(" + e.getErrorCode() + ") " + e.getMessage());
                                done[0] = true;
                            }
                        });
            } catch (JustinException e) {
                print("JustinBle.startLockOpening " + lockName + ": " + e.getErrorCode() + " " + e.getMessage());
                // A synchronous throw means no callback will come, so the flag is set here to end
                // the wait at once.
                done[0] = true;
            }
            // Waits until a callback or the catch sets done, with its own bound so a lost callback
            // does not hang the run.
            BleHost.runUntil(() -> done[0], 15000);
            // The lock goes off before the next iteration, so only one lock is in range for each
            // opening.
            lock.switchOff();
        }
    }

    /**
     * 3.1.0 API: JustinBle.getInstance(ctx).startOpening opens a stand-in lock speaking 0200, then
     * one speaking 0100 (a second start while each runs is refused), tries a key each lock does not
     * hold, then opens with no lock in range and without the scan permission.
     */
    private void openLocksWithStartOpening() {
        Application app = RuntimeEnvironment.getApplication();
        BleHost.prepare(app);
        String image = "c0ffee00d15ea5e5";
        String auth = "31415926535897932384626433832795";
        // Count of openings started and not yet answered: startOpening raises it before each call,
        // onSuccess and onFailure lower it, and each wait runs until it is back to 0.
        int[] pending = {0};
        try {
            JustinBle ble = JustinBle.getInstance(app);
            // Records 00 01 02, then 01 08 with the 8-byte image, then 02 10 with the 16-byte
            // authentication.
            MobileKey key = new MobileKey("000102" + "0108" + image + "0210" + auth);
            // Same image, different authentication, so this key does not match what the lock
            // holds.
            MobileKey otherKey = new MobileKey("000102" + "0108" + image + "0210" + "27182818284590452353602874713526");
            for (int version = 2; version >= 1; version--) {
                StandInBleLock lock = new StandInBleLock(app, "00:11:22:33:55:0" + version, version,
                        StandInBleLock.hex(image), StandInBleLock.hex(auth), OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
                lock.switchOn();
                // Two starts back to back: the second is refused while the first holds the BLE
                // flag, so pending reaches 2 and the wait ends only after both answers, 2 to 1 on
                // the refusal and 1 to 0 on the opening's outcome.
                startOpening(ble, key, "lock 0" + version + "00", pending);
                startOpening(ble, key, "lock 0" + version + "00 second start", pending);
                BleHost.runUntil(() -> pending[0] == 0, 15000);
                // Started only after the previous wait, so the BLE flag is free and this opening
                // is not refused for running alongside another.
                startOpening(ble, otherKey, "lock 0" + version + "00 other key", pending);
                BleHost.runUntil(() -> pending[0] == 0, 15000);
                lock.switchOff();
            }
            // Every lock is off at this point, so no lock is in range for this opening.
            startOpening(ble, key, "no lock in range", pending);
            BleHost.runUntil(() -> pending[0] == 0, 15000);
            // The scan permission is denied for one opening and granted back afterwards so the
            // later helpers scan with it.
            shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
            startOpening(ble, key, "no scan permission", pending);
            BleHost.runUntil(() -> pending[0] == 0, 15000);
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        } catch (JustinException e) {
            print("JustinBle.startOpening: " + e.getErrorCode() + " " + e.getMessage());
        }
    }

    /**
     * pending is raised before the call, so an answer arriving at any point after it never takes
     * the count below what the wait expects.
     */
    private static void startOpening(JustinBle ble, MobileKey key, final String what, final int[] pending) {
        pending[0]++;
        ble.startOpening(key, new IJustinBleResultAndDiscoverCallbacks() {
            @Override
            public void onPeripheralFound() {
                print("JustinBle.startOpening " + what + ": onPeripheralFound");
            }

            @Override
            public void onSuccess(Result result) {
                print("JustinBle.startOpening " + what + ": onSuccess(" + result + ")");
                pending[0]--;
            }

            @Override
            public void onFailure(JustinException e) {
                print("JustinBle.startOpening " + what + ": onFailure(" + e.getErrorCode() + ") " + e.getMessage());
                pending[0]--;
            }
        });
    }

    /**
     * Older API: MasterDeviceManagerApi opens a stand-in 0100 lock with a SaltoAccessKey, then refuses
     * a key without its authentication. It and mobileKeyIntegration run on the host BleHost prepared.
     */
    private static void openWithMasterDeviceManagerApi() {
        Application app = RuntimeEnvironment.getApplication();
        String image = "C0FFEE0102030405";
        String auth = "F0E1D2C3B4A5968778695A4B3C2D1E0F";
        // A version-1 lock whose address the version-1 lock of openLocksWithStartOpening also
        // used, switched off before this one is switched on.
        StandInBleLock lock = new StandInBleLock(app, "00:11:22:33:55:01", 1, StandInBleLock.hex(image), StandInBleLock.hex(auth), OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
        lock.switchOn();
        // The first key has 00 02 0100, 01 08 with the 8-byte image and 02 10 with the
        // authentication; the second stops after the image, so it lacks the authentication record.
        for (String hex : new String[] {"00020100" + "0108" + image + "0210" + auth, "00020100" + "0108" + image}) {
            final boolean[] done = {false};
            try {
                // A new MasterDeviceManagerApi is built per key; a SaltoException from the
                // constructor or from startLockOpening ends that key's wait through the catch.
                new MasterDeviceManagerApi(app).startLockOpening(new SaltoAccessKey(hex), new IMasterDeviceManagerResultAndDiscoverCallback() {
                    public void onPeripheralFound() { print("MasterDeviceManagerApi " + hex + ": onPeripheralFound"); }
                    public void onSuccess(int status) { print("MasterDeviceManagerApi " + hex + ": onSuccess(" + status + ")"); done[0] = true; }
                    public void onFailure(SaltoException e) { print("MasterDeviceManagerApi " + hex + ": onFailure(" + e.getErrorCode() + ") " + e.getMessage()); done[0] = true; }
                });
            } catch (SaltoException e) {
                print("new MasterDeviceManagerApi: " + e.getErrorCode() + " " + e.getMessage());
                done[0] = true;
            }
            BleHost.runUntil(() -> done[0], 15000);
        }
        lock.switchOff();
    }

    /**
     * The hotel integration, rc01 MobileKey and rc07 MobileKeyManager: a guest of the stand-in key
     * web service registers and opens the stand-in lock of the room; the lock next door refuses.
     */
    private static void mobileKeyIntegration() {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the HotelKeyService after both loops; its calls and its close
        // may throw the IOException caught below.
        try (HotelKeyService hotel = new HotelKeyService()) {
            // Two bookings, one per room; each lock below holds only its own booking's image and
            // authentication, so the guest's key fits door and not nextDoor.
            HotelKeyService.Reservation guest = hotel.book("8520", "Lindqvist", "312");
            HotelKeyService.Reservation neighbour = hotel.book("8521", "Moreau", "313");
            StandInBleLock door = new StandInBleLock(app, "00:11:22:33:03:12", 1, guest.image, guest.authentication, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
            StandInBleLock nextDoor = new StandInBleLock(app, "00:11:22:33:03:13", 1, neighbour.image, neighbour.authentication, OpResult.AUTH_SUCCESS_ACCESS_GRANTED);
            // The same script runs once with each MobileKeyFactory implementation; each run starts
            // with a fresh heard list.
            for (String version : new String[] {"MobileKey", "MobileKeyManager"}) {
                // A CopyOnWriteArrayList, so the wait conditions can read its size while callbacks
                // append from another thread.
                List<String> heard = new CopyOnWriteArrayList<>();
                // The full name is needed because the SDK's MobileKey model is imported under the
                // same simple name.
                MobileKeyFactory mobileKey = version.equals("MobileKey")
                        ? new com.ixdarex.android.apps.mobile_key.MobileKey(listener(version, heard))
                        : new MobileKeyManager(listener(version, heard));
                mobileKey.initialize(hotel.settings());
                // Registers first with PIN 0000, then with the booking's PIN; the thresholds 3, 4,
                // 9 and 12 below are running totals of heard, so a call that fires one callback
                // more or fewer shifts every later wait.
                mobileKey.register("phone-1", "0000", guest.lastName, guest.room);
                BleHost.runUntil(() -> heard.size() >= 3, 15000);
                mobileKey.register("phone-1", guest.pin, guest.lastName, guest.room);
                BleHost.runUntil(() -> heard.size() >= 4, 15000);
                print(version + " isReady = " + mobileKey.isReady());
                mobileKey.requestKeys(null);
                mobileKey.refreshKeys();
                // Only the door is on during this accessLock, and only nextDoor during the next
                // one.
                door.switchOn();
                mobileKey.accessLock();
                BleHost.runUntil(() -> heard.size() >= 9, 15000);
                door.switchOff();
                nextDoor.switchOn();
                mobileKey.accessLock();
                BleHost.runUntil(() -> heard.size() >= 12, 15000);
                nextDoor.switchOff();
                // The new listener appends to the same heard list, so callbacks after setContext
                // still count toward it.
                mobileKey.setContext(listener(version + " (setContext)", heard));
                mobileKey.cancelLockAccess();
                mobileKey.unRegister();
                print(version + " isReady after unRegister = " + mobileKey.isReady());
                mobileKey.revokeKeys();
            }
        } catch (IOException e) {
            print("HotelKeyService: " + e);
        }
    }

    /** A MobileKeyInterface that prints every callback with its arguments (wallet keys by name). */
    private static MobileKeyInterface listener(String name, List<String> heard) {
        // One handler answers every interface method: methods whose name ends in Context get the
        // application and are neither printed nor counted; every other call is printed with its
        // arguments, added to heard and answered with null.
        return (MobileKeyInterface) Proxy.newProxyInstance(Example.class.getClassLoader(), new Class<?>[] {MobileKeyInterface.class}, (proxy, method, args) -> {
            if (method.getName().endsWith("Context")) {
                return RuntimeEnvironment.getApplication();
            }
            List<Object> shown = new ArrayList<>();
            // The proxy passes null args for a method without parameters, so an empty array stands
            // in for it.
            for (Object arg : args == null ? new Object[0] : args) {
                // A List argument is shown as the names of its elements, each cast to
                // MobileWalletKey; a list of any other element type throws ClassCastException
                // here.
                shown.add(arg instanceof List ? ((List<?>) arg).stream().map(k -> ((MobileWalletKey) k).name).toList() : arg);
            }
            print(name + " " + method.getName() + shown);
            heard.add(method.getName());
            return null;
        });
    }
}
