// Stand-in for the Facebook SDK (sign-in and analytics service): the Graph's /me (with the fields asked for) and
// /me/friends, answered on the main thread from the signed-in account, or with an error when the
// token is no longer the current one.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers from the token's stored account, with no network request. The SDK sends the request
     * to the Graph API and reports its answer.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
                    GraphResponse error = new GraphResponse();
                    if (objectCallback != null) objectCallback.onCompleted(null, error);
                    else arrayCallback.onCompleted(null, error);
                } else if (objectCallback != null) {
                    objectCallback.onCompleted(me(), new GraphResponse());
                } else {
                    JSONArray friends = accessToken.account.optJSONArray("friends");
                    arrayCallback.onCompleted(friends != null ? friends : new JSONArray(), new GraphResponse());
                }
            }
        });
    }

    /** The account's id and the fields asked for that it has. */
    private JSONObject me() {
        JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.account.optString("id"));
            // When no fields are asked for, only the id is given. The Graph API returns the id and
            // name by default.
            for (String field : parameters.getString("fields", "").split(",")) {
                if (accessToken.account.has(field.trim())) me.put(field.trim(), accessToken.account.get(field.trim()));
            }
        } catch (org.json.JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return me;
    }
}
