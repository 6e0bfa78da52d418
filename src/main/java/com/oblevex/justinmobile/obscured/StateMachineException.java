/*
 * Checked exception that records the state, event and context in which a state machine step
 * failed, together with a message and the cause.
 */
package com.oblevex.justinmobile.obscured;

public class StateMachineException extends Exception {
    private static final long serialVersionUID = 4362053831847081229L;

    private MachineState state;
    private MachineEvent event;
    private MachineContext context;

    public StateMachineException(final MachineState state, final MachineEvent event, final Exception e, final String message, final MachineContext context) {
        super(message, e);

        this.state = state;
        this.event = event;
        this.context = context;
    }

    public MachineState getState() {
        return state;
    }

    public MachineEvent getEvent() {
        return event;
    }

    public <C extends MachineContext> C getContext() {
        // Unchecked cast. The caller's chosen type is only checked where the value is assigned,
        // and a mismatch fails there with ClassCastException.
        return (C) context;
    }
}
