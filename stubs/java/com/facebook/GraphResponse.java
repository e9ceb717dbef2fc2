// Stand-in for the Facebook SDK's GraphResponse: a Graph answer's error, null when it succeeded.
package com.facebook;

/**
 * Holds only the error; the SDK's response also carries the returned JSON.
 */
public class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
