/*
 * Always returns null, which is StatsHandler's default of no user identifier.
 */
package io.lanveno.android.sdk.stats;

import android.content.Context;

public class NullIDDetector implements UniqueUserDetector {

    @Override
    public String getUserID(Context context) {
        return null;
    }
}
