package com.dranetra.mobile.niftyservice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dranetra.mobile.base.service.BaseAsyncResultReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists every device for one user with GET from applications/{appId}/users/{userId}/devices. A
 * success body is an array, so it is kept apart from the single-object response.
 */
public class GetDevicesTask extends NiftyAsyncRequestTask {

    private static final String CLS_TAG = "GetDevicesTask";

    private String serviceEndPoint;

    /**
     * Holds the device array on success. It is null whenever the body parsed as an error object.
     */
    protected JSONArray getResponse;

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
     */
    public GetDevicesTask(Context context, String requestId, BaseAsyncResultReceiver receiver, String userId) {
        super(context, requestId, receiver);

        // Check the user identifier.
        if (TextUtils.isEmpty(userId)) {
            Log.e("CNQR.PLATFORM", CLS_TAG + ".GetDevicesTask: userId is null or empty, cancelling request.");
            // Only flags the request with -2 and does not return, so the endpoint below is still
            // built.
            resultCode = -2;
        }

        // Get the application identifier.
        String theAppId = NiftyProperties.getAppID();
        // In this constructor the app id comes from NiftyProperties. The explicit constructor
        // takes it as an argument.
        if (TextUtils.isEmpty(theAppId)) {
            Log.e("CNQR.PLATFORM", CLS_TAG
                    + ".GetDevicesTask: app Id is not set in NiftyProperties, cancelling request.");
            resultCode = -2;
        }
        // Build-up the endpoint e.g.
        // applications/{applicationid}/users/{userid}/devices
        serviceEndPoint = "applications/" + theAppId + "/users/" + userId + "/devices";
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
    public GetDevicesTask(Context context, String requestId, BaseAsyncResultReceiver receiver, String userId,
            String apiKey, String appId, String server, boolean useSSL, int port, String version) {
        // The app id argument is used as given, with no empty check.
        super(context, requestId, receiver, apiKey, appId, server, useSSL, port, version);
        // Check the user identifier.
        if (TextUtils.isEmpty(userId)) {
            Log.e("CNQR.PLATFORM", CLS_TAG + ".GetDevicesTask: userId is null or empty, cancelling request.");
            resultCode = -2;
        }
        // Build-up the endpoint e.g.
        // applications/{applicationid}/users/{userid}/devices
        serviceEndPoint = "applications/" + appId + "/users/" + userId + "/devices";
    }

    @Override
    protected void configureConnection(HttpURLConnection conn) {
        super.configureConnection(conn);
        try {
            conn.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getServiceEndPoint() {
        return serviceEndPoint;
    }

    @Override
    protected int parseStream(InputStream is) {
        // Returns 0 after a parse, or -1 when the stream is null or the body is not valid JSON.
        // The stream is closed in either parse outcome.
        int retVal = 0;
        String message;
        if (is != null) {
            try {
                message = gatherMessage(is);

                // A successful response is a JSON array, an error response is a JSON object.
                if (message.startsWith("[")) {
                    getResponse = new JSONArray(message);
                    // Clears the other holder so that only one of getResponse and response is set
                    // after a parse.
                    response = null;
                } else {
                    getResponse = null;
                    response = new JSONObject(message);
                }

            } catch (JSONException e) {
                Log.e("CNQR.PLATFORM", CLS_TAG + ".parseStream: Error reading input stream", e);
                retVal = -1;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                        is = null;
                    } catch (IOException ioExc) {
                        Log.e("CNQR.PLATFORM", CLS_TAG + ".parseStream: I/O exception closing input stream.", ioExc);
                    }
                }
            }
        } else {
            Log.e("CNQR.PLATFORM", CLS_TAG + ".parseStream: input stream null, cannot parse.");
            retVal = -1;
        }
        return retVal;
    }

    @Override
    protected int onPostParse() {
        int retVal = 0;
        // Either holder counts as a response. Which one is set depends on the body's first
        // character, not on the HTTP status.
        if (getResponse != null || response != null) {

            // Bundle.getInt returns 0 for an absent key, so a missing status counts as success.
            // Any code below 300 takes this branch.
            if (resultData.getInt("request.http.status.code") < 300) {
                // A success body that is an object holds no device list.
                if (getResponse == null) {
                    return -1;
                }

                // Keys follow array position, and entries that are not objects are skipped without
                // renumbering. For example, [{a}, 5, {b}] yields Device_0 and Device_2 but no
                // Device_1.
                for (int i = 0; i < getResponse.length(); i++) {
                    JSONObject deviceJson = getResponse.optJSONObject(i);
                    if (deviceJson != null) {
                        resultData.putString("Device_" + i, deviceJson.toString());
                    }
                }

            } else {
                try {
                    // getString throws on a missing key, which stops the copying. Keys already put
                    // stay in resultData and retVal remains 0.
                    resultData.putString("statusCode", response.getString("statusCode"));
                    resultData.putString("error", response.getString("error"));
                    resultData.putString("message", response.getString("message"));

                    // validation and attributes are optional; optString gives "" when absent.
                    String validation = response.optString("validation");
                    if (validation != null && !TextUtils.isEmpty(validation)) {
                        resultData.putString("validation", validation);
                    }

                    String attributes = response.optString("attributes");
                    if (attributes != null && !TextUtils.isEmpty(attributes)) {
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
}
