package com.dranetra.mobile.niftyservice;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

/**
 * An object that is used to synchronously collect the results from a Nifty request task.
 */
public class AsyncRequestResult extends CountDownLatch {

    private static final long serialVersionUID = 1L;

    /**
     * Contains the result code of the Nifty request task.
     */
    public int resultCode;

    /**
     * Contains additional data from the request to be delivered to the waiting caller.
     */
    public Bundle resultData;

    /**
     * A count of one means the first countDown() releases every thread waiting in await(). Later
     * calls change nothing.
     */
    public AsyncRequestResult() {
        super(1);
    }

}
