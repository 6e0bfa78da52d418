package com.oblevex.justinmobile.obscured;

/**
 * A handler a {@link StateMachine} runs on entering a state or on an event.
 */
public interface StateHandler<C extends MachineContext> extends StateAction<C> {

    void handle(C context) throws Exception;

    @Override
    default void call(C context) throws Exception {
        handle(context);
    }
}
