/*
 * Stand-in for Google Play services (see README): the real client talks only to the Play services
 * app on a device, which no host here has. Only the members that LocationManager calls.
 */
package com.google.android.gms.common;

/**
 * Empty here, unlike Play services, where ConnectionResult carries an error code and a resolution.
 */
public class ConnectionResult {
}
