// Stand-in for Google Play billing's IabResult (obfuscated names as the code calls them): a response code and its message.
package com.android.vending.billing;

public class IabResult {
    public int a; // response code: 0 ok, -1005 user cancelled

    private final String message;

    IabResult(int response, String message) {
        a = response;
        this.message = message;
    }

    // isSuccess
    public boolean a() {
        return a == 0;
    }

    // isFailure
    public boolean b() {
        return !a();
    }

    @Override
    public String toString() {
        // Appends the bare numeric code, where Google's sample IabResult appends that code's
        // description.
        return "IabResult: " + message + " (response: " + a + ")";
    }
}
