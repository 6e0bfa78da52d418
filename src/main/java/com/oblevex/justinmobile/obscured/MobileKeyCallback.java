package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Implemented by AbstractKeyHandler, which leaves both methods to its subclasses.
 */
public interface MobileKeyCallback {

	/**
	 * @return the services used by this callback
	 */
	public abstract String[] getServices();

	/**
	 * Handle a received key
	 * 
	 * @param key the mobile key
	 */
	public abstract void onKeyReceived(MobileKey key);

}
