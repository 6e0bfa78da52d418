package com.oblevex.justinmobile.obscured;

/**
 * {@code FlowBuilder.from(start).transit(on(event).to(state).transit(...), ...)} builds a
 * {@link MachineFlow}.
 */
public class FlowBuilder {

    protected final MachineState start;

    protected FlowBuilder(MachineState start) {
        this.start = start;
    }

    public static FlowBuilder from(MachineState start) {
        return new FlowBuilder(start);
    }

    public static <C extends MachineContext, S extends MachineState, E extends MachineEvent> Transition<C, S, E> on(E event) {
        return new Transition<>(event);
    }

    public <C extends MachineContext> MachineFlow<C> transit(Transition<?, ?, ?>... next) {
        return new MachineFlow<>(start, next);
    }
}
