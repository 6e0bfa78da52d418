/*
 * Result holder for an operation: status, optional message, ErrorResult and typed data. A new
 * result starts as CORRECT. setError also switches the status to ERROROCCURRED, and a later
 * setStatus can override either.
 */
package com.oblevex.justinmobile.obscured;

public class OperationResult<T> {

    public enum Status {
        CANCELLED, CORRECT, ERROROCCURRED
    }

    private Status status;
    private String message;
    private ErrorResult error;
    private T data;

    public OperationResult() {
        this.status = Status.CORRECT;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean hasError() {
        // Looks only at the error object, not at the status. An ErrorResult whose isError is false
        // leaves this false even though the status is ERROROCCURRED.
        return (error != null && error.isError());
    }

    public ErrorResult getError() {
        return error;
    }

    public void setError(final ErrorResult error) {
        this.error = error;
        this.status = Status.ERROROCCURRED;
    }

    public T getData() {
        return data;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    public void setData(final T data) {
        this.data = data;
    }
}
