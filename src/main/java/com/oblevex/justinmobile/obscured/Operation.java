package com.oblevex.justinmobile.obscured;

/**
 * The work of a ReaderTask.
 */
public interface Operation<T> {

    OperationResult<T> runOperation();
}
