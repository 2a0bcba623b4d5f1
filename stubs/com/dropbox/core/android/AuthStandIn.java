/*
 * Stand-in for Dropbox's sign-in (com.dropbox.core.android.Auth), an outside service that
 * can't be had here. Sign-in happens at once, locally: a made-up token is kept in memory.
 */
package com.dropbox.core.android;

import android.content.Context;

import java.util.UUID;

public final class AuthStandIn {

    private static volatile String token;

    private AuthStandIn() {
    }

    /** Signs in at once: stores the token "local-" + appKey + "-" + a random UUID. */
    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "local-" + appKey + "-" + UUID.randomUUID();
    }

    /** The token from the last sign-in, or null when no sign-in was started. */
    public static String getOAuth2Token() {
        return token;
    }
}
