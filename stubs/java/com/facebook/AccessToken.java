// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token; a test signs a user in with setCurrentAccessToken.
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    final String token;
    final String userId;
    /**
     * Unlike the SDK's token, this one carries the user's email.
     */
    final String email;

    public AccessToken(String token, String userId, String email) {
        this.token = token;
        this.userId = userId;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
