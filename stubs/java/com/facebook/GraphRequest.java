// Stand-in for the Facebook SDK's GraphRequest: the "me" request, answered on the main looper with the token's user.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    // The answer always holds id and email, whatever fields are asked for.
    public void setParameters(Bundle parameters) {
    }

    /**
     * Returns nothing and makes no network call here; the SDK returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = AccessToken.getCurrentAccessToken();
                // A token counts as valid only while its string matches the current token's; no
                // server is asked.
                if (accessToken == null || current == null || !current.token.equals(accessToken.token)) {
                    // 190: the token is no longer valid (the user signed out).
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError(190, 0,
                            "Error validating access token: the session is invalid")));
                    return;
                }
                JSONObject me = new JSONObject();
                try {
                    me.put("id", accessToken.userId);
                    me.put("email", accessToken.email);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                callback.onCompleted(me, new GraphResponse(null));
            }
        });
    }
}
