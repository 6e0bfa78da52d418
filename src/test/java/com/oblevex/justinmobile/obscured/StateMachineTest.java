/*
 * Checks the generic state machine API on the exchange states and ExchangeContextV2. One builder
 * gives every test the same transition tree and entry and event handlers that all append to a
 * shared log, so one list assertion checks both the order of handlers and the order of states. The
 * context is the handle that triggers events and reads the current state, while the machine holds
 * the handlers. Each test builds its own machine and context, so only the log is shared, and only
 * within one test instance.
 */
package com.oblevex.justinmobile.obscured;

import static com.oblevex.justinmobile.obscured.ExchangeStates.Event.connectedWithServices;
import static com.oblevex.justinmobile.obscured.ExchangeStates.Event.disconnect;
import static com.oblevex.justinmobile.obscured.ExchangeStates.Event.readProtocolInfo;
import static com.oblevex.justinmobile.obscured.ExchangeStates.Event.receivedProtocolInfo;
import static com.oblevex.justinmobile.obscured.ExchangeStates.State.CONNECTED_WITH_SERVICES;
import static com.oblevex.justinmobile.obscured.ExchangeStates.State.IDLE;
import static com.oblevex.justinmobile.obscured.ExchangeStates.State.READ_PROTOCOL_INFO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The 2.1.0 machine API, on the exchange machine's own states and context. */
public class StateMachineTest {

    /**
     * Every handler writes here, and the first test compares the whole sequence, so any added or
     * reordered log line breaks it.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * The tree runs from IDLE on connectedWithServices to CONNECTED_WITH_SERVICES, which moves on
     * readProtocolInfo to READ_PROTOCOL_INFO or on disconnect back to IDLE. READ_PROTOCOL_INFO
     * only goes back to IDLE on disconnect, and receivedProtocolInfo is used nowhere, so it never
     * moves the machine.
     */
    private StateMachine<ExchangeContextV2> exchangeMachine() {
        StateMachine<ExchangeContextV2> machine =
                StateMachineBuilder.<ExchangeContextV2, ExchangeStates.State, ExchangeStates.Event>startWith(IDLE)
                        .withTransitions(StateMachineBuilder.<ExchangeContextV2, ExchangeStates.State, ExchangeStates.Event>on(connectedWithServices)
                                .to(CONNECTED_WITH_SERVICES)
                                .then(StateMachineBuilder.on(readProtocolInfo).to(READ_PROTOCOL_INFO)
                                                .then(StateMachineBuilder.on(disconnect).to(IDLE)),
                                        StateMachineBuilder.on(disconnect).to(IDLE)))
                        .build(new TransitionHandler());
        return machine.onEntry(IDLE, c -> log.add("enter IDLE"))
                .onEntry(CONNECTED_WITH_SERVICES, c -> {
                    log.add("enter " + c.getState());
                    // The log has "sent readProtocolInfo" before "enter READ_PROTOCOL_INFO", so an
                    // event sent from inside an entry handler is only handled after that handler
                    // returns.
                    c.sendEvent(readProtocolInfo);
                    log.add("sent readProtocolInfo");
                })
                .onEntry(READ_PROTOCOL_INFO, c -> log.add("enter " + c.getState()))
                .onEvent(disconnect, c -> log.add("event disconnect in " + c.getState()));
    }

    @Test
    public void movesOnlyOnDefinedTransitionsAndRunsHandlersInOrder() {
        StateMachine<ExchangeContextV2> machine = exchangeMachine();
        ExchangeContextV2 context = new ExchangeContextV2();
        context.setState(IDLE);
        // Starting with true runs IDLE's entry handler, which gives the log its first line, "enter
        // IDLE".
        machine.start(true, context);

        assertTrue(context.trigger(connectedWithServices));
        assertEquals(READ_PROTOCOL_INFO, context.getState());
        // trigger and fire return false, and leave the state alone, for an event with no
        // transition from the current state, even one defined elsewhere in the tree such as
        // connectedWithServices. Calling fire on the machine itself throws EventViolationException
        // instead.
        assertFalse(context.trigger(receivedProtocolInfo));
        assertFalse(context.fire(connectedWithServices));
        assertEquals(READ_PROTOCOL_INFO, context.getState());
        try {
            machine.fire(receivedProtocolInfo, context);
            fail("undefined event accepted");
        } catch (EventViolationException expected) {
            assertEquals(READ_PROTOCOL_INFO, context.getState());
        }

        // a leaf back to IDLE picks up IDLE's root transitions again; a handler set again replaces the old one
        machine.onEntry(READ_PROTOCOL_INFO, c -> log.add("reading"));
        // The disconnect event handler logs "in READ_PROTOCOL_INFO", so event handlers run before
        // the transition changes the state.
        assertTrue(context.sendEvent(disconnect));
        assertTrue(context.trigger(connectedWithServices));
        assertEquals(Arrays.asList("enter IDLE", "enter CONNECTED_WITH_SERVICES", "sent readProtocolInfo",
                "enter READ_PROTOCOL_INFO", "event disconnect in READ_PROTOCOL_INFO", "enter IDLE",
                "enter CONNECTED_WITH_SERVICES", "sent readProtocolInfo", "reading"), log);
    }

    @Test
    public void bindingGivesTheInitialStateAndAThrowingHandlerDoesNotEscape() {
        StateMachine<ExchangeContextV2> machine = exchangeMachine();
        machine.onEntry(CONNECTED_WITH_SERVICES, c -> {
            throw new IllegalStateException("handler failed");
        });
        ExchangeContextV2 context = new ExchangeContextV2();
        // This sets the start state IDLE on a context that was never started.
        machine.setInitialState(context);
        assertEquals(IDLE, context.getState());

        // The replaced entry handler throws, yet handle returns normally and the state has moved.
        // Because the throwing handler never sends readProtocolInfo, the state stays at
        // CONNECTED_WITH_SERVICES.
        machine.handle(connectedWithServices, context);
        assertEquals(CONNECTED_WITH_SERVICES, context.getState());
    }
}
