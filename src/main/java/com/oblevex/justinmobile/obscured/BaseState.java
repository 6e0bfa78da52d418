package com.oblevex.justinmobile.obscured;

/**
 * A context bound to a {@link StateMachine}. Its event calls return false, and change nothing,
 * when the current state has no transition on the event.
 */
public class BaseState extends MachineContext {

    public boolean trigger(Event event) {
        return tryHandle(event);
    }

    public boolean fire(Event event) {
        return tryHandle(event);
    }

    public boolean sendEvent(Event event) {
        return tryHandle(event);
    }
}
