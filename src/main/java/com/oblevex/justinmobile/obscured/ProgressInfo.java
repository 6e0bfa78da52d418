package com.oblevex.justinmobile.obscured;

/**
 * A progress step of a reader task: percent done and a message.
 */
public interface ProgressInfo {

    int getPercent();

    String getMessage();
}
