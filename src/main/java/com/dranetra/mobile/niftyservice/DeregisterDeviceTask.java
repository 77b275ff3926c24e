package com.dranetra.mobile.niftyservice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dranetra.mobile.base.service.BaseAsyncResultReceiver;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
 * Removes one device registration by sending DELETE to
 * applications/{appId}/users/{userId}/devices/{deviceId}.
 */
public class DeregisterDeviceTask extends NiftyAsyncRequestTask {

    private static final String CLS_TAG = "DeregisterDeviceTask";

    private String serviceEndPoint;

    /**
     * Constructor
     * 
     * @param context
     *            the calling activity context.
     * @param requestId
     *            the request identifier.
     * @param receiver
     *            an asynchronous result receiver
     * @param userId
     *            the Nifty user id.
     * @param deviceID
     *            the Nifty user's device identifier.
     */
    public DeregisterDeviceTask(Context context, String requestId, BaseAsyncResultReceiver receiver,
            String userId, String deviceID) {
        super(context, requestId, receiver);

        // Check the user and device identifiers.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceID)) {
            Log.e("CNQR.PLATFORM", CLS_TAG
                    + ".DeregisterDeviceTask: some parameters are null or empty, cancelling request.");
            // Only flags the request with -2 and does not return, so the endpoint below is still
            // built from the values passed in.
            resultCode = -2;
        }

        // Get the application identifier.
        String theAppId = NiftyProperties.getAppID();
        // In this constructor the app id comes from NiftyProperties. The other constructor takes
        // it as an argument instead.
        if (TextUtils.isEmpty(theAppId)) {
            Log.e("CNQR.PLATFORM", CLS_TAG
                    + ".DeregisterDeviceTask: app Id is not set in NiftyProperties, cancelling request.");
            resultCode = -2;
        }
        // Build-up the endpoint e.g.
        // applications/{applicationid}/users/{userid}/devices/{deviceid}
        serviceEndPoint = "applications/" + theAppId + "/users/" + userId + "/devices/"
                + deviceID;
    }

    /**
     * Constructor with explicit connection settings.
     * 
     * @param context
     *            the calling activity context.
     * @param requestId
     *            the request identifier.
     * @param receiver
     *            an asynchronous result receiver
     * @param userId
     *            the Nifty user id.
     * @param deviceID
     *            the Nifty user's device identifier.
     * @param apiKey
     *            the developer api key
     * @param appId
     *            the application id.
     * @param server
     *            the name of the server.
     * @param useSSL
     *            flag to use https when true, otherwise false.
     * @param port
     *            port value to use.
     * @param version
     *            version value to use.
     */
    public DeregisterDeviceTask(Context context, String requestId, BaseAsyncResultReceiver receiver,
            String userId, String deviceID, String apiKey, String appId, String server,
            boolean useSSL, int port, String version) {
        // Here the app id is used as passed and is not checked for empty, unlike the constructor
        // that reads NiftyProperties.
        super(context, requestId, receiver, apiKey, appId, server, useSSL, port, version);
        // Check the user and device identifiers.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceID)) {
            Log.e("CNQR.PLATFORM", CLS_TAG
                    + ".DeregisterDeviceTask: some parameters are null or empty, cancelling request.");
            resultCode = -2;
        }
        // Build-up the endpoint e.g.
        // applications/{applicationid}/users/{userid}/devices/{deviceid}
        serviceEndPoint = "applications/" + appId + "/users/" + userId + "/devices/"
                + deviceID;
    }


    @Override
    protected String getServiceEndPoint() {
        return serviceEndPoint;
    }

    @Override
    protected void configureConnection(HttpURLConnection conn) {
        super.configureConnection(conn);
        try {
            // Runs after super.configureConnection(), so DELETE replaces any method the base set.
            // If this throws, the connection keeps its previous method.
            conn.setRequestMethod("DELETE");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

}
