package com.oblevex.justinmobile.obscured;

/**
 * The BLE session's states and events: {@code BleMachine.State} and {@code BleMachine.Event} are
 * the exchange's own enums.
 */
public class BleMachine extends ExchangeStates {
}
