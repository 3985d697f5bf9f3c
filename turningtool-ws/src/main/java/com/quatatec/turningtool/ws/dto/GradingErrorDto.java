/*
 * Carries the result of a grading call for one item title and device id, and is the return value
 * of the grading response beans; the error message holds NO_ERROR unless the three-argument
 * constructor or the setter replaces it.
 */
package com.quatatec.turningtool.ws.dto;

public class GradingErrorDto {
    public static final String NO_ERROR = "NO_ERROR";

    private String itemTitle;
    private String deviceId;
    /**
     * Starts as the NO_ERROR constant rather than null, so the no-argument and two-argument
     * constructors both build a result that reads as success.
     */
    private String errorMessage = NO_ERROR;

    public GradingErrorDto() {
    }

    public GradingErrorDto(String itemTitle, String deviceId) {
        this.itemTitle = itemTitle;
        this.deviceId = deviceId;
    }

    public GradingErrorDto(String itemTitle, String deviceId, String errorMessage) {
        // Runs the two-argument constructor first and then overwrites the default; passing null
        // here leaves the message null, not NO_ERROR.
        this(itemTitle, deviceId);
        this.errorMessage = errorMessage;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
