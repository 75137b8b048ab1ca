/*
 * Stand-in for the Facebook sign-in service (a sign-in service is not rebuilt): a plain
 * replacement that starts a sign-in activity for result and turns its answer into the callbacks.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
