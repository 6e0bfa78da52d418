/*
 * Carries the outcome of a reader task: an optional value of type T, a status that starts as
 * CORRECT, a message and an error node, where setting the error also moves the status to
 * ERROROCCURRED.
 */
package com.oblevex.justinmobile.obscured;

/**
 * Result of a task.
 */
public class TaskResult<T> {
    private T value;
    private ResultStatus status = ResultStatus.CORRECT;
    private String message;
    private TlvNode error;

    public ResultStatus getStatus(){
        return status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean hasError() {
        // Can disagree with getStatus: setError sets ERROROCCURRED at once, but this also needs
        // the node to report isSet().
        return error != null && error.isSet();
    }

    public TlvNode getError() {
        return error;
    }

    public void setError(TlvNode error) {
        this.error = error;
        // The status follows the error, but a later setStatus call, such as the CANCELLED set in
        // BaseReaderTask.onCancelled, overwrites it and leaves the error in place.
        this.status = ResultStatus.ERROROCCURRED;
    }
    public T getValue(){ return value; }

    public void setStatus(ResultStatus status) {
        this.status = status;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public enum ResultStatus {CANCELLED, CORRECT, ERROROCCURRED};
}
