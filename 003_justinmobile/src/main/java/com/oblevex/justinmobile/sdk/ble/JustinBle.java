package com.oblevex.justinmobile.sdk.ble;

import android.content.Context;

import com.oblevex.justinmobile.obscured.BleLockOpener;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * Public entry point; all behaviour is inherited, and construction may throw.
 */
public final class JustinBle extends BleLockOpener {

    public JustinBle(Context context) throws JustinException {
        super(context);
    }
}
