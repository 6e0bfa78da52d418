/*
 * Four static factories each wrap the initial state in a new ConditionState, on which callers
 * chain the transitions. None of them builds a StateMachineBuilder; its private constructor only
 * passes a MachineState up to FlowBuilder.
 */
package com.oblevex.justinmobile.obscured;

/**
 * Starts a {@link ConditionState} from the initial state; {@code on(event).to(state)} (inherited)
 * makes its transitions. startWith, start, from and state are the same call.
 */
public class StateMachineBuilder extends FlowBuilder {

    private StateMachineBuilder(MachineState start) {
        super(start);
    }

    /**
     * startWith infers the state and event types from its argument and target type, where the
     * other three fix them to State and Event.
     */
    public static <C extends BaseState, S extends State, E extends Event> ConditionState<C, S, E> startWith(S initial) {
        return new ConditionState<>(initial);
    }

    public static <C extends BaseState> ConditionState<C, State, Event> start(State initial) {
        return new ConditionState<>(initial);
    }

    public static <C extends BaseState> ConditionState<C, State, Event> from(State initial) {
        return new ConditionState<>(initial);
    }

    public static <C extends BaseState> ConditionState<C, State, Event> state(State initial) {
        return new ConditionState<>(initial);
    }
}
