package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.EventEnum;
import au.com.ds.ef.StateEnum;
import au.com.ds.ef.call.EventHandler;
import au.com.ds.ef.call.ExecutionErrorHandler;
import au.com.ds.ef.err.ExecutionError;
import au.com.ds.ef.err.LogicViolationError;

/**
 * A state machine over the EasyFlow engine. A defined event runs its event action, then leaves
 * the old state, sets the new one and runs its enter action, through the executor; with a
 * same-thread executor an event raised inside an action is checked at once and run when the action
 * returns. An action that throws is logged as a {@link StateMachineException} and ends its
 * context's run: later events on that context are refused.
 */
public class MachineFlow<C extends MachineContext> {

    private final Logger logger = LoggerFactory.getLogger(MachineFlow.class);

    private final MachineState start;
    private final List<Transition<?, ?, ?>> transitions;
    private final EasyFlow<C> flow;

    protected MachineFlow(MachineState start, Transition<?, ?, ?>... next) {
        this.start = start;
        this.transitions = Arrays.asList(next);
        this.flow = au.com.ds.ef.FlowBuilder.<C>from(start).transit(Transition.edges(next));
        flow.whenEvent(new EventHandler<C>() {
            @Override
            public void call(EventEnum event, StateEnum from, StateEnum to, C context) {
                context.setLastEvent((MachineEvent) event);
            }
        });
        flow.whenError(new ExecutionErrorHandler<C>() {
            @Override
            public void call(ExecutionError error, C context) {
                logger.error("State machine action failed", new StateMachineException((MachineState) error.getState(),
                        (MachineEvent) error.getEvent(), (Exception) error.getCause(), error.getMessage(), context));
            }
        });
    }

    /**
     * Binds the context to this flow; a context without a state gets the start state and its
     * enter action.
     */
    public void start(C context) {
        start(false, context);
    }

    /**
     * As {@link #start(MachineContext)}; with {@code enter} true a context that has a state runs
     * that state's enter action again.
     */
    public void start(boolean enter, C context) {
        context.setFlow(this);
        flow.start(enter, context);
    }

    /**
     * Returns false, and changes nothing, when the event has no transition from the current state.
     */
    public boolean tryTrigger(MachineEvent event, C context) {
        return flow.safeTrigger(event, context);
    }

    public void trigger(MachineEvent event, C context) throws ReaderException {
        try {
            flow.trigger(event, context);
        } catch (LogicViolationError e) {
            throw new ReaderException(e.getMessage());
        }
    }

    public List<Transition> getAvailableTransitions(MachineState state) {
        List<Transition> found = new ArrayList<>();
        collect(start, transitions, state, found);
        return found;
    }

    private static void collect(MachineState from, List<Transition<?, ?, ?>> list, MachineState state, List<Transition> found) {
        for (Transition<?, ?, ?> t : list) {
            if (from == state && !found.contains(t)) {
                found.add(t);
            }
            collect(t.getState(), t.getNext(), state, found);
        }
    }

    /**
     * One action per state: a later call for the same state replaces the earlier action.
     */
    public MachineFlow<C> whenEnter(MachineState state, StateAction<? super C> action) {
        flow.whenEnter(state, action);
        return this;
    }

    public MachineFlow<C> whenLeave(MachineState state, StateAction<? super C> action) {
        flow.whenLeave(state, action);
        return this;
    }

    /**
     * One action per event: a later call for the same event replaces the earlier action.
     */
    public MachineFlow<C> whenEvent(MachineEvent event, StateAction<? super C> action) {
        flow.whenEvent(event, action);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <X extends MachineContext> MachineFlow<X> executor(Executor executor) {
        flow.executor(executor);
        return (MachineFlow<X>) this;
    }
}
