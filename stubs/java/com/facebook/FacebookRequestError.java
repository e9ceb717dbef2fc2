// Stand-in for the Facebook SDK's FacebookRequestError: why a Graph request failed.
package com.facebook;

/**
 * Keeps only the code, subcode and message, unlike the SDK's richer error.
 */
public class FacebookRequestError {
    private final int errorCode;
    private final int subErrorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, int subErrorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
