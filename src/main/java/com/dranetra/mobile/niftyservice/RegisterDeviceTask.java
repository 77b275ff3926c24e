package com.dranetra.mobile.niftyservice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dranetra.mobile.base.service.BaseAsyncResultReceiver;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the asynchronous task to register the user against the Nifty
 * service.
 * 
 */
public class RegisterDeviceTask extends NiftyAsyncRequestTask {

    /**
     * Contains the class tag.
     */
    private static final String CLS_TAG = RegisterDeviceTask.class.getSimpleName();

    /**
     * Contains the user ID.
     */
    protected String userId;

    /**
     * Contains the service end-point to which the request is to be made.
     */
    private String serviceEndPoint;
    
    /**
     * Contains the device token.
     */
    protected String deviceToken;

    /**
     * The static properties are checked here and the task is cancelled with -2 if any is empty,
     * yet the end-point is still built from them.
     */
    public RegisterDeviceTask(Context context, String requestId,
            BaseAsyncResultReceiver receiver, String userId, String deviceToken) {
        super(context, requestId, receiver);
        String nullSafeAppId = NiftyProperties.getAppID();
        if (TextUtils.isEmpty(NiftyProperties.getApiKey())
                || TextUtils.isEmpty(nullSafeAppId)
                || TextUtils.isEmpty(NiftyProperties.getServerAddress())) {
            resultCode = -2;
        }
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceToken)) {
            Log.e("CNQR.PLATFORM", CLS_TAG
                    + ".RegisterDeviceTask: some parameters are null or empty, cancelling request.");
            resultCode = -2;
        } else {
            this.userId = userId;
            this.deviceToken = deviceToken;
        }
        // Each task keeps its own end-point, so tasks built before the first runs do not share
        // it. Example: app a1 and user u1 give applications/a1/users/u1/devices.
        serviceEndPoint = "applications/" + nullSafeAppId + "/users/"
                + userId + "/devices";
    }

    public RegisterDeviceTask(Context context, String requestId,
            BaseAsyncResultReceiver receiver, String userId,
            String deviceToken, String apiKey, String appId, String server,
            boolean useSSL, int port, String versionNumber) {
        super(context, requestId, receiver, apiKey, appId, server, useSSL, port, versionNumber);
        if (TextUtils.isEmpty(userId)
                || TextUtils.isEmpty(deviceToken)) {
            Log.e("CNQR.PLATFORM", CLS_TAG
                    + ".RegisterDeviceTask: some parameters are null or empty, cancelling request.");
            resultCode = -2;
        } else {
            this.userId = userId;
            this.deviceToken = deviceToken;
        }
        // With a null appId or userId the text null lands in the path.
        serviceEndPoint = "applications/" + appId + "/users/" + userId + "/devices";
    }

    /**
     * Will construct the Nifty service end-point.
     */
    @Override
    protected String getServiceEndPoint() {
        return serviceEndPoint;
    }

    /**
     * POST is set after the shared headers. A ProtocolException is only printed, and the
     * connection keeps its previous method.
     */
    @Override
    protected void configureConnection(HttpURLConnection cnx) {
        super.configureConnection(cnx);
        try {
            cnx.setRequestMethod("POST");
        } catch (ProtocolException pe) {
            pe.printStackTrace();
        }
    }

    /**
     * Will construct the POST body.
     * 
     */
    @Override
    protected String getPostBody() {
        JSONObject postData = new JSONObject();
        try {
            // Example body: {"devicetoken":"t1","platform":"ANDROID"}. The user id travels in the
            // URL, not in the body.
            postData.put(DEVICETOKEN_KEY, deviceToken);
            postData.put(PLATFORM_KEY, PLATFORM_VALUE);
        } catch (JSONException jsonExc) {
            jsonExc.printStackTrace();
        }
        return postData.toString();
    }

}
