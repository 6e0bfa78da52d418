package com.oblevex.justinmobile.obscured;

/**
 * The 3.1.0 name of {@link KeyExchangeCallback}: the sessions report through onResponse (a
 * {@link StackResponse} or the legacy exchange's ControlResponse) and onError(error, recoverable).
 */
public abstract class SessionCallback extends KeyExchangeCallback {
}
