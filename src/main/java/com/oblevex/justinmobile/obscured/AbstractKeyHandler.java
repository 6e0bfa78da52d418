/*
 * Holds what a mobile key handler needs: an Android context, the BLE service, a shared
 * ConnectionState and an optional broadcast receiver. Subclasses supply the MobileKeyCallback
 * methods, and disconnect clears both flags on the shared state before removing the receiver.
 */
package com.oblevex.justinmobile.obscured;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.model.MobileKey;

public abstract class AbstractKeyHandler implements MobileKeyCallback {

	protected Context context;
	protected JustinBleService bleService;
	protected ConnectionState connectionState;
	protected MobileKey mobileKey;

	/**
	 * Whether the handler is active; it starts out active
	 */
	protected boolean active = true;

	/**
	 * Handler states
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_SCANNING = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	public static final int STATE_AUTHENTICATING = 5;
	public static final int STATE_OPEN = 6;
	public static final int STATE_CLOSED = 7;

	public static final int STATE_READY = 10;
	public static final int STATE_SUSPENDED = 11;

	public static final int STATE_UNLOCKING = 14;

	public static final int STATE_LOCKED = 18;
	public static final int STATE_WAITING = 22;
	public static final int STATE_FAILED = 26;

	public static final int STATE_TIMEOUT = 30;

	protected BroadcastReceiver receiver;

	/**
	 * Only stores the references; receiver stays null until a subclass assigns one.
	 */
	public AbstractKeyHandler(Context context, JustinBleService bleService, ConnectionState connectionState) {
		this.context = context;
		this.bleService = bleService;
		this.connectionState = connectionState;
	}

	public boolean isActive() {
		return active;
	}

	public void disconnect() {
		connectionState.setRunning(false);
		connectionState.setConnected(false);

		unregisterReceiver();
	}

	/**
	 * Android throws when the receiver was never registered or was already removed. The exception
	 * is swallowed, so the result only reports whether removal worked, and disconnect can be
	 * called more than once.
	 */
	protected boolean unregisterReceiver() {
		try {
			context.unregisterReceiver(receiver);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
