package com.oblevex.justinmobile.sdk.hce;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;

import com.oblevex.justinmobile.obscured.ByteUtils;
import com.oblevex.justinmobile.obscured.ConfigurationException;
import com.oblevex.justinmobile.obscured.Iso7816Handler;
import com.oblevex.justinmobile.obscured.Iso7816Layer;
import com.oblevex.justinmobile.obscured.Logger;
import com.oblevex.justinmobile.obscured.LoggerFactory;
import com.oblevex.justinmobile.obscured.ProtocolException;
import com.oblevex.justinmobile.obscured.StackException;
import com.oblevex.justinmobile.obscured.StackVersionDetector;
import com.oblevex.justinmobile.obscured.TechnologyRegistry;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;

/**
 * Android HCE service answering reader APDUs. The first APDU picks the stack version, and later
 * APDUs go to the Iso7816Layer built for that version.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class JustinHceService extends HostApduService {

    private Logger logger = LoggerFactory.getLogger(JustinHceService.class);

    private boolean stackSelected;
    private Iso7816Layer manager;
    private StackVersionDetector hceStackDispatcher;
    private byte[] mGenericErrorResponse;

    /**
     * Test hook that injects the layer directly; the setup in the default constructor does not
     * run.
     */
    @VisibleForTesting
    public JustinHceService(Iso7816Layer managerMock) {
        manager = managerMock;
    }

    @VisibleForTesting
    public JustinHceService(StackVersionDetector stackDispatcher) {
        hceStackDispatcher = stackDispatcher;
    }

    public JustinHceService() {
        logger.info("Initializing HostApduService");
        this.stackSelected = false;
        // Two-byte status word returned on every error path below.
        this.mGenericErrorResponse = new byte[]{(byte) 0x6F, (byte) 0};
        hceStackDispatcher = new StackVersionDetector();
        logger.info("Apdu Service initialized");
    }

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle bundle) {
        // HCE and BLE are exclusive: a command arriving while BLE runs is refused before HCE is
        // marked active.
        if ( TechnologyRegistry.isActive(TechnologyRegistry.Technology.BLE) ) {
            logger.debug("HCE command received while BLE is running");
            setFailure(JustinErrorCodes.PROCESS_ALREADY_RUNNING_ERROR);
            return mGenericErrorResponse;
        }

        // Set on every APDU; only onDeactivated clears it.
        TechnologyRegistry.setActive(TechnologyRegistry.Technology.HCE, true);

        // With unlock required and the keyguard showing, the reader gets a failure status and no
        // stack state changes.
        if ( JustinHceBase.isUnlockRequired() ) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if ( keyguardManager.isKeyguardLocked() ) {
                return Iso7816Handler.failureStatus();
            }
        }

        try {
            logger.debug("Got " + apdu.length + " bytes from the Reader: " + ByteUtils.toHexString(apdu));

            byte[] response;

            // onDeactivated cleans the manager but does not reset this flag.
            if (stackSelected) {
                response = manager.processApdu(apdu);
            } else {
                // The first APDU selects the stack version that handles the rest of the session
                StackVersionDetector.StackVersion stackVersion = hceStackDispatcher.detectVersion(apdu);
                // Taken before the check, but an unknown version throws, so this status word is
                // then never sent.
                response = stackVersion.getStatusWord();
                if ( stackVersion == StackVersionDetector.StackVersion.STACK_UNKNOWN ) {
                    throw new StackException("");
                }
                // The manager exists only after a known version. Failures before this point leave
                // it null, so setFailure records nothing.
                manager = new Iso7816Handler(stackVersion);
                stackSelected = true;
            }

            logger.debug("Sending " + response.length + " bytes to the Reader: " + ByteUtils.toHexString(response));
            return response;
        } catch (ProtocolException e) {
            logger.error("Unrecoverable stack error: " + e.getLocalizedMessage());
            setFailure(JustinErrorCodes.INVALID_DATA_RECEIVED_ERROR);
            return mGenericErrorResponse;
        } catch (StackException e) {
            logger.error("Unknown stack version identified");
            setFailure(JustinErrorCodes.INVALID_PROTOCOL_VERSION_ERROR);
            return mGenericErrorResponse;
        } catch (ConfigurationException e) {
            logger.error("Invalid key: " + e.getLocalizedMessage());
            setFailure(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR);
            return mGenericErrorResponse;
        } catch (Exception e) {
            logger.error("Unknown HCE error");
            setFailure(JustinErrorCodes.INVALID_DATA_RECEIVED_ERROR);
            return mGenericErrorResponse;
        }
    }

    @Override
    public void onDeactivated(int reason) {
        logger.info("Deactivated: " +reason);
        logger.info("Initiating full-stack cleanup");
        // Null if no APDU ever selected a stack version.
        if(manager != null){
            manager.cleanUp();
            manager.completeProcess();
        }
        TechnologyRegistry.setActive(TechnologyRegistry.Technology.HCE, false);
    }

    /**
     * Has no effect before a stack is selected, because the error code is kept by the manager.
     */
    private void setFailure(int errorCode) {
        if (manager != null) {
            manager.setDefaultErrorCode(errorCode);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
