// Stand-in for Google Play services' PendingResult: the result of a call to a GoogleApiClient API,
// fetched with await.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public interface PendingResult<R extends Result> {
    R await(long time, TimeUnit unit);
}
