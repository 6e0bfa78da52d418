package com.oblevex.justinmobile.obscured;

import au.com.ds.ef.SyncExecutor;

/**
 * Runs a flow's transitions on the calling thread; one raised from inside an action waits until
 * that action returns.
 */
public class EmptyAction extends SyncExecutor {
}
