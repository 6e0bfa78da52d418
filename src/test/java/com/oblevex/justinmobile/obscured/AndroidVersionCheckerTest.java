package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidVersionCheckerTest {

    @Test
    public void levelsPickTheLeTransportPath() {
        final int sdk = Build.VERSION.SDK_INT;
        try {
            assertEquals("35 true true", checks());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
            assertEquals("22 false true", checks());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
            assertEquals("19 false false", checks());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static String checks() {
        return Build.VERSION.SDK_INT + " " + AndroidVersionChecker.isMarshmallow() + " "
                + AndroidVersionChecker.isLollipop();
    }
}
