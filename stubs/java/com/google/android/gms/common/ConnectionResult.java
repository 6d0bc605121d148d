/*
 * Stand-in for Google Play services' ConnectionResult (not served here). Both devices live in this
 * process, so every connection succeeds.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public boolean isSuccess() {
        return true;
    }
}
