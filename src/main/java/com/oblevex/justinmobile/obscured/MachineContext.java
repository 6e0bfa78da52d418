/*
 * Carries one state machine run for the flow engine: an identity, the current state and last
 * event, the flow that events are sent to, and a one-shot finished flag with a latch that waiters
 * block on. setFlow must run before handle, tryHandle, fire or getTransitions, since each calls
 * through the flow field.
 */
package com.oblevex.justinmobile.obscured;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import au.com.ds.ef.StateEnum;
import au.com.ds.ef.StatefulContext;

public class MachineContext extends StatefulContext implements Serializable {

  private static final long serialVersionUID = 2324535129909715649L;

  @SuppressWarnings("unused")
  private static final String TAG = LogTag.buildClassTag(MachineContext.class);

  /**
   * Shared by all instances, so default ids count up from 1 across every context.
   */
  private static final AtomicLong idCounter = new AtomicLong(1);

  private final String id;

  private final AtomicBoolean finished = new AtomicBoolean(false);

  private final CountDownLatch finishLatch = new CountDownLatch(1);

  private MachineFlow flow;

  private MachineState state;

  private MachineEvent lastEvent;

  public MachineContext() {
    // The id ends with the runtime class's simple name, e.g. the first default-built plain context
    // gets "1:MachineContext".
    this.id = nextId() + ":" + getClass().getSimpleName();
  }

  public MachineContext(String id) {
    this.id = id + ":" + getClass().getSimpleName();
  }

  public String getId() {
    return id;
  }

  public MachineState getState() {
    return state;
  }

  public void setState(MachineState state) {
    this.state = state;
  }

  /**
   * The engine sets the state through here, so there is one state field.
   */
  @Override
  public void setState(StateEnum state) {
    // Any StateEnum that is not a MachineState makes this cast throw ClassCastException.
    setState((MachineState) state);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hashCode rest on the id alone, given the same runtime class.
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }

    MachineContext other = (MachineContext) obj;
    if (!id.equals(other.id)) {
      return false;
    }

    return true;
  }

  public boolean tryHandle(MachineEvent event) {
    return flow.tryTrigger(event, this);
  }

  public void handle(MachineEvent event) throws ReaderException {
    flow.trigger(event, this);
  }

  public void fire(MachineEvent event) throws ReaderException {
    handle(event);
  }

  protected void setFlow(MachineFlow<? extends MachineContext> flow) {
    this.flow = flow;
  }

  protected long nextId() {
    return idCounter.getAndIncrement();
  }

  public boolean isFinished() {
    return finished.get();
  }

  public boolean isActive() {
    // Active means a state has been set and finish has not yet been called.
    return hasState() && !finished.get();
  }

  public boolean hasState() {
    return state != null;
  }

  /**
   * One-way: nothing resets the flag, and the latch releases every current and later awaitFinish
   * call.
   */
  protected void finish() {
    finished.set(true);
    finishLatch.countDown();
  }

  public MachineEvent getLastEvent() {
    return lastEvent;
  }

  void setLastEvent(MachineEvent event) {
    lastEvent = event;
  }

  public List<Transition> getTransitions() {
    return this.flow.getAvailableTransitions(this.state);
  }

  protected void awaitFinish() {
    try {
      finishLatch.await();
    } catch (InterruptedException ex) {
      // An interrupt ends the wait early even if finish has not run, and the interrupt flag is
      // restored for the caller.
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public String toString() {
    return id;
  }

}
