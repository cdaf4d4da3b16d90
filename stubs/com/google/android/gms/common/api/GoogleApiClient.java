/*
 * Stand-in for Google Play services (see README): the real client talks only to the Play services
 * app on a device, which no host here has. connect() reports onConnected on the main thread; the
 * location itself comes from Android's LocationManager (see LocationServices).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        mContext = context.getApplicationContext();
        mCallbacks = callbacks;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallbacks != null) { mCallbacks.onConnected(null); }
            }
        });
    }

    public static class Builder {
        private final Context mContext;
        private ConnectionCallbacks mCallbacks;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        /** No connection of the stand-in fails, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** The stand-in serves only LocationServices.API. */
        public Builder addApi(Object api) {
            return this;
        }

        /**
         * Builds even when addApi was never called, unlike Play services, whose build() rejects a
         * builder with no API added.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }
}
