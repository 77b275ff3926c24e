package com.dranetra.mobile.niftyservice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dranetra.mobile.base.service.BaseAsyncResultReceiver;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
 * Fetches a single device record with GET from
 * applications/{appId}/users/{userId}/devices/{deviceId}.
 */
public class GetDeviceTask extends NiftyAsyncRequestTask {

    private String serviceEndPoint;

    public static final String CLS_TAG = GetDeviceTask.class.getSimpleName();

    /**
     * Constructor that initializes the endpoint, based on the application id. Please note that constructor contains an
     * app Id to build the end point.
     * 
     * @param context
     *            the calling Android Activity context
     * @param requestId
     *            a unique request identifier.
     * @param receiver
     *            the calling Activity's result receiver.
     * @param userId
     *            the user id.
     * @param deviceID
     *            the device id.
     */
    public GetDeviceTask(Context context, String requestId, BaseAsyncResultReceiver receiver, String userId,
            String deviceID) {
        super(context, requestId, receiver);

        //Check if userid or deviceId are null or empty
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceID)) {
            Log.e("CNQR.PLATFORM", CLS_TAG + ".GetDeviceTask: userId or deviceId is null or empty, cancelling request.");
            // Only flags the request with -2 and does not return, so the endpoint is still
            // assembled from the values given.
            resultCode = -2;
        }

        // Get the application identifier.
        String theAppId = NiftyProperties.getAppID();
        // In this constructor the app id comes from NiftyProperties. The explicit constructor
        // receives it as a parameter instead.
        if (TextUtils.isEmpty(theAppId)) {
            Log.e("CNQR.PLATFORM", CLS_TAG
                    + ".GetDeviceTask: app Id is not set in NiftyProperties, cancelling request.");
            resultCode = -2;
        }

        // Build-up the retrieve endpoint e.g.
        // applications/{applicationid}/users/{userid}/devices/{deviceid}
        serviceEndPoint = "applications/" + theAppId + "/users/" + userId + "/devices/" + deviceID;
    }

    /**
     * Constructor that initializes the endpoint, based on the application id.
     * 
     * @param context
     *            the calling Android Activity context
     * @param requestId
     *            a unique request identifier.
     * @param receiver
     *            the calling Activity's result receiver.
     * @param userId
     *            the user id.
     * @param deviceID
     *            the device id.
     * @param apiKey
     *            the developer api key
     * @param appId
     *            the application id
     * @param server
     *            the name of the server.
     * @param useSSL
     *            flag to use https when true, otherwise false.
     * @param port
     *            port value to use.
     * @param version
     *            version value to use.
     */
    public GetDeviceTask(Context context, String requestId, BaseAsyncResultReceiver receiver, String userId,
            String deviceID, String apiKey, String appId, String server, boolean useSSL, int port, String version) {
        // The app id argument is used as passed, with no empty check, unlike the NiftyProperties
        // constructor.
        super(context, requestId, receiver, apiKey, appId, server, useSSL, port, version);

        //Check if userid or deviceId are null or empty
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceID)) {
            Log.e("CNQR.PLATFORM", CLS_TAG + ".GetDeviceTask: userId or deviceId is null or empty, cancelling request.");
            resultCode = -2;
        }

        // Build-up the retrieve endpoint e.g.
        // applications/{applicationid}/users/{userid}/devices/{deviceid}
        serviceEndPoint = "applications/" + appId + "/users/" + userId + "/devices/" + deviceID;
    }

    @Override
    protected void configureConnection(HttpURLConnection conn) {
        super.configureConnection(conn);
        try {
            // Runs after super.configureConnection(), so GET replaces any method the base set. If
            // this throws, the connection keeps its previous method.
            conn.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getServiceEndPoint() {
        return serviceEndPoint;
    }
}
