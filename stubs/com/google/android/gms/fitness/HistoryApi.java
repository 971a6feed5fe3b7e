// Stand-in for Google Fit's HistoryApi: a plain store of recorded step data; readDailyTotal sums
// today's records (local midnight to now).
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.result.DailyTotalResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryApi {
    private final List<long[]> steps = new ArrayList<>();

    /** Records steps taken at timeMillis, as the device's step counter does. */
    public synchronized void recordSteps(long timeMillis, int count) {
        steps.add(new long[] {timeMillis, count});
    }

    public PendingResult<DailyTotalResult> readDailyTotal(GoogleApiClient client, DataType dataType) {
        DataSet total = new DataSet(dataType);
        // Only step counts are summed; any other type yields an empty set here, unlike Google Fit.
        if (dataType == DataType.TYPE_STEP_COUNT_DELTA) {
            long now = System.currentTimeMillis();
            Calendar midnight = Calendar.getInstance();
            midnight.setTimeInMillis(now);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            long sum = 0;
            boolean any = false;
            synchronized (this) {
                for (long[] r : steps) {
                    if (r[0] >= midnight.getTimeInMillis() && r[0] <= now) {
                        sum += r[1];
                        any = true;
                    }
                }
            }
            if (any) {
                total.add((int) sum);
            }
        }
        DailyTotalResult result = new DailyTotalResult(Status.RESULT_SUCCESS, total);
        // The result is ready at once, so await ignores its timeout; the real call can time out or
        // fail.
        return (time, unit) -> result;
    }
}
