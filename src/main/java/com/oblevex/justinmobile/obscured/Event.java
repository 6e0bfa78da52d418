package com.oblevex.justinmobile.obscured;

/**
 * An event that moves a {@link StateMachine}; implemented by enums.
 */
public interface Event extends MachineEvent {
}
