package com.dranetra.mobile.niftyservice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dranetra.mobile.base.service.BaseAsyncResultReceiver;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.json.JSONException;

/**
 * Fetches one notification with GET from
 * applications/{appId}/users/{userId}/notifications/{notificationId}. It copies the fields into
 * resultData.
 */
public class GetNotificationTask extends NiftyAsyncRequestTask {

    public static final String CLS_TAG = GetNotificationTask.class.getSimpleName();

    private String serviceEndPoint;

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
     * @param notificationId
     *            the notification id.
     */
    public GetNotificationTask(Context context, String requestId, BaseAsyncResultReceiver receiver, String userId,
            String notificationId) {
        super(context, requestId, receiver);

        //Check if userid or notificationId are null or empty
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(notificationId)) {
            Log.e("CNQR.PLATFORM", CLS_TAG
                    + ".GetNotificationTask: userId or notificationId is null or empty, cancelling request.");
            // Only flags the request with -2 and does not return, so the endpoint below is still
            // assembled.
            resultCode = -2;
        }

        // Get the application identifier.
        String theAppId = NiftyProperties.getAppID();
        // In this constructor the app id comes from NiftyProperties. The explicit constructor
        // receives it directly.
        if (TextUtils.isEmpty(theAppId)) {
            Log.e("CNQR.PLATFORM", CLS_TAG
                    + ".GetNotificationTask: app Id is not set in NiftyProperties, cancelling request.");
            resultCode = -2;
        }

        // Build-up the retrieve endpoint e.g.
        // applications/{applicationid}/users/{userid}/notifications/{notificationid}
        serviceEndPoint = "applications/" + theAppId + "/users/" + userId + "/notifications/"
                + notificationId;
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
     * @param notificationId
     *            the notification id.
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
    public GetNotificationTask(Context context, String requestId, BaseAsyncResultReceiver receiver, String userId,
            String notificationId, String apiKey, String appId, String server, boolean useSSL, int port, String version) {
        // The app id argument is used as given, with no empty check.
        super(context, requestId, receiver, apiKey, appId, server, useSSL, port, version);

        //Check if userid or notificationId are null or empty
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(notificationId)) {
            Log.e("CNQR.PLATFORM", CLS_TAG + ".GetNotificationTask: userId or deviceId is null or empty, cancelling request.");
            resultCode = -2;
        }

        // Build-up the retrieve endpoint e.g.
        // applications/{applicationid}/users/{userid}/notifications/{notificationid}
        serviceEndPoint = "applications/" + appId + "/users/" + userId + "/notifications/"
                + notificationId;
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
    protected int onPostParse() {
        int retVal = 0;
        // length() counts keys, so an empty object {} is treated like no response and returns -1.
        if (response != null && response.length() > 0) {

            // Bundle.getInt gives 0 when the status key is absent, so that case also counts as
            // success. Any code below 300 takes this branch.
            if (resultData.getInt("request.http.status.code") < 300) {
                try {
                    // All six fields are required in this order. The first missing one throws and
                    // stops the copy, leaving earlier fields in resultData and retVal at 0.
                    resultData.putString("userid", response.getString("userid"));
                    resultData.putString("created", response.getString("created"));
                    resultData.putString("payload", response.getString("payload"));
                    resultData.putString("applicationid", response.getString("applicationid"));
                    resultData.putString("result", response.getString("result"));
                    resultData.putString("notificationid",
                            response.getString("notificationid"));

                    // read is optional and is copied only when the response has it.
                    if (response.has("read")) {
                        String value = response.getString("read");
                        resultData.putString("read", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    resultData.putString("statusCode", response.getString("statusCode"));
                    resultData.putString("error", response.getString("error"));
                    resultData.putString("message", response.getString("message"));

                    // validation and attributes are optional here. The has() guards keep a missing
                    // one from aborting the copy of the other.
                    if (response.has("validation")) {
                        String validation = response.getString("validation");
                        resultData.putString("validation", validation);
                    }
                    if (response.has("attributes")) {
                        String attributes = response.getString("attributes");
                        resultData.putString("attributes", attributes);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {
            retVal = -1;
            Log.e("CNQR.PLATFORM", CLS_TAG + ".onPostParse: No JSON parameters in response");
        }
        return retVal;
    }


    @Override
    protected String getServiceEndPoint() {
        return serviceEndPoint;
    }
}
