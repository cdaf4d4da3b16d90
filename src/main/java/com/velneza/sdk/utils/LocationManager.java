/*
 * Holds a Google Play services client for the fused location API and exposes its last known
 * location. with builds the client and starts an asynchronous connect; the connection callbacks
 * set mIsReady, and getLastLocation returns null until onConnected has run and again after a
 * suspension or failure. Any exception while building or connecting is swallowed and leaves
 * mIsReady false, so callers get a null location instead of a crash. with must be called before
 * getInstance, which otherwise throws IllegalStateException. Each call to with replaces the
 * instance with a new client.
 */
package com.velneza.sdk.utils;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AgLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static LocationManager mInstance;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set to false by the context constructor and true only in onConnected.
     */
    private Boolean mIsReady;

    private LocationManager() {}

    private LocationManager(Context context) {
        mIsReady = false;

        try {
            mGoogleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            mGoogleApiClient.connect();
        } catch (Exception ignored) {
            // ignore any Google play services exceptions to prevent crashes
        }
    }

    public static LocationManager getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("Initialize location manger using LocationManager.with(...) before usage");
        }

        return mInstance;
    }

    public static void with(Context context) {
        // Rejects a null context before the client builder is reached.
        if (context == null) { throw new NullPointerException(); }
        mInstance = new LocationManager(context);
    }

    @Nullable
    public Location getLastLocation() {
        // Even a connected client returns null when no location is known yet.
        return mIsReady ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        mIsReady = true;
        Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (loc != null) {
            AgLog.d("Location services connected with location lat=" + loc.getLatitude() + " lon=" + loc.getLongitude());
        } else {
            AgLog.d("Location services connected, but no location could be read");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mIsReady = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mIsReady = false;
    }
}
