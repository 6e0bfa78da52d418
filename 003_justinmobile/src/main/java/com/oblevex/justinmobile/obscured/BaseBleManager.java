package com.oblevex.justinmobile.obscured;

import android.content.Context;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * Base of JustinBle: the 2.1.0 API is inherited, and construction may throw.
 */
public abstract class BaseBleManager extends BleLockOpener {

    protected BaseBleManager(Context context) throws JustinException {
        super(context);
    }
}
