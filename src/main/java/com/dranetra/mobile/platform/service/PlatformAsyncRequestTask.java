/*
 * Adds an optional context and a user-agent builder to the base request task, and leaves URL,
 * connection setup, body and parsing to subclasses.
 */
package com.dranetra.mobile.platform.service;

import android.content.Context;
import android.os.Build;

import com.dranetra.mobile.base.service.BaseAsyncRequestTask;
import com.dranetra.mobile.base.service.BaseAsyncResultReceiver;

/**
 * Platform request task: adds the calling context and the user agent to {@link BaseAsyncRequestTask}.
 */
public abstract class PlatformAsyncRequestTask extends BaseAsyncRequestTask {

    /**
     * The calling context, may be null.
     */
    protected Context context;

    /**
     * @param context
     *            the calling context, may be null.
     * @param resultCode
     *            the initial result code.
     * @param receiver
     *            the receiver of the outcome.
     */
    public PlatformAsyncRequestTask(Context context, int resultCode, BaseAsyncResultReceiver receiver) {
        super(resultCode, receiver);
        this.context = context;
    }

    /**
     * @return a user agent made of the app's package, when a context is given, and the device's
     *         Android release and model.
     */
    protected String getUserAgent() {
        // Without a context the package part and its trailing space are both dropped, giving
        // "Android/<release> (<manufacturer> <model>)". With a context the package name and a
        // space come first.
        String app = (context != null) ? context.getPackageName() + " " : "";
        return app + "Android/" + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }
}
