/*
 * Stand-in for Google Play services' GoogleApiClient (not served here): connects at once and tells
 * the APIs it was built with.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<Api> mApis = new ArrayList<>();
        private ConnectionCallbacks mCallbacks;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // Only the last callbacks given are kept, unlike the public builder, which keeps each
            // one added.
            mCallbacks = callbacks;
            return this;
        }

        /**
         * The listener is ignored in this stub, unlike the public builder, which keeps it.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder mBuilder;
    private volatile boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mBuilder = builder;
    }

    public ConnectionResult blockingConnect() {
        if (!mConnected) {
            mConnected = true;
            for (Api api : mBuilder.mApis) {
                api.onConnected(mBuilder.mContext);
            }
            if (mBuilder.mCallbacks != null) {
                mBuilder.mCallbacks.onConnected(null);
            }
        }
        return new ConnectionResult();
    }

    /**
     * The timeout is ignored in this stub.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return blockingConnect();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        mConnected = false;
    }
}
