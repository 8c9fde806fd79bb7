// Stand-in for the Facebook SDK (sign-in and analytics service): the signed-in account's token, with the account's
// data that the Graph answers from.
package com.facebook;

import org.json.JSONObject;

import java.util.UUID;

public class AccessToken {
    private static AccessToken current;

    private final String token = UUID.randomUUID().toString();
    final JSONObject account;

    public AccessToken(JSONObject account) {
        this.account = account;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
