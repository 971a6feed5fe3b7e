// Stand-in for Google Play services' com.google.android.gms.common.api.Api: names an API a
// GoogleApiClient is built with (Wearable.API, LocationServices.API, Fitness.*_API).
package com.google.android.gms.common.api;

public final class Api {
}
