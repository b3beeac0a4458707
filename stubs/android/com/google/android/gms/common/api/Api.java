// Stand-in for Play services' Api: names one API a GoogleApiClient is built to use.
package com.google.android.gms.common.api;

public final class Api {
}
