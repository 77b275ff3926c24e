/*
 * Runs one HTTP exchange on the AsyncTask background thread and reports its outcome through a
 * result receiver. doInBackground checks resultCode against -2 before each stage. The constructor
 * value, or a subclass hook such as getURL or configureConnection that sets resultCode, can
 * therefore stop the request before the connection is opened or the body is sent. The status goes
 * into resultData, and the response or error stream goes to parseStream. onPostParse runs only
 * after a zero parse. Any status of 300 or above, or an IOException, ends as -1, and the receiver
 * gets the final code even when the request was cancelled.
 */
package com.dranetra.mobile.base.service;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Base for asynchronous HTTP requests. The background work opens a connection on
 * {@link #getURL()}, lets the subclass configure it, sends the optional POST body, hands the
 * response to {@link #parseStream(HttpURLConnection, InputStream)} and {@link #onPostParse()}, and
 * sends the outcome to the {@link BaseAsyncResultReceiver}: 0 success, -1 failure, -2 cancel.
 */
public abstract class BaseAsyncRequestTask extends AsyncTask<Void, Void, Integer> {

    /**
     * The key under which the HTTP status is stored in resultData.
     */
    public static final String HTTP_STATUS_CODE = "request.http.status.code";

    /**
     * Receives the outcome of a request, with its result data.
     */
    public interface AsyncReplyListener {

        /**
         * Reached through BaseAsyncResultReceiver when the code is 0.
         */
        void onRequestSuccess(Bundle resultData);

        /**
         * Reached for every code other than 0 and -2, so -1 and any unexpected value both land
         * here.
         */
        void onRequestFail(Bundle resultData);

        /**
         * Reached for -2. When the cancel came before any connection, resultData is the empty
         * bundle with no status in it.
         */
        void onRequestCancel(Bundle resultData);
    }

    /**
     * The receiver the outcome is sent to.
     */
    protected BaseAsyncResultReceiver receiver;

    /**
     * The outcome of the request: 0 success, -1 failure, -2 cancel.
     */
    protected int resultCode;

    /**
     * The data sent to the receiver with the result code.
     */
    protected Bundle resultData = new Bundle();

    /**
     * @param resultCode
     *            the initial result code; -2 cancels the request before it is made.
     * @param receiver
     *            the receiver of the outcome.
     */
    public BaseAsyncRequestTask(int resultCode, BaseAsyncResultReceiver receiver) {
        // A value of -2 here skips all network work in doInBackground, but the receiver is still
        // sent -2.
        this.resultCode = resultCode;
        this.receiver = receiver;
    }

    /**
     * @return the request target URL.
     */
    protected abstract String getURL();

    /**
     * @return the end-point appended to the server part of the URL.
     */
    protected abstract String getServiceEndPoint();

    /**
     * Sets the method, headers and timeouts of the connection.
     */
    protected abstract void configureConnection(HttpURLConnection connection);

    /**
     * @return the request body, or null when none is sent.
     */
    protected abstract String getPostBody();

    /**
     * Reads the response.
     * 
     * @return 0 on success, -1 otherwise.
     */
    protected abstract int parseStream(HttpURLConnection connection, InputStream responseInputStream);

    /**
     * Called after a successful parse.
     * 
     * @return 0 on success, -1 otherwise.
     */
    protected int onPostParse() {
        // Keeping 0 leaves a successful parse as success; a subclass returns -1 to turn a parsed
        // response into a failure.
        return 0;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (resultCode != -2) {
            HttpURLConnection connection = null;
            try {
                String url = getURL();
                // getURL is a subclass hook that can set resultCode, so the cancel check is
                // repeated before a connection is opened.
                if (resultCode != -2) {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    configureConnection(connection);
                }
                // Repeated so a cancel set in configureConnection stops the body and the read. It
                // also keeps the null connection, left when getURL cancelled, from being used.
                if (resultCode != -2) {
                    String postBody = getPostBody();
                    if (postBody != null) {
                        // setDoOutput has to be set before getOutputStream, and only when there is
                        // a body, so requests without one send none.
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(postBody.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    // Reading the status completes the request. An unreachable server throws
                    // IOException here, which ends in the catch with -1.
                    int status = connection.getResponseCode();
                    resultData.putInt(HTTP_STATUS_CODE, status);
                    // For a status such as 404, HttpURLConnection throws from getInputStream, so
                    // the error stream is read instead. That stream is null when the server sent
                    // no body, and parseStream gets that null.
                    InputStream stream = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
                    resultCode = parseStream(connection, stream);
                    if (resultCode == 0) {
                        // The return of onPostParse replaces the parse result, so it can still
                        // turn a parsed response into -1.
                        resultCode = onPostParse();
                    }
                    // The error fields copied by onPostParse go out with a failure.
                    if (status >= 300) {
                        // Example: a 404 whose error body parses to 0 becomes -1 here, and a 3xx
                        // counts as failure too.
                        resultCode = -1;
                    }
                }
            } catch (IOException ioExc) {
                // I/O failures while opening, writing the body or reading the status all end as -1
                // with the exception logged.
                Log.e("CNQR.PLATFORM", getClass().getSimpleName() + ".doInBackground: request failed.", ioExc);
                resultCode = -1;
            } finally {
                if (connection != null) {
                    // Runs on every path where a connection was opened, including after an
                    // IOException.
                    connection.disconnect();
                }
            }
        }
        // Sent from the background thread, so a caller waiting on the result needs no main looper.
        receiver.send(resultCode, resultData);
        // The same code is returned as the AsyncTask result after the receiver has already been
        // sent it.
        return resultCode;
    }
}
