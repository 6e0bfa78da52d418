package com.oblevex.justinmobile.obscured;

/**
 * {@code StateBuilder.state(start).then(on(event).goTo(state).then(...), ...)} specifies a flow
 * that {@link ChoiceSpecification#applyTo} binds to a context.
 */
public class StateBuilder extends FlowBuilder {

    private StateBuilder(MachineState start) {
        super(start);
    }

    public static ChoiceSpecification state(MachineState start) {
        return new ChoiceSpecification(start);
    }
}
