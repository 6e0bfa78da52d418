package com.oblevex.justinmobile.obscured;

/**
 * A flow from a start state: {@link #then} gives its transitions, {@link #withAction} the executor
 * that runs them, and {@link #applyTo} starts a context on it.
 */
public class ChoiceSpecification {

    private final MachineState start;
    private MachineFlow<MachineContext> flow;

    ChoiceSpecification(MachineState start) {
        this.start = start;
    }

    public ChoiceSpecification then(Transition<?, ?, ?>... next) {
        flow = new MachineFlow<>(start, next);
        return this;
    }

    public ChoiceSpecification withAction(EmptyAction action) {
        flow.executor(action);
        return this;
    }

    public void applyTo(MachineContext context) {
        flow.start(context);
    }
}
