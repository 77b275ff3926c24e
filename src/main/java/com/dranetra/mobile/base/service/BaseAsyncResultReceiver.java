/*
 * Turns a task's integer outcome into one of the listener's three callbacks. ResultReceiver runs
 * onReceiveResult on the Handler's thread, or on the sending thread when the Handler is null. The
 * listener must be set before the task sends, or the result is logged and lost.
 */
package com.dranetra.mobile.base.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * Hands the outcome of a {@link BaseAsyncRequestTask} to its listener: 0 to onRequestSuccess, -1
 * to onRequestFail and -2 to onRequestCancel.
 */
public class BaseAsyncResultReceiver extends ResultReceiver {

    /**
     * The listener the results are handed to.
     */
    private BaseAsyncRequestTask.AsyncReplyListener listener;

    public BaseAsyncResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(BaseAsyncRequestTask.AsyncReplyListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener == null) {
            Log.w("CNQR.PLATFORM", getClass().getSimpleName() + " // no listener, dropping result");
        } else if (resultCode == 0) {
            listener.onRequestSuccess(resultData);
        } else if (resultCode == -2) {
            listener.onRequestCancel(resultData);
        } else {
            // Any code other than 0 and -2 counts as failure.
            listener.onRequestFail(resultData);
        }
    }
}
