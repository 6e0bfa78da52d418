/*
 * Carries an immutable lock opening mode, created only through the nested Builder, which starts at
 * standard mode or copies an existing instance, lets setOpeningMode change it, and passes itself
 * to the private constructor in build.
 */
package com.oblevex.justinmobile.sdk.common;

import android.support.annotation.NonNull;

public class LockOpeningParams {

    @OpeningMode.Type
    private final int openingMode;

    private LockOpeningParams(@NonNull Builder builder) {
        this.openingMode = builder.openingMode;
    }

    @OpeningMode.Type
    public int getOpeningMode() {
        return openingMode;
    }

    public static class Builder {
        @OpeningMode.Type
        private int openingMode;

        public Builder() {
            this.openingMode = OpeningMode.STANDARD_MODE;
        }

        /**
         * Copies an existing instance's mode so it can be adjusted without altering that instance;
         * a null argument throws on the getter call.
         */
        public Builder(LockOpeningParams lockOpeningParams) {
            this.openingMode = lockOpeningParams.getOpeningMode();
        }

        public Builder setOpeningMode(@OpeningMode.Type int openingMode) {
            this.openingMode = openingMode;
            return this;
        }

        public LockOpeningParams build() {
            return new LockOpeningParams(this);
        }
    }
}
