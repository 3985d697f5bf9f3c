package com.quatatec.turningtool.exception;

/**
* <code>WSException</code> is the error object returned by turningtool service.
*/
public class WSException extends RuntimeException {
    // Serial Version ID
    private static final long serialVersionUID = 1L;
    // Error fault
    private WSFault fault;
    // Message
    private String errorMessage;

    /**
     * The message is kept only in errorMessage and is never passed to RuntimeException, so
     * getMessage() returns null. Read getErrorMessage() instead.
     */
    public WSException(WSFault fault, String message) {
        this.fault = fault;
        this.errorMessage = message;
    }

    /**
     * @param fault
     *            the fault to set
     */
    public void setFault(WSFault fault) {
        this.fault = fault;
    }

    /**
     * @return the fault
     */
    public WSFault getFault() {
        return fault;
    }

    /**
     * @param errorMessage
     *            the errorMessage to set
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
