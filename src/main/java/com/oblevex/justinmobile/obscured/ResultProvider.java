package com.oblevex.justinmobile.obscured;

/**
 * The work of a BaseReaderTask.
 */
public interface ResultProvider<T> {

    TaskResult<T> buildResult();
}
