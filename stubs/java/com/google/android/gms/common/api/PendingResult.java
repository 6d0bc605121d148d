/*
 * Stand-in for Google Play services' PendingResult (not served here): the result of a call, ready
 * at once because both devices live in this process.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
