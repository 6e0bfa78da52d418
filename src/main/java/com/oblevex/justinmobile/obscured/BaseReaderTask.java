/*
 * Runs card-reader work off the UI thread on top of AsyncTask. doInBackground calls runTask, which
 * rejects a null reader, connects when needed and then hands over to the subclass's buildResult;
 * onPostExecute passes the outcome through deliverResult to the onResult hook. Failures and
 * cancellation are recorded in the shared result field, which is what runTask returns unless
 * buildResult supplies its own. Progress goes out through publishProgress as ProgressUpdate
 * objects, and message display is funnelled into the empty showMessageWithMode hook.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * An AsyncTask for tasks being run on a reader.
 */
public abstract class BaseReaderTask<T> extends AsyncTask<ByteData, ProgressUpdate, TaskResult<T>> implements ResultProvider<T> {
    protected Reader reader;
    protected Session session;
    protected Activity activity;
    protected String description;
    /**
     * Input given to the constructor; runTask ignores the varargs passed to execute, so a task's
     * input is read from here.
     */
    protected ByteData params;
    /**
     * Created with the task and shared by runTask and onCancelled; onCancelled marks this object,
     * not one returned by buildResult.
     */
    protected TaskResult<T> result = new TaskResult<T>();

    /**
     * Creates a new task.
     * @param reader Reader object used to communicate with the physical card.
     * @param activity Activity on which the task is running.
     */
    public BaseReaderTask(Reader reader, Activity activity){
        this(reader, activity, null);
    }
    /**
     * Creates a new task with input parameters.
     * @param reader Reader object used to communicate with the physical card.
     * @param activity Activity on which the task is running.
     * @param params Input parameters for the task.
     */
    public BaseReaderTask(Reader reader, Activity activity, ByteData params){
        this.params = params;
        this.reader = reader;
        this.activity = activity;
        // Each task owns a fresh Session; within this class it is closed only in onCancelled.
        this.session = new Session();
    }

    /** Method to perform the actual work of the task.
     * <p>
     *     By default, it checks first if the reader was connected, if is not, calls
     *     the reader connect method.
     *     If the reader is already connected or the call to connect is successful,
     *     returns the result of the abstract method 'buildResult', which should hold the task logic.
     * </p>
     * @param params Parameters passed to execute (not used).
     * @return The result of the task.
     */
    protected TaskResult<T> runTask(ByteData... params) {
        try {
            // Checks run in order: null reader, cancellation, connection, then cancellation again,
            // since connect can take long enough for a cancel to arrive meanwhile.
            if(reader == null){
                result.setError(new TlvNode("Reader is null"));
            }else if(this.isCancelled()) {
                result.setStatus(TaskResult.ResultStatus.CANCELLED);
            }else {
                if(!reader.isConnected()) {
                    try {
                        reader.connect();
                    } catch (IOException e) { }
                }
                if(!reader.isConnected()){
                    result.setError(new TlvNode("Connection error!"));
                }else if(this.isCancelled()){
                    result.setStatus(TaskResult.ResultStatus.CANCELLED);
                }else{
                    // The subclass's result is returned as is, so setting its status and errors is
                    // up to buildResult, and the shared result is not used on this path.
                    return this.buildResult();
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown by buildResult, becomes an error node holding
            // only its message.
            result.setError(new TlvNode(e.getMessage()));
        }
        return result;
    }

    /** This method should be extended with the task logic.
     * <ul>
     *     <li>Return value: The returned TaskResult should contain the code status
     *     and should contain a T object with the operation results.</li>
     * </ul>
     * @return TaskResult with the operation results.
     */
    @Override
    public abstract TaskResult<T> buildResult();

    /** Method called just before the task runs.
     * <p>
     *     Stub method. This method should be overwriten to perform additional operations.
     *     Warning! - this method is running on the UI thread. Do not perform long operations.
     * </p>
     */
    protected void onPreExecute() {  }
    /** Optional method to deliver the task results to the UI thread.
     * <p>
     *     Stub method. this method should be overwritten to deliver the results to the
     *     UI thread.
     *     Warning! - this method is running on the UI thread. Do not perform long operations.
     * </p>
     * @param result Results for the task.
     */
    protected void onResult(TaskResult<T> result){ }

    /**
     * Runs on the UI thread after doInBackground(Object...).
     * Invokes onResult.
     * @param result Results for the task.
     */
    protected void deliverResult(TaskResult<T> result){
        this.onResult(result);
    }

    /**
     * Runs on the UI thread after cancel(boolean) is invoked and doInBackground(Object...)
     * has finished. Closes the session and marks the result as cancelled.
     */
    @Override
    protected void onCancelled(){
        // Once cancel has been requested, AsyncTask calls this instead of onPostExecute, so
        // onResult is not reached for a cancelled task and the session is closed here.
        session.close();
        result.setStatus(TaskResult.ResultStatus.CANCELLED);
        super.onCancelled();
    }

    /**
     * Runs on a background thread after onPreExecute()
     * Invokes runTask.
     */
    @Override
    protected TaskResult<T> doInBackground(ByteData... params) {
        return runTask(params);
    }

    /**
     * Runs on the UI thread after doInBackground.
     * Invokes deliverResult.
     */
    @Override
    protected void onPostExecute(TaskResult<T> result) {
        deliverResult(result);
    }

    /**
     * Reports the progress of the task to the UI thread.
     * @param maxValue Maximum expected progress. (maxValue is 0 if the progress is indeterminate)
     */
    public void reportProgress(int maxValue){
        // publishProgress is protected in AsyncTask; this public wrapper lets code holding the
        // task report progress.
        publishProgress(new ProgressUpdate(maxValue));
    }
    /**
     * Reports the progress and a description of the progress to the UI thread.
     * @param maxValue Maximum expected progress. (maxValue is 0 if the progress is indeterminate)
     * @param message Description of the progress.
     */
    public void reportProgressMessage(int maxValue, String message){
        publishProgress(new ProgressUpdate(maxValue, message));
    }


    /**
     * Returns the base activity wich started this task.
     * @return Activity
     */
    public Activity getActivity() {
        return activity;
    }

    protected enum MessageType{FRAME, INFO, ERROR};

    protected enum DataDirection{NONE, INPUT, OUTPUT};

    protected void showMessage(String message, MessageType type){
        showMessageWithMode(message, type, DataDirection.NONE);
    }
    protected void requestInput(String message, DataDirection direction){
        showMessageWithMode(message, MessageType.FRAME, DataDirection.INPUT);
    }
    /**
     * Empty hook that showMessage and requestInput both route through, so those calls have no
     * visible effect unless a subclass overrides it.
     */
    protected void showMessageWithMode(String message, MessageType type, DataDirection direction){

    }
}
