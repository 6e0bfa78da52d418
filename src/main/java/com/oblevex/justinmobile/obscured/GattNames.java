/*
 * Maps GATT UUID strings to readable labels, returning the caller's default when a UUID is not in
 * the table.
 */
package com.oblevex.justinmobile.obscured;

import java.util.HashMap;

/**
 * Used to translate GATT constant IDs into readable text
 */
class GattNames {

	private static HashMap<String, String> names = new HashMap<String, String>();

	static {
		// Services
		names.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");

		// Descriptors
		names.put("00002902-0000-1000-8000-00805f9b34fb", "Client Characteristic Configuration");

		// Vendor specific
		names.put("B6E60001-E2E3-BC82-4C72-929D0D29CA17", "Acme Lock Service");

		names.put("B6E60002-E2E3-BC82-4C72-929D0D29CA17", "Acme Read Only Characteristic");
		names.put("B6E60003-E2E3-BC82-4C72-929D0D29CA17", "Acme Write Only Characteristic");

	}

	/**
	 * The lookup is an exact, case-sensitive string match, so a lowercase form of an uppercase
	 * vendor entry misses and falls back to defaultName.
	 */
	public static String lookupName(String uuid, String defaultName) {
		String name = names.get(uuid);

		if (name == null) {
			name = defaultName;
		}
		return name;
	}

}
