/*
 * Checked exception holding a message, a request id and an error code. The one- and two-argument
 * constructors chain down to the three-argument one, passing empty strings for the values they
 * lack, and toString joins all three after a fixed bracketed tag.
 */
package com.android.logupload;

public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;
    private String requestId;
    private String errorCode;

    public ApiException(String message) {
        this(message, "");
    }

    public ApiException(String message, String requestId) {
        this(message, requestId, "");
    }

    public ApiException(String message, String requestId, String errorCode) {
        super(message);
        this.requestId = requestId;
        this.errorCode = errorCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "[TencentCloudSDKException]" +
                "code: " + this.getErrorCode()
                + " message:" + this.getMessage()
                + " requestId:" + this.getRequestId();
    }
}
