package com.oblevex.justinmobile.sdk.hce;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;

import com.oblevex.justinmobile.obscured.ByteTransformer;
import com.oblevex.justinmobile.obscured.ByteUtils;
import com.oblevex.justinmobile.obscured.HceStackDispatcher;
import com.oblevex.justinmobile.obscured.ConfigurationException;
import com.oblevex.justinmobile.obscured.Iso7816Layer;
import com.oblevex.justinmobile.obscured.Logger;
import com.oblevex.justinmobile.obscured.LoggerFactory;
import com.oblevex.justinmobile.obscured.TechnologyRegistry;
import com.oblevex.justinmobile.obscured.StackException;
import com.oblevex.justinmobile.obscured.UnknownStackException;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;

import java.util.Locale;

/**
 * The manifest-declared service that answers NFC reader APDUs. The first command picks the
 * protocol stack, and later commands go to that stack's manager.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class JustinHceService extends HostApduService {

    private final Logger logger = LoggerFactory.getLogger(JustinHceService.class);

    private HceStackDispatcher hceStackDispatcher;
    /**
     * Stays null until a stack is detected, so setFailure does nothing before then.
     */
    private ByteTransformer manager;

    private boolean stackSelected;
    private byte[] mGenericErrorResponse;

    /**
     * Constructs the JustinHceService with a custom ByteTransformer.
     * Useful for tests.
     *
     * @param translator Custom byte transformer.
     */
    @VisibleForTesting
    public JustinHceService(final ByteTransformer translator) {
        this.manager = translator;
    }

    /**
     * Constructs the JustinHceService with a custom {@link HceStackDispatcher}.
     * Useful for tests.
     *
     * @param dispatcher custom stack detector.
     */
    @VisibleForTesting
    public JustinHceService(final HceStackDispatcher dispatcher) {
        this.hceStackDispatcher = dispatcher;
    }

    public JustinHceService() {
        super();
        logger.info("Initializing HostApduService");

        stackSelected = false;
        mGenericErrorResponse = new byte[]{0x6F, 0x00};  // generic error status word
        hceStackDispatcher = new HceStackDispatcher();

        logger.info("Apdu Service initialized");
    }

    /**
     * The failure is recorded only if a manager exists, so errors on the very first command are
     * returned to the reader without being recorded.
     */
    private void setFailure(final int errorCode)
    {
        if(manager != null)
            manager.setDefaultErrorCode(errorCode);
    }

    @Override
    public byte[] processCommandApdu(final byte[] commandApdu, final Bundle extras) {
        // BLE and HCE sessions are mutually exclusive. While BLE is active, this refuses the
        // command and does not mark HCE as active.
        if(TechnologyRegistry.isEnabled(TechnologyRegistry.Technology.BLE)){
            logger.debug("HCE command received while Bluetooth Low Energy is running");
            setFailure(JustinErrorCodes.PROCESS_ALREADY_RUNNING_ERROR);
            return mGenericErrorResponse;
        }
        // Set before the lock check, so HCE reads as active even when a locked phone refuses the
        // command. onDeactivated clears it.
        TechnologyRegistry.setEnabled(TechnologyRegistry.Technology.HCE, true);

        byte[] response;

        // When the keyguard is locked, this returns the layer's status without calling setFailure.
        // A missing KeyguardManager lets the command through.
        if (JustinHceBase.isUnlockRequired()) {
            final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) {
                //When the phone is locked
                return Iso7816Layer.unknownErrorStatus();
            }
        }

        try {
            logger.debug(String.format(Locale.US, "Got %d bytes from the Reader: %s", commandApdu.length,
                    ByteUtils.toHex(commandApdu)));

            if (!stackSelected) {
                //First command, so detect the stack.
                HceStackDispatcher.StackVersion versionDetected = hceStackDispatcher.detectStack(commandApdu);
                // The detected version supplies the reply to the selection command.
                response = versionDetected.getValue();

                if (versionDetected == HceStackDispatcher.StackVersion.STACK_UNKNOWN) {
                    //No recognized stack. Throw
                    throw new UnknownStackException("");
                }
                //Known stack: create its manager for the next commands.
                manager = new Iso7816Layer(versionDetected);
                // onDeactivated resets this flag, so the next tap selects its stack again.
                stackSelected = true;
            } else {
                //Sending the command to the manager of the selected stack.
                response = manager.transform(commandApdu);
            }

            logger.debug(String.format(Locale.US, "Sending %d bytes to the Reader: %s", response.length,
                    ByteUtils.toHex(response)));

            return response;
        } catch (StackException e) {
            logger.warn("Unrecoverable stack error: " + e.getLocalizedMessage());
            setFailure(JustinErrorCodes.INVALID_DATA_RECEIVED_ERROR);
            return mGenericErrorResponse;
        } catch (UnknownStackException e) {
            logger.warn("Unknown stack version identified");
            setFailure(JustinErrorCodes.INVALID_PROTOCOL_VERSION_ERROR);
            return mGenericErrorResponse;
        } catch (ConfigurationException e) {
            logger.warn("Invalid key: " + e.getLocalizedMessage());
            setFailure(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR);
            return mGenericErrorResponse;
        }
        catch (Exception e){
            logger.warn("Unknown HCE error");
            setFailure(JustinErrorCodes.INVALID_DATA_RECEIVED_ERROR);
            return mGenericErrorResponse;
        }
    }

    @Override
    public void onDeactivated(final int reason) {
        logger.info("Deactivated: " + reason);
        logger.info("Initiating full-stack cleanup");

        // Flushes and releases the manager; the next tap starts with a new SELECT.
        if(manager != null)
        {
            manager.flush();
            manager.release();
        }
        stackSelected = false;
        TechnologyRegistry.setEnabled(TechnologyRegistry.Technology.HCE, false);
    }

    /**
     * Service has been started
     * @param intent to get more information about the service
     * @param flags Additional data about this request.
     * @param startId A unique integer representing this specific request to start.
     * @return START_STICKY - in order to keep an instance of this service alive
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
}
