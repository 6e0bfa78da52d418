/*
 * Reports a JustinException together with whether audio should be played.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

interface ErrorCallback {
	public abstract void onError(JustinException exception, boolean playAudio);
}
