package com.oblevex.justinmobile.obscured;

import java.io.IOException;

/**
 * The link to the physical card that a reader task talks through.
 */
public interface Reader {

    boolean isConnected();

    void connect() throws IOException;
}
