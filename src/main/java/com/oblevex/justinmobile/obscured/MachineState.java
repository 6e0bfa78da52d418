package com.oblevex.justinmobile.obscured;

import au.com.ds.ef.StateEnum;

/**
 * A state of a {@link MachineFlow}; implemented by enums, so {@code name()} comes for free.
 */
public interface MachineState extends StateEnum {
}
