package com.oblevex.justinmobile.obscured;

/**
 * A {@link MachineFlow} under the names its callers use. Binding a context (start, run,
 * addListener, setInitialState) gives a context without a state the initial state. fire, handle
 * and registerState throw {@link EventViolationException} when the event has no transition from
 * the context's state. A handler registered again for the same state or event replaces the
 * earlier one.
 */
public class StateMachine<C extends BaseState> extends MachineFlow<C> {

    StateMachine(MachineState initial, Transition<?, ?, ?>... next) {
        super(initial, next);
    }

    public void run(boolean enter, C context) {
        start(enter, context);
    }

    public void addListener(C context) {
        start(context);
    }

    public void setInitialState(C context) {
        start(context);
    }

    public void fire(Event event, C context) {
        try {
            trigger(event, context);
        } catch (ReaderException e) {
            throw new EventViolationException(e.getMessage());
        }
    }

    public void handle(Event event, C context) {
        fire(event, context);
    }

    public void registerState(Event event, C context) {
        fire(event, context);
    }

    /**
     * The state's handler runs after the context has been set to that state.
     */
    public StateMachine<C> addHandler(State state, StateHandler<? super C> handler) {
        whenEnter(state, handler);
        return this;
    }

    /**
     * The event's handler runs before the target state's handler.
     */
    public StateMachine<C> addHandler(Event event, StateHandler<? super C> handler) {
        whenEvent(event, handler);
        return this;
    }

    public StateMachine<C> onEntry(State state, StateHandler<? super C> handler) {
        return addHandler(state, handler);
    }

    public StateMachine<C> onState(State state, StateHandler<? super C> handler) {
        return addHandler(state, handler);
    }

    public StateMachine<C> onEvent(Event event, StateHandler<? super C> handler) {
        return addHandler(event, handler);
    }
}
