/*
 * Builds two machines with the flow API and drives them with events. The first uses FlowBuilder
 * with actions and a SerialExecutor. It checks that an event raised inside an enter action runs
 * after that action returns, and that undefined events leave the state alone. The second builds a
 * StateBuilder tree and checks that edges are looked up by current state and event, whichever
 * branch of the tree declared them.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The 3.1.0 flow API: the BLE session's flow and the ISO 7816 layer's tree. */
public class MachineFlowTest {

    private final List<String> log = new ArrayList<>();

    @Test
    public void bleFlowMovesOnlyOnDefinedTransitionsAndQueuesEventsFromActions() throws Exception {
        // IDLE goes to CONNECTED_WITH_SERVICES on connectedWithServices. From there,
        // readProtocolInfo leads to READ_PROTOCOL_INFO and disconnect leads back to IDLE.
        // READ_PROTOCOL_INFO also leaves to IDLE on disconnect.
        MachineFlow<BleContext> flow = FlowBuilder.from(BleMachine.State.IDLE)
                .transit(FlowBuilder.on(BleMachine.Event.connectedWithServices).to(BleMachine.State.CONNECTED_WITH_SERVICES)
                        .transit(FlowBuilder.on(BleMachine.Event.readProtocolInfo).to(BleMachine.State.READ_PROTOCOL_INFO)
                                        .transit(FlowBuilder.on(BleMachine.Event.disconnect).to(BleMachine.State.IDLE)),
                                FlowBuilder.on(BleMachine.Event.disconnect).to(BleMachine.State.IDLE)))
                .executor(new SerialExecutor());
        flow.whenEnter(BleMachine.State.CONNECTED_WITH_SERVICES, new StateAction<BleContext>() {
            @Override
            public void call(BleContext context) throws Exception {
                // The executor queues this event, so the log line below still sees
                // CONNECTED_WITH_SERVICES, and the enter action for READ_PROTOCOL_INFO runs only
                // afterwards.
                context.handle(BleMachine.Event.readProtocolInfo);
                log.add("handled readProtocolInfo in " + context.getState());
            }
        }).whenEvent(BleMachine.Event.disconnect, new StateAction<MachineContext>() {
            @Override
            public void call(MachineContext context) {
                // The log expects this action to see READ_PROTOCOL_INFO, the state the event
                // leaves.
                log.add("event disconnect in " + context.getState());
            }
        }).whenEnter(BleMachine.State.READ_PROTOCOL_INFO, c -> log.add("enter " + c.getState()));
        BleContext context = new BleContext();
        // Starting puts the context in IDLE; no action is bound to IDLE, so the log stays empty.
        flow.start(context);

        // One event moves two steps, because the enter action's queued readProtocolInfo runs
        // before tryHandle returns.
        assertTrue(context.tryHandle(BleMachine.Event.connectedWithServices));
        assertEquals(BleMachine.State.READ_PROTOCOL_INFO, context.getState());
        // tryHandle answers false for an event with no edge from the current state.
        assertFalse(context.tryHandle(BleMachine.Event.unexpectedResponse));
        try {
            // handle throws ReaderException for the same case, and the state stays where it was.
            context.handle(BleMachine.Event.receivedProtocolInfo);
            fail("undefined event accepted");
        } catch (ReaderException expected) {
            assertEquals(BleMachine.State.READ_PROTOCOL_INFO, context.getState());
        }
        assertTrue(context.tryHandle(BleMachine.Event.disconnect));
        assertEquals(BleMachine.State.IDLE, context.getState());
        assertEquals(BleMachine.Event.disconnect, context.getLastEvent());
        // Exactly three lines in run order; disconnect logs once because it fired once.
        assertEquals(Arrays.asList("handled readProtocolInfo in CONNECTED_WITH_SERVICES", "enter READ_PROTOCOL_INFO",
                "event disconnect in READ_PROTOCOL_INFO"), log);
    }

    private enum Iso implements MachineState { SELECTED, MULTI_RECV, PROCESS, MULTI_SEND }

    private enum Apdu implements MachineEvent { onMultiReq, onSimpleReq, onSimpleRsp, onMultiRsp }

    @Test
    public void stateTreeKeysTransitionsByStateAndEvent() throws Exception {
        // SELECTED goes to MULTI_RECV on onMultiReq and to PROCESS on onSimpleReq. MULTI_RECV goes
        // to PROCESS on onSimpleReq as an empty leaf. PROCESS, declared under SELECTED, goes back
        // to SELECTED on onSimpleRsp or to MULTI_SEND on onMultiRsp, and MULTI_SEND returns to
        // SELECTED on onSimpleRsp.
        ChoiceSpecification spec = StateBuilder.state(Iso.SELECTED)
                .then(new Transition[]{
                        StateBuilder.on(Apdu.onMultiReq).goTo(Iso.MULTI_RECV)
                                .then(StateBuilder.on(Apdu.onSimpleReq).goTo(Iso.PROCESS).then()),
                        StateBuilder.on(Apdu.onSimpleReq).goTo(Iso.PROCESS)
                                .then(StateBuilder.on(Apdu.onSimpleRsp).goTo(Iso.SELECTED).then(),
                                        StateBuilder.on(Apdu.onMultiRsp).goTo(Iso.MULTI_SEND)
                                                .then(StateBuilder.on(Apdu.onSimpleRsp).goTo(Iso.SELECTED).then()))})
                .withAction(new EmptyAction());
        MachineContext context = new MachineContext();
        // applyTo starts the context in the spec's first state.
        spec.applyTo(context);
        assertEquals(Iso.SELECTED, context.getState());

        // PROCESS reached through MULTI_RECV's leaf still has the exits declared under SELECTED
        for (Apdu event : new Apdu[]{Apdu.onMultiReq, Apdu.onSimpleReq, Apdu.onMultiRsp}) {
            context.fire(event);
        }
        // The three events go from SELECTED to MULTI_RECV, then to PROCESS by the leaf, then to
        // MULTI_SEND by the edge declared under the other PROCESS node.
        assertEquals(Iso.MULTI_SEND, context.getState());
        // MULTI_SEND has only its onSimpleRsp edge.
        assertEquals(1, context.getTransitions().size());
        context.fire(Apdu.onSimpleRsp);
        assertEquals(Iso.SELECTED, context.getState());
        try {
            // SELECTED has no onSimpleRsp edge, so fire throws ReaderException and the state stays
            // as it was.
            context.fire(Apdu.onSimpleRsp);
            fail("undefined event accepted");
        } catch (ReaderException expected) {
            assertEquals(Iso.SELECTED, context.getState());
        }
    }
}
