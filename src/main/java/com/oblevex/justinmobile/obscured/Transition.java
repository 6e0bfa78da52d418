/*
 * Builds a tree of flow edges over the au.com.ds.ef builder. to or thenTo creates the library edge
 * for this object's event, and then attaches the children's library edges to that edge while also
 * recording the children in next. goTo is the same call as to, and transit, withChildren,
 * withSubTransitions and withTransitions are all then.
 */
package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.List;

/**
 * One edge of a flow: on its event, go to its state. The edges given to {@link #then} leave from
 * that state. A flow keys its edges by (from-state, event) over the whole tree, so a leaf that
 * goes back to an earlier state picks up that state's edges again.
 */
public class Transition<C extends MachineContext, S extends MachineState, E extends MachineEvent> {

    private final E event;
    /**
     * Null until to or thenTo runs, so toString shows null for an edge that has no target yet.
     */
    private S state;
    /**
     * The library edge for this event, read by then and by edges, so to or thenTo must run first
     * on this object and on every child passed to then.
     */
    private au.com.ds.ef.Transition edge;
    private final List<Transition<?, ?, ?>> next = new ArrayList<>();

    protected Transition(E event) {
        this.event = event;
    }

    public E getEvent() {
        return event;
    }

    public S getState() {
        return state;
    }

    public List<Transition<?, ?, ?>> getNext() {
        return next;
    }

    public Transition<C, S, E> to(S state) {
        this.state = state;
        this.edge = au.com.ds.ef.FlowBuilder.on(event).to(state);
        return this;
    }

    public Transition<C, S, E> goTo(S state) {
        return to(state);
    }

    /**
     * A leaf into a final state, which has no edges of its own.
     */
    public Transition<C, S, E> thenTo(S state) {
        this.state = state;
        // finish, rather than to, builds the library's final edge into the state.
        this.edge = au.com.ds.ef.FlowBuilder.on(event).finish(state);
        return this;
    }

    /**
     * Gives the library edge its children first and then records them, so next keeps the order of
     * the arguments.
     */
    public Transition<C, S, E> then(Transition<?, ?, ?>... next) {
        edge.transit(edges(next));
        for (Transition<?, ?, ?> t : next) {
            this.next.add(t);
        }
        return this;
    }

    public Transition<C, S, E> transit(Transition<?, ?, ?>... next) {
        return then(next);
    }

    public Transition<C, S, E> withChildren(Transition<?, ?, ?>... next) {
        return then(next);
    }

    public Transition<C, S, E> withSubTransitions(Transition<?, ?, ?>... next) {
        return then(next);
    }

    public Transition<C, S, E> withTransitions(Transition<?, ?, ?>... next) {
        return then(next);
    }

    /**
     * Copies each child's library edge, keeping the order of the list; a child with no edge yet
     * contributes null.
     */
    static au.com.ds.ef.Transition[] edges(Transition<?, ?, ?>[] list) {
        au.com.ds.ef.Transition[] edges = new au.com.ds.ef.Transition[list.length];
        for (int i = 0; i < list.length; i++) {
            edges[i] = list[i].edge;
        }
        return edges;
    }

    @Override
    public String toString() {
        // For example, an edge on onSimpleReq to PROCESS prints as onSimpleReq -> PROCESS.
        return event + " -> " + state;
    }
}
