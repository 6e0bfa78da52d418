package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.lang.reflect.Field;

/**
 * Keeps the lock's latest audit on the key the app holds (MobileKey's kept {@code audits} field);
 * null clears it.
 */
public class KeyUpdater {

    private static final Logger log = LoggerFactory.getLogger(KeyUpdater.class);

    public static void update(MobileKey key, byte[] audit) {
        if (key == null) {
            return;
        }
        try {
            Field audits = MobileKey.class.getDeclaredField("audits");
            audits.setAccessible(true);
            audits.set(key, audit);
        } catch (ReflectiveOperationException e) {
            log.error("Could not update the key audits", e);
        }
    }
}
