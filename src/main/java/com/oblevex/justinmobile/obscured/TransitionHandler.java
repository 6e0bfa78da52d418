package com.oblevex.justinmobile.obscured;

import au.com.ds.ef.SyncExecutor;

/**
 * Runs a machine's transitions on the calling thread; an event raised from inside a handler is
 * run when that handler returns.
 */
public class TransitionHandler extends SyncExecutor {
}
