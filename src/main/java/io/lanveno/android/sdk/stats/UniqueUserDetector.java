/*
 * Maps a Context to a user identifier string, which may be null.
 */
package io.lanveno.android.sdk.stats;

import android.content.Context;

public interface UniqueUserDetector {
    String getUserID(Context context);
}
