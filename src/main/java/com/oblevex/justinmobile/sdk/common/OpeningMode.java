/*
 * Defines the standard (0) and office (1) opening mode ints, plus a source-retained IntDef
 * annotation so lint flags other values.
 */
package com.oblevex.justinmobile.sdk.common;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface OpeningMode {
    int STANDARD_MODE = 0;
    int OFFICE_MODE   = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STANDARD_MODE, OFFICE_MODE})
    @interface Type {
    }
}
