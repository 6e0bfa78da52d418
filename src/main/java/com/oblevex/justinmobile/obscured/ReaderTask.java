/*
 * Base AsyncTask for tag reader operations. doInBackground rejects a null reader, stops early on
 * cancellation, connects if needed and then runs the subclass's runOperation. Any failure along
 * the way becomes an ErrorResult on the shared result field. A finished result reaches onResult
 * through onPostExecute on the UI thread. A cancelled task goes to onCancelled instead, which
 * cancels the connection helper and marks the result CANCELLED. The request comes from the
 * constructor, and arguments passed to execute are ignored.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;

public abstract class ReaderTask<T> extends AsyncTask<ReaderRequest, ProgressUpdate, OperationResult<T>> implements Operation<T> {

    protected ReaderRequest request = null;
    protected Activity activity;
    /**
     * One result object per task; the early exits in doInBackground and onCancelled both write to
     * it.
     */
    protected OperationResult<T> result = new OperationResult<T>();
    protected TagReader reader;
    protected ConnectionHelper session;
    protected String label;

    public ReaderTask(final TagReader reader, final Activity activity) {
        this(reader, activity, null);
    }

    public ReaderTask(final TagReader reader, final Activity activity, final ReaderRequest request) {
        this.request = request;
        this.reader = reader;
        this.activity = activity;
        this.session = new ConnectionHelper();
    }

    @Override
    protected OperationResult<T> doInBackground(ReaderRequest... unneededParameters) {
        try {
            if (reader == null) {
                result.setError(new ErrorResult("Reader is null"));
                return result;
            }

            if (isCancelled()) {
                result.setStatus(OperationResult.Status.CANCELLED);
                return result;
            }

            if (!reader.isConnected()) {
                try {
                    // A failed connect is swallowed here; the isConnected check below turns it
                    // into a connection error.
                    reader.connect();
                } catch (IOException e) {

                }
            }

            if (!reader.isConnected()) {
                result.setError(new ErrorResult("Connection error!"));
                return result;
            }

            // Checked again because connecting can take long enough for cancel to be called in the
            // meantime.
            if (isCancelled()) {
                result.setStatus(OperationResult.Status.CANCELLED);
                return result;
            }

            //This is the async body
            return runOperation();

        } catch (final Exception e) {
            // Also catches runtime failures from runOperation; the message may be null if the
            // exception carries none.
            result.setError(new ErrorResult(e.getMessage()));
            return result;
        }
    }

    protected void sendData(final String message, final DataFormat dataFormat) {
        sendFormattedData(message, dataFormat, Direction.NONE);
    }

    protected void sendInput(final String message, final Direction direction) {
        sendFormattedData(message, DataFormat.FRAME, Direction.INPUT);
    }

    protected void sendFormattedData(final String message, final DataFormat dataFormat, final Direction direction) {

    }

    @Override
    public abstract OperationResult<T> runOperation();

    protected void onResult(final OperationResult<T> result) {

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(final OperationResult<T> result) {
        onResult(result);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancel, so onResult is not called
        // for a cancelled task.
        session.cancel();
        result.setStatus(OperationResult.Status.CANCELLED);
        super.onCancelled();
    }

    public void publishPercent(final int percent) {
        // Called from the background thread; AsyncTask delivers the ProgressUpdate to
        // onProgressUpdate on the UI thread.
        publishProgress(new ProgressUpdate(percent));
    }

    public void publishPercentAndMessage(final int percent, final String message) {
        publishProgress(new ProgressUpdate(percent, message));
    }

    public Activity getActivity() {
        return activity;
    }

    protected enum DataFormat {
        FRAME, INFO, ERROR
    }

    protected enum Direction {
        NONE, INPUT, OUTPUT
    }
}
