package com.oblevex.justinmobile.obscured;

import au.com.ds.ef.call.ContextHandler;

/**
 * An action run by a {@link MachineFlow} on entering or leaving a state, or on an event:
 * {@code void call(C context) throws Exception}.
 */
public interface StateAction<C extends MachineContext> extends ContextHandler<C> {
}
