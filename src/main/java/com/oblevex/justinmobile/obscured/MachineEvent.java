package com.oblevex.justinmobile.obscured;

import au.com.ds.ef.EventEnum;

/**
 * An event that moves a {@link MachineFlow}; implemented by enums.
 */
public interface MachineEvent extends EventEnum {
}
