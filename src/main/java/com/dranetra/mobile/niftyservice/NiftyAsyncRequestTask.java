package com.dranetra.mobile.niftyservice;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dranetra.mobile.base.service.BaseAsyncResultReceiver;
import com.dranetra.mobile.platform.service.PlatformAsyncRequestTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for Nifty requests. Connection values come either from the static NiftyProperties or from
 * the constructor, and selected response headers and JSON fields are copied into resultData.
 */
public abstract class NiftyAsyncRequestTask extends PlatformAsyncRequestTask {

    /**
     * Contains the class tag.
     */
    private static final String CLS_TAG = NiftyAsyncRequestTask.class.getSimpleName();

    /**
     * Can be used as the key for a device token.
     */
    public static final String DEVICETOKEN_KEY = "devicetoken";

    /**
     * Can be used as the key for a registered user id.
     */
    public static final String USER_ID_KEY = "userid";

    /**
     * Can be used as the key for a device updated date.
     */
    public static final String UPDATED_KEY = "updated";

    /**
     * Can be used as the key for a device platform.
     */
    public static final String PLATFORM_KEY = "platform";

    /**
     * Can be used as the key for a registered application id.
     */
    public static final String APP_ID_KEY = "applicationid";

    /**
     * Can be used as the key for a generated ARN.
     */
    public static final String AWS_SNS_ARN_KEY = "aws_sns_arn";

    /**
     * Can be used as the key for a generated device id.
     */
    public static final String DEVICE_ID_KEY = "deviceid";

    /**
     * Can be used as the key for a error status code.
     */
    public static final String STATUS_CODE_KEY = "statusCode";

    /**
     * Can be used as the key for a error.
     */
    public static final String ERROR_KEY = "error";

    /**
     * Can be used as the key for a error message.
     */
    public static final String MESSAGE_KEY = "message";

    /**
     * Can be used as the key for a validate result attribute.
     */
    public static final String ATTRIBUTES_KEY = "attributes";

    /**
     * Can be used as the key for a validate result attribute.
     */
    public static final String VALIDATION_KEY = "validation";

    /**
     * Can be used as the key for a sent date.
     */
    public static final String CREATED_KEY = "created";

    /**
     * Can be used as the key for a read flag.
     */
    public static final String READ_KEY = "read";

    /**
     * Can be used as the key for a payload object.
     */
    public static final String PAYLOAD_KEY = "payload";

    /**
     * Can be used as the key for a result object.
     */
    public static final String RESULT_KEY = "result";

    /**
     * Can be used as the key for a notification id.
     */
    public static final String NOTIFICATION_ID_KEY = "notificationid";

    /**
     * The key for the date response header.
     */
    public static final String HEADER_DATE = "Date";

    /**
     * The key for the content encoding response header.
     */
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

    /**
     * The key for the vary response header.
     */
    public static final String HEADER_VARY = "Vary";

    /**
     * The key for the transfer encoding response header.
     */
    public static final String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";

    /**
     * The key for the WWW-Authenticate response header.
     */
    public static final String HEADER_WWW_AUTHENTICATE = "Www-Authenticate";

    /**
     * The key for the cach control response header.
     */
    public static final String HEADER_CACHE_CONTROL = "Cache-Control";

    /**
     * The key for the connection response header.
     */
    public static final String HEADER_CONNECTION = "Connection";

    /**
     * The key for the Location response header.
     */
    public static final String HEADER_LOCATION = "Location";

    /**
     * The key for the referer header.
     */
    public static final String HEADER_REFERER = "referer";

    /**
     * The key for the sending authority header.
     */
    public static final String HEADER_SENDING_AUTHORITY = "sending_authority";

    /**
     * The key for the request ID header.
     */
    public static final String HEADER_X_REQUEST_ID = "X-Request-Id";

    /**
     * The constant value describing JSON content type character set.
     */
    public static final String CONTENT_TYPE_JSON_CHARSET_UTF8 = "application/json; charset=utf-8";

    /**
     * Can be used as a prefix to a list of Device_ key-values sets.
     */
    public static final String DEVICES_LIST_PREFIX = "Device_";

    /**
     * The constant value used to describe an Android device.
     */
    protected static final String PLATFORM_VALUE = "ANDROID";

    /**
     * The {@link JSONObject} request response object.
     */
    protected JSONObject response;

    /**
     * The request id.
     */
    protected String requestId;

    /**
     * The use API key to sign the request with.
     */
    protected String apiKey;

    /**
     * The use app ID to include as part of the request.
     */
    protected String appId;

    /**
     * The server name.
     */
    protected String server;

    /**
     * The use SSL flag.
     */
    protected boolean useSSL;

    /**
     * The port to connect to.
     */
    protected int port;

    /**
     * The version number to use for the request.
     */
    protected String versionNumber;

    /**
     * The flag indicating whether the credentials are provided by
     * {@link NiftyProperties} or the constructor.
     */
    protected boolean usingNiftyProperties = true;

    /**
     * 
     * @param context
     * @param requestId
     * @param resultReceiver
     */
    public NiftyAsyncRequestTask(Context context, String requestId, BaseAsyncResultReceiver resultReceiver) {
        // Only the request id is stored. usingNiftyProperties stays true, so the URL and headers
        // are later read from NiftyProperties.
        super(context, 0, resultReceiver);
        this.requestId = requestId;
    }

    public NiftyAsyncRequestTask(Context context, String requestId, BaseAsyncResultReceiver resultReceiver,
            String apiKey, String appId, String server, boolean useSSL, int port, String versionNumber) {
        super(context, 0, resultReceiver);
        // From here on, getURL and configureConnection read this task's fields instead of
        // NiftyProperties, even when validation fails and those fields stay null.
        usingNiftyProperties = false;
        this.requestId = requestId;
        // Any empty string or a port below 1 cancels the task with -2 and leaves every connection
        // field unset.
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(server) || TextUtils.isEmpty(versionNumber) || port < 1) {
            Log.e("CNQR.PLATFORM", "NiftyAsyncRequestTask.NiftyAsyncRequestTask: some parameters are null or empty, cancelling request.");
            resultCode = -2;
        } else {
            this.apiKey = apiKey;
            this.appId = appId;
            this.server = server;
            this.useSSL = useSSL;
            this.port = port;
            this.versionNumber = versionNumber;
        }
    }

    /**
     * Will set all the parameters of the request.
     * 
     * @param connection
     */
    protected void configureConnection(HttpURLConnection connection) {
        // The SDK version sent in the 'sending_authority' header is hard coded.
        String niftySDKVersion = "1.0";
        // The value sent is always ANDROID_NIFTY_SDK_V_1.0.
        connection.setRequestProperty(HEADER_SENDING_AUTHORITY, "ANDROID_NIFTY_SDK_V_" + niftySDKVersion);
        connection.setRequestProperty("User-Agent", getUserAgent());
        connection.setRequestProperty("Content-Type", CONTENT_TYPE_JSON_CHARSET_UTF8);
        // The referer is the full request URL, so getURL runs again here and may set resultCode to
        // -2 a second time.
        connection.setRequestProperty(HEADER_REFERER, getURL());
        // The overloads without a request id pass null, and then no X-Request-Id header is sent.
        if (requestId != null) {
            connection.setRequestProperty(HEADER_X_REQUEST_ID, requestId);
        }
        // An empty key does not throw. It only marks the task cancelled with -2, and the remaining
        // headers and timeouts are still applied.
        String nullSafeApiKey = usingNiftyProperties ? NiftyProperties.getApiKey() : apiKey;
        if (!TextUtils.isEmpty(nullSafeApiKey)) {
            connection.addRequestProperty("Authorization", "api_key " + nullSafeApiKey);
        } else {
            Log.e("CNQR.PLATFORM", "NiftyAsyncRequestTask.configureConnection: api key is not set, cancelling request.");
            resultCode = -2;
        }
        // For Android versions after Honeycomb MR2 the HTTP keep alive is disabled explicitly
        // by setting the connection to "close".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            connection.setRequestProperty("Connection", "close");
        }
        // Both values are in milliseconds: 10 s to connect and 30 s to read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
    }

    /**
     * Depending on information supplied via {@link NiftyProperties}, this method will
     * construct the request target URL.
     * 
     * @return String URL
     */
    protected String getURL() {
        // When the server or end-point is missing, the text appended so far is still returned (an
        // empty string if the server is missing), with resultCode set to -2.
        StringBuilder urlStringBuilder = new StringBuilder();

        String nullSafeServer = usingNiftyProperties ? NiftyProperties.getServerAddress() : server;
        if (!TextUtils.isEmpty(nullSafeServer)) {
            String protocol;
            String niftyVersionNumber;
            int niftyPort;

            if (usingNiftyProperties) {
                // getUseSSL returns a Boolean that is unboxed here, so NiftyProperties.setUseSSL
                // must have been called before any property-based request.
                protocol = NiftyProperties.getUseSSL().booleanValue() ? "https://" : "http://";
                niftyVersionNumber = NiftyProperties.getVersionNumber();
                niftyPort = NiftyProperties.getPort();
            }
            else {
                protocol = useSSL ? "https://" : "http://";
                niftyVersionNumber = versionNumber;
                niftyPort = port;
            }
            urlStringBuilder.append(protocol + nullSafeServer);
            urlStringBuilder.append(":" + niftyPort + "/" + niftyVersionNumber
                    + "/");
            // The end-point comes from the subclass. When it is empty, the URL still ends with the
            // version and a slash.
            String endPoint = getServiceEndPoint();
            if (!TextUtils.isEmpty(endPoint)) {
                urlStringBuilder.append(endPoint);
            } else {
                Log.e("CNQR.PLATFORM", "NiftyAsyncRequestTask.getURL: service end-point is not set, cancelling request.");
                resultCode = -2;
            }
        } else {
            Log.e("CNQR.PLATFORM", "NiftyAsyncRequestTask.getURL: server address is not set, cancelling request.");
            resultCode = -2;
        }
        return urlStringBuilder.toString();
    }

    /**
     * Can be overridden by subclasses to allow for a POST request.
     */
    protected String getPostBody() {
        // A POST is only implemented in subclasses.
        return null;
    }

    /**
     * Extracts the response header values, then parses the response body.
     */
    protected int parseStream(HttpURLConnection connection, InputStream responseInputStream) {
        // grab information from the response header.
        String headerVal = connection.getHeaderField(HEADER_X_REQUEST_ID);
        // Only non-empty headers are copied, each under its own header name. An absent header
        // leaves no key in resultData.
        if (headerVal != null && !TextUtils.isEmpty(headerVal)) {
            resultData.putString(HEADER_X_REQUEST_ID, headerVal);
        }
        headerVal = connection.getHeaderField("Content-Type");
        if (headerVal != null && !TextUtils.isEmpty(headerVal)) {
            resultData.putString("Content-Type", headerVal);
        }
        headerVal = connection.getHeaderField(HEADER_DATE);
        if (headerVal != null && !TextUtils.isEmpty(headerVal)) {
            resultData.putString(HEADER_DATE, headerVal);
        }
        headerVal = connection.getHeaderField(HEADER_CONTENT_ENCODING);
        if (headerVal != null && !TextUtils.isEmpty(headerVal)) {
            resultData.putString(HEADER_CONTENT_ENCODING, headerVal);
        }
        headerVal = connection.getHeaderField(HEADER_WWW_AUTHENTICATE);
        if (headerVal != null && !TextUtils.isEmpty(headerVal)) {
            resultData.putString(HEADER_WWW_AUTHENTICATE, headerVal);
        }
        headerVal = connection.getHeaderField(HEADER_TRANSFER_ENCODING);
        if (headerVal != null && !TextUtils.isEmpty(headerVal)) {
            resultData.putString(HEADER_TRANSFER_ENCODING, headerVal);
        }
        headerVal = connection.getHeaderField(HEADER_CACHE_CONTROL);
        if (headerVal != null && !TextUtils.isEmpty(headerVal)) {
            resultData.putString(HEADER_CACHE_CONTROL, headerVal);
        }
        headerVal = connection.getHeaderField(HEADER_CONNECTION);
        if (headerVal != null && !TextUtils.isEmpty(headerVal)) {
            resultData.putString(HEADER_CONNECTION, headerVal);
        }
        headerVal = connection.getHeaderField(HEADER_VARY);
        if (headerVal != null && !TextUtils.isEmpty(headerVal)) {
            resultData.putString(HEADER_VARY, headerVal);
        }
        headerVal = connection.getHeaderField(HEADER_LOCATION);
        if (headerVal != null && !TextUtils.isEmpty(headerVal)) {
            resultData.putString(HEADER_LOCATION, headerVal);
        }
        // Headers are stored before the body is parsed, so they reach resultData even when the
        // JSON parse fails.
        return this.parseStream(responseInputStream);
    }

    /**
     * Will parse the response provided by the server upon request completion.
     * 
     * @param input
     * @return
     */
    protected int parseStream(InputStream input) {
        // Returns 0 on success and -1 when the stream is null or the text is not a JSON object.
        // response is assigned only on success.
        int result = 0;
        if (input == null) {
            Log.e("CNQR.PLATFORM", "NiftyAsyncRequestTask.parseStream: input stream null, cannot parse.");
            result = -1;
        } else {
            try {
                // A read error inside gatherMessage is logged there and yields partial or empty
                // text, and empty text then fails here as JSON.
                String inputString = gatherMessage(input);
                response = new JSONObject(inputString);
            } catch (JSONException jsonExc) {
                Log.e("CNQR.PLATFORM", "NiftyAsyncRequestTask.parseStream: Error reading input stream", jsonExc);
                result = -1;
            } finally {
                // The stream is closed on both outcomes. A failure to close is only logged and
                // does not change the result.
                try {
                    if (input != null) {
                        input.close();
                        input = null;
                    }
                } catch (IOException ioec) {
                    Log.e("CNQR.PLATFORM", "NiftyAsyncRequestTask.parseStream: I/O exception closing input stream.",
                            ioec);
                }
            }
        }
        return result;
    }

    /**
     * Used to extract the whole response message into a String.
     * 
     * @param in
     * @return
     */
    protected String gatherMessage(InputStream in) {
        // No charset is given, so the platform default is used; on Android that is UTF-8.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder messageBuilder = new StringBuilder();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops line breaks, so a multi-line body is joined into one line before
                // parsing.
                messageBuilder.append(line);
            }
        } catch (IOException ioExc) {
            Log.e("CNQR.PLATFORM", "NiftyAsyncRequestTask.parseStream: Error reading input stream", ioExc);
        }
        return messageBuilder.toString();
    }

    /**
     * {@inheritDoc}
     * 
     * @return
     */
    @Override
    protected int onPostParse() {
        // Only a 0 from the parent is examined further. Any other code is returned unchanged.
        int result = super.onPostParse();
        if (result == 0) {
            // An empty JSON object is treated as a failure, the same as no response.
            if (response != null && response.length() > 0) {
                // Bundle.getInt returns 0 for a missing key, and 0 passes the check below as
                // success.
                int httpResponseCode = resultData.getInt("request.http.status.code");
                // Every code below 300 counts as success, including 1xx and 2xx.
                boolean isHttpResponseCodeValid = (httpResponseCode < 300);
                if (isHttpResponseCodeValid) {
                    try {
                        // getString throws on a missing key, so the first absent field stops the
                        // copying. Fields copied before it stay, and result remains 0.
                        String value = response.getString(DEVICETOKEN_KEY);
                        resultData.putString(DEVICETOKEN_KEY, value);

                        value = response.getString(USER_ID_KEY);
                        resultData.putString(USER_ID_KEY, value);

                        value = response.getString(PLATFORM_KEY);
                        resultData.putString(PLATFORM_KEY, value);

                        value = response.getString(APP_ID_KEY);
                        resultData.putString(APP_ID_KEY, value);

                        value = response.getString(AWS_SNS_ARN_KEY);
                        resultData.putString(AWS_SNS_ARN_KEY, value);

                        value = response.getString(DEVICE_ID_KEY);
                        resultData.putString(DEVICE_ID_KEY, value);

                        // updated is optional and checked with has first, so its absence does not
                        // throw.
                        if (response.has(UPDATED_KEY)) {
                            value = response.getString(UPDATED_KEY);
                            resultData.putString(UPDATED_KEY, value);
                        }
                    } catch (JSONException jsonExc) {
                        jsonExc.printStackTrace();
                    }
                } else {
                    try {
                        // Error bodies are expected to carry statusCode, error and message. The
                        // same stop-at-first-missing rule applies here.
                        String value = response.getString(STATUS_CODE_KEY);
                        resultData.putString(STATUS_CODE_KEY, value);

                        value = response.getString(ERROR_KEY);
                        resultData.putString(ERROR_KEY, value);

                        value = response.getString(MESSAGE_KEY);
                        resultData.putString(MESSAGE_KEY, value);

                        // validation and attributes are stored with getString, so a nested object
                        // or array is passed on as its JSON text.
                        if (response.has(VALIDATION_KEY)) {
                            value = response.getString(VALIDATION_KEY);
                            resultData.putString(VALIDATION_KEY, value);
                        }

                        if (response.has(ATTRIBUTES_KEY)) {
                            value = response.getString(ATTRIBUTES_KEY);
                            resultData.putString(ATTRIBUTES_KEY, value);
                        }
                    } catch (JSONException exc) {
                        exc.printStackTrace();
                    }

                }
            } else {
                // By default it is a failure response.
                result = -1;
                Log.e("CNQR.PLATFORM", "NiftyAsyncRequestTask.onPostParse: No JSON parameters in response");
            }
        }
        return result;
    }

    /**
     * These requests carry the api key in the Authorization header instead of a session id.
     */
    protected boolean requiresSessionId() {
        return false;
    }
}
