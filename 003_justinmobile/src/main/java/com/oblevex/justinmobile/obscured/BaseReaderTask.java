package com.oblevex.justinmobile.obscured;

import android.os.AsyncTask;

/**
 * An AsyncTask for tasks being run on a reader.
 */
public abstract class BaseReaderTask<TResult> extends AsyncTask<ByteData, ProgressUpdate, TaskResult<TResult>> implements ResultProvider<TResult> {
}
