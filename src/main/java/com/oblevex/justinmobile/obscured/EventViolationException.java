package com.oblevex.justinmobile.obscured;

/**
 * Thrown by {@link StateMachine} when an event has no transition from the context's state.
 */
public class EventViolationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EventViolationException(String message) {
        super(message);
    }
}
