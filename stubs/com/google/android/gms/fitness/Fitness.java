// Stand-in for Google Play services' Google Fit entry point (sensors and history APIs).
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness {
    public static final Api SENSORS_API = new Api();
    public static final Api HISTORY_API = new Api();
    public static final HistoryApi HistoryApi = new HistoryApi();
}
