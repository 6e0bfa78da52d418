/*
 * Sits between the APDU layer and the protocol stack: it builds the stack for the requested
 * version, forwards each command to it, and acts as both its key selector and its completion
 * callback. selectKey records the requested key name and the key fetched from the retriever. When
 * onComplete arrives, notifyResult reads that key's audit tag, applies any updates it carries to
 * the key, and reports success or failure to the user's result callback. After resetStack drops
 * the stack, processCommand throws.
 */
package com.oblevex.justinmobile.obscured;

import android.util.Pair;

import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.hce.JustinHce;
import com.oblevex.justinmobile.sdk.hce.JustinHceBase;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

/**
 * The HceStackCoordinator keeps track of the current JustIN mobile
 * key and boots the stack matching the announced protocol version,
 * that is, the stack that will understand the received data.
 */
public class HceStackCoordinator implements KeySelector, HceCallback {
    private Logger logger = LoggerFactory.getLogger(HceStackCoordinator.class);

    private MobileKey currentKey;
    public MobileKeyRetriever keyRetriever;
    private JustinStack0100 stack;
    private String selectedKeyName;
    /**
     * Used by notifyResult when the key yields no status; setDefaultErrorCode replaces it.
     */
    private int defaultErrorCode = JustinErrorCodes.CONNECTION_GENERAL_ERROR;

    public HceStackCoordinator(HceStackDispatcher.StackVersion stackVersion) {
        logger.info("Initializing HceStackCoordinator layer");

        switch (stackVersion) {
            case STACK_0100:
                // Passes itself twice, as the KeySelector for key lookups and as the HceCallback
                // for completion.
                stack = new JustinStack0100(this, this);
                keyRetriever = JustinHce.getKeyRetriever();

                // Checked here, so a missing retriever fails construction instead of a later
                // selectKey call, and the exception leaves the constructor.
                if(keyRetriever == null)
                    throw new ProtocolException("Cannot retrieve Key: No KeyRetriever defined");

                logger.info("HceStackCoordinator booting JustIN Mobile Protocol v1");
                break;
            // Leaves stack null, so every processCommand call throws ProtocolException.
            case STACK_UNKNOWN:
                logger.error("HceStackCoordinator error: Unknown stack version");
                break;
        }

        logger.info("HceStackCoordinator layer initialized");
    }

    public byte[] processCommand(byte[] data){
        if(stack == null) {
            throw new ProtocolException("HceStackCoordinator error: NO stack initialized");
        } else {
            return stack.process(data);
        }
    }

    public void resetStack(){
        stack = null;
    }

    @Override
    public void onComplete() {
        notifyResult();
    }

    @Override
    public MobileKey getKey() {
        // Always throws; keys are reached only through selectKey.
        throw new UnsupportedOperationException("This version only supports rw keys");
    }

    @Override
    public Pair<MobileKey, Boolean> selectKey(String keyName) {
        // Stored before the lookup, so the name stays set even when the retriever returns null and
        // this method throws.
        selectedKeyName = keyName;
        currentKey = keyRetriever.retrieve(keyName);
        // The writable flag is read from JustinHceBase, not from the key.
        Boolean writable = JustinHceBase.isMobileKeyInRWMode();
        
        if(currentKey == null)
            throw new ProtocolException("Cannot retrieve Key: KeyRetriever returned null");

        return new Pair<>(currentKey, writable);
    }

    private void notifyResult(){
        // Each guard logs and returns without calling the user callback, so a missing key, audit
        // tag, callback or key name produces no result at all.
        if (currentKey == null) {
            logger.info("HceStackCoordinator error: Process completed prior to obtaining a key");
            return;
        }

        if (!currentKey.containsKeyTag(new TagId(TagId.RESULT_AUDIT))) {
            logger.error("HceStackCoordinator error: Key doesn't contain no result nor audit data!");
            return;
        }

        ResultCallbacks callback = JustinHce.getResultCallback();
        if(callback == null){
            logger.error("HceStackCoordinator error: No user callback defined!");
            return;
         }

         if(selectedKeyName == null) {
             logger.error("HceStackCoordinator error: Opening failed prior to selecting a key!");
             return;
         }

        KeyTag auditTag = currentKey.getKeyTag(new TagId(TagId.RESULT_AUDIT));

        boolean dataPresent = false;
        // Stays 0x00 unless audit data is present; it is read only when dataPresent is true.
        Byte statusByte = 0x00;

        if (auditTag.getData() != null && auditTag.getData().length > 0) {
            byte[] audit = auditTag.getData();
            ControlResponse controlResponse = new ControlResponse(audit);

            statusByte = controlResponse.getStatus();

            // A null status means the audit bytes carried no result, which falls through to the
            // default error below.
            if (controlResponse.getStatus() != null) {
                dataPresent = true;
                if (controlResponse.combineTagValues() != null) {
                    KeyUpdater.update(currentKey, controlResponse.combineTagValues());
                }
            }
        }

         // Runs whether or not a status was found, so key-update listeners are told after every
         // run that passes the guards.
         if (callback instanceof ResultWithKeyUpdateCallbacks)
             ((ResultWithKeyUpdateCallbacks)callback).onMobileKeyUpdated(currentKey, selectedKeyName);

        if (dataPresent) {
            // Example: status 1 gives AUTHENTICATION_FAILED_ERROR, status 5 gives
            // INCORRECT_MOBILE_KEY_DATA_ERROR, and status 2 goes to onSuccess with
            // Result.fromStatus(2).
            switch (statusByte){
                case 1:
                    callback.onFailure(new JustinException(JustinErrorCodes.AUTHENTICATION_FAILED_ERROR), selectedKeyName);
                    break;
                case 5:
                    callback.onFailure(new JustinException(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR), selectedKeyName);
                    break;
                default:
                    callback.onSuccess(Result.fromStatus(statusByte), selectedKeyName);
                    break;
            }
        }else{
            callback.onFailure(new JustinException(defaultErrorCode), selectedKeyName);
        }
    }

    @Override
    public void setDefaultErrorCode(int errorCode) {
        defaultErrorCode = errorCode;
    }
}
