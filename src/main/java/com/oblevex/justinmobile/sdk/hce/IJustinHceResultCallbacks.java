/*
 * Adds no methods; its type alone marks callbacks for minimal HCE mode without key updates.
 */
package com.oblevex.justinmobile.sdk.hce;

public interface IJustinHceResultCallbacks extends IJustinHceResultBaseCallbacks {
}
