package com.oblevex.justinmobile.obscured;

/**
 * Builds a {@link StateMachine} from an initial state: withTransitions, then and transitions give
 * its transitions; build, withHandler and handler finish it with the handler that runs them.
 */
public class ConditionState<C extends BaseState, S extends State, E extends Event> {

    private final S initial;
    private StateMachine<?> machine;

    ConditionState(S initial) {
        this.initial = initial;
    }

    public ConditionState<C, S, E> withTransitions(Transition<?, ?, ?>... next) {
        machine = new StateMachine<>(initial, next);
        return this;
    }

    public ConditionState<C, S, E> then(Transition<?, ?, ?>... next) {
        return withTransitions(next);
    }

    public ConditionState<C, S, E> transitions(Transition<?, ?, ?>... next) {
        return withTransitions(next);
    }

    @SuppressWarnings("unchecked")
    public <X extends BaseState> StateMachine<X> build(TransitionHandler handler) {
        machine.executor(handler);
        return (StateMachine<X>) machine;
    }

    public <X extends BaseState> StateMachine<X> withHandler(TransitionHandler handler) {
        return build(handler);
    }

    public <X extends BaseState> StateMachine<X> handler(TransitionHandler handler) {
        return build(handler);
    }
}
