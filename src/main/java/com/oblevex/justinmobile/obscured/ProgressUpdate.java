/*
 * Progress value passed through AsyncTask publishing: a percent and a message, both set at
 * construction. The one-argument constructor uses an empty message, and the percent is stored
 * without any range check.
 */
package com.oblevex.justinmobile.obscured;

public class ProgressUpdate implements ProgressInfo {

    private int percent;
    private String message;

    public ProgressUpdate(final int percent) {
        this(percent, "");
    }

    public ProgressUpdate(final int percent, final String message) {
        this.percent = percent;
        this.message = message;
    }

    @Override
    public int getPercent() {
        return percent;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
