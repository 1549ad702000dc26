// Stand-in for Google Play services' PendingResult, not the real SDK: the stand-in APIs know their
// result at once, and the callback gets it posted on the main looper, as the real one delivers it.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R result;

    /**
     * Stand-in only (the real class is abstract and made by the API calls).
     */
    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
