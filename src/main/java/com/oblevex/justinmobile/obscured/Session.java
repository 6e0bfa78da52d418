package com.oblevex.justinmobile.obscured;

/**
 * The session of BaseReaderTask; closing it cancels it.
 */
public class Session extends ConnectionHelper {

    public void close() {
        cancel();
    }
}
