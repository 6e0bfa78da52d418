/*
 * Base for per-exchange state objects: a transient error plus a reset hook, empty here, that
 * subclasses override to clear their own data.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * Base Exchange context
 */
public abstract class ExchangeContext extends BaseState {

    public static final long serialVersionUID = 1L;

    /**
     * Transient error
     */
    public JustinException error;

    protected void reset() {
    }

}
