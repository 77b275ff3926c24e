package com.dranetra.mobile.niftyservice;

import android.os.Bundle;

import com.dranetra.mobile.base.service.BaseAsyncRequestTask;

/**
 * An implementation of {@link BaseAsyncRequestTask.AsyncReplyListener} for {@link NiftyService}.
 * 
 */
public class NiftyListener implements BaseAsyncRequestTask.AsyncReplyListener {

    public NiftyService niftyService;

    /**
     * Contains the initial result or result overwrites.
     */
    private AsyncRequestResult result;

    private String userId;
    private String deviceString;

    /**
     * Contains a boolean flag indicating finish of the request processing.
     */
    public volatile boolean finishedRequest = false;

    public NiftyListener(AsyncRequestResult result, NiftyService niftyService, String userId, String deviceString) {
        this.result = result;
        this.niftyService = niftyService;
        this.userId = userId;
        this.deviceString = deviceString;
    }

    public NiftyListener() {
        this(null, null, null, null);
    }

    /**
     * This sets the flag to false, so isProcessing returns true again until the next result is
     * stored.
     */
    public void finishRequest() {
        finishedRequest = false;
    }

    /**
     * Used to determine request processing state.
     * 
     * @return boolean flag true means request currently processing, false otherwise.
     */
    public boolean isProcessing() {
        return !finishedRequest;
    }

    /**
     * Returns the result of the service request.
     * 
     * @return
     */
    public AsyncRequestResult getResult() {
        return result;
    }

    /**
     * Put the response data into an object for retreival by the client.
     */
    @Override
    public void onRequestSuccess(Bundle resultData) {
        // The codes 0, -1 and -2 match the success, failure and cancel codes used by the tasks.
        storeResult(resultData, 0);
    }

    /**
     * Put the response data into an object for retreival by the client.
     */
    @Override
    public void onRequestFail(Bundle resultData) {
        storeResult(resultData, -1);
    }

    /**
     * Put the response data into an object for retreival by the client.
     */
    @Override
    public void onRequestCancel(Bundle resultData) {
        storeResult(resultData, -2);
    }

    /**
     * Used to build a declarative object of the response data.
     * 
     * @param responseData
     * @param responseCode
     */
    private void storeResult(Bundle responseData, int responseCode) {
        // A listener built with the no-arg constructor creates its result lazily on the first
        // callback.
        if (result == null) {
            result = new AsyncRequestResult();
        }
        // A cancel from NiftyService.cancelRequest carries a null bundle and still keeps its code.
        result.resultCode = responseCode;
        result.resultData = responseData;
        // Count down releases any pending await 'call' on the fetch method.
        result.countDown();

        // Close down the handler's thread.
        niftyService.closeHandlerThread();

        // The flag is set last, after the handler thread is closed, so isProcessing turns false
        // only once the result is stored.
        finishedRequest = true;
    }

    public void cleanup() {
    }

}
