/*
 * Stand-in for Google Play services' Api (not served here): an API that a GoogleApiClient is built
 * with, told when that client connects.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class Api {
    protected void onConnected(Context context) {
    }
}
