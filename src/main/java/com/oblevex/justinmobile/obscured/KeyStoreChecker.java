/*
 * Reports whether a key is hardware-backed, as a KeyStatus. From Android M it looks up the alias
 * in AndroidKeyStore and checks whether its private key is inside secure hardware. Below M it
 * ignores the alias and asks KeyChain whether RSA keys are bound to the device. Any exception
 * gives UNKNOWN.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.KeyChain;
import android.security.keystore.KeyInfo;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;

public class KeyStoreChecker {
	public static KeyStatus checkKeyStatus(String alias) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return isKeyInSecureHardware(alias) ? KeyStatus.FOUND : KeyStatus.MISSING;
			} else {
				return KeyChain.isBoundKeyAlgorithm("RSA") ? KeyStatus.FOUND : KeyStatus.MISSING;
			}
		} catch (Exception e) {
		}
		return KeyStatus.UNKNOWN;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static boolean isKeyInSecureHardware(String alias) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		// getEntry returns null for an unknown alias, so the next line throws and checkKeyStatus
		// reports UNKNOWN rather than MISSING.
		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
		PrivateKey privateKey = entry.getPrivateKey();

		KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
		KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);

		return keyInfo.isInsideSecureHardware();
	}

	public enum KeyStatus {
		UNKNOWN(0), FOUND(1), MISSING(2);

		private final int code;

		KeyStatus(int code) {
			this.code = code;
		}

		/**
		 * Returns null for a code that no constant carries.
		 */
		public static KeyStatus fromCode(int code) {
			for (KeyStatus status : KeyStatus.values()) {
				if (status.getCode() == code) {
					return status;
				}
			}
			return null;
		}

		public int getCode() {
			return this.code;
		}
	}
}
