package com.dranetra.mobile.niftyservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.dranetra.mobile.base.service.BaseAsyncRequestTask;
import com.dranetra.mobile.base.service.BaseAsyncResultReceiver;

import java.util.Date;

/**
 * {@link NiftyService} will provide a client interface to register, deregister
 * and read devices and to read notifications.
 * 
 */
public class NiftyService {

    /**
     * Contains the Class tag.
     */
    private static final String CLS_TAG = NiftyService.class.getSimpleName();

    protected BaseAsyncRequestTask.AsyncReplyListener listener;
    /**
     * Holds only the thread from the latest getReceiver call. Each request starts a new one, which
     * its receiver quits once the result is handled; closeHandlerThread quits only the latest.
     */
    protected HandlerThread handlerThread;

    /**
     * Constructor accepting an asynchronous reply listener.
     * 
     * @param listener
     *            - an asynchronous reply listener.
     */
    public NiftyService(BaseAsyncRequestTask.AsyncReplyListener listener) {
        setListener(listener);
    }

    /**
     * This method will perform a registration request to a Nifty API service.
     * 
     * @param userId the user ID.
     * @param deviceToken the device token.
     */
    public void registerDevice(String userId, String deviceToken) {
        // A null request id means no X-Request-Id header is sent.
        registerDevice(userId, deviceToken, null);
    }

    /**
     * This method will perform a registration request to a Nifty API service. This version of the request will
     * include a request ID.
     * 
     * @param userId the user ID.
     * @param deviceToken the device token.
     * @param requestId the request ID.
     */
    public void registerDevice(String userId, String deviceToken,
            String requestId) {
        // need to cancel the request if the properties are not set
        BaseAsyncResultReceiver niftyReceiver = getReceiver();

        // Only this overload checks the properties before creating a task. The receiver, and with
        // it a handler thread, already exists, so the cancel code -2 is delivered through it with
        // a null bundle.
        if (arePropertiesEmpty()) {
            cancelRequest(niftyReceiver);
        } else {
            // Connection values are read from NiftyProperties later, when the task builds its URL
            // and headers.
            RegisterDeviceTask niftyTask = new RegisterDeviceTask(
                    NiftyProperties.getContext(), requestId, niftyReceiver,
                    userId, deviceToken);
            niftyTask.execute();
        }
    }

    /**
     * This method will perform a registration request to a Nifty API service.
     * 
     * @param userId the user ID.
     * @param deviceToken the device token.
     * @param apiKey the application's API key.
     * @param appId the application's ID.
     * @param server the server name/location)
     * @param useSSL the flag to use SSL or not.
     * @param port the port to connect to.
     * @param versionNumber the version number of the Nifty service. 
     */
    public void registerDevice(Context context, String requestId,
            String userId, String deviceToken, String apiKey,
            String appId, String server, boolean useSSL, int port,
            String versionNumber) {

        // The given values apply to this task only and bypass NiftyProperties. The task cancels
        // itself with -2 when any value is empty or the port is below 1.
        RegisterDeviceTask niftyTask = new RegisterDeviceTask(
                context, requestId, getReceiver(), userId, deviceToken, apiKey,
                appId, server, useSSL, port, versionNumber);
        niftyTask.execute();
    }

    /**
     * This method will perform a deregistration request for a device for a particular mobile application.
     * 
     * @param userId the user ID.
     * @param deviceId the NIFTY ID of the device.
     */
    public void deregisterDevice(String userId, String deviceId) {
        deregisterDevice(userId, deviceId, null);
    }

    /**
     * This method will perform a deregistration request for a device for a particular mobile application.
     * 
     * @param userId the user ID.
     * @param deviceId the NIFTY ID of the device.
     * @param requestId the request ID.
     */
    public void deregisterDevice(String userId, String deviceId,
            String requestId) {

        // There is no property check here. An empty api key or server surfaces inside the task as
        // resultCode -2.
        DeregisterDeviceTask niftyTask = new DeregisterDeviceTask(
                NiftyProperties.getContext(), requestId,
                getReceiver(), userId, deviceId);
        niftyTask.execute();
    }

    /**
     * This method will perform a deregistration request for a device for a particular mobile application.
     * 
     * @param userId the user ID.
     * @param deviceId the NIFTY ID of the device.
     * @param apiKey the application's API key.
     * @param appId the application's ID.
     * @param server the server name/location)
     * @param useSSL the flag to use SSL or not.
     * @param port the port to connect to.
     * @param versionNumber the version number of the Nifty service. 
     */
    public void deregisterDevice(Context context, String requestId,
            String userId, String deviceId, String apiKey, String appId, String server,
            boolean useSSL, int port, String versionNumber) {

        DeregisterDeviceTask niftyTask = new DeregisterDeviceTask(
                context, requestId, getReceiver(), userId,
                deviceId, apiKey, appId, server, useSSL, port, versionNumber);
        niftyTask.execute();
    }

    /**
     * This method will construct a task to obtain a device that
     * is registered to a specific user for a given mobile application.
     * 
     * @param userId the user ID.
     * @param deviceId the device ID sought.
     */
    public void getDevice(String userId, String deviceId) {
        getDevice(userId, deviceId, null);
    }

    /**
     * This method will construct a task to obtain a device that
     * is registered to a specific user for a given mobile application.
     * 
     * @param userId the user ID.
     * @param deviceId the device ID sought.
     * @param requestId the request ID.
     */
    public void getDevice(String userId, String deviceId, String requestId) {
        GetDeviceTask niftyTask = new GetDeviceTask(
                NiftyProperties.getContext(), requestId, getReceiver(), userId, deviceId);
        niftyTask.execute();
    }

    /**
     * This method will construct a task to obtain a device that
     * is registered to a specific user for a given mobile application.
     * 
     * @param userId the user ID.
     * @param deviceId the device ID sought.
     * @param apiKey the application's API key.
     * @param appId the application's ID.
     * @param server the server name/location)
     * @param useSSL the flag to use SSL or not.
     * @param port the port to connect to.
     * @param versionNumber the version number of the Nifty service. 
     */
    public void getDevice(Context context, String requestId,
            String userId, String deviceId, String apiKey, String appId,
            String server, boolean useSSL, int port, String versionNumber) {

        GetDeviceTask niftyTask = new GetDeviceTask(context, requestId,
                getReceiver(), userId, deviceId, apiKey, appId, server,
                useSSL, port, versionNumber);
        niftyTask.execute();
    }

    /**
     * This method will construct a task to obtain a list of devices that
     * are registered to a specific user for a given mobile application.
     * 
     * @param userId the user ID.
     */
    public void getDevices(String userId) {
        getDevices(userId, null);
    }

    /**
     * This method will construct a task to obtain a list of devices that
     * are registered to a specific user for a given mobile application.
     * 
     * @param userId the user ID.
     * @param requestId the request ID.
     */
    public void getDevices(String userId, String requestId) {
        GetDevicesTask niftyTask = new GetDevicesTask(
                NiftyProperties.getContext(), requestId, getReceiver(), userId);
        niftyTask.execute();
    }

    /**
     * This method will construct a task to obtain a list of devices that
     * are registered to a specific user for a given mobile application.
     * 
     * @param userId the user ID.
     * @param apiKey the application's API key.
     * @param appId the application's ID.
     * @param server the server name/location)
     * @param useSSL the flag to use SSL or not.
     * @param port the port to connect to.
     * @param versionNumber the version number of the Nifty service. 
     */
    public void getDevices(Context context, String requestId,
            String userId, String apiKey, String appId, String server,
            boolean useSSL, int port, String versionNumber) {

        GetDevicesTask niftyTask = new GetDevicesTask(context, requestId,
                getReceiver(), userId, apiKey, appId, server,
                useSSL, port, versionNumber);
        niftyTask.execute();
    }

    /**
     * This method will construct a task to obtain a list of setting for a particular notification.
     * 
     * @param userId the user ID.
     * @param notificationId the ID of the notification sought.
     */
    public void getNotification(String userId, String notificationId) {
        getNotification(userId, notificationId, null);
    }

    /**
     * This method will construct a task to obtain a list of setting for a particular notification.
     * 
     * @param userId the user ID.
     * @param notificationId the ID of the notification sought.
     * @param requestId the request ID.
     */
    public void getNotification(String userId, String notificationId,
            String requestId) {
        GetNotificationTask niftyTask = new GetNotificationTask(
                NiftyProperties.getContext(), requestId, getReceiver(), userId, notificationId);
        niftyTask.execute();
    }

    /**
     * This method will construct a task to obtain a list of setting for a particular notification.
     * 
     * @param userId the user ID.
     * @param notificationId the ID of the notification sought.
     * @param apiKey the application's API key.
     * @param appId the application's ID.
     * @param server the server name/location)
     * @param useSSL the flag to use SSL or not.
     * @param port the port to connect to.
     * @param versionNumber the version number of the Nifty service. 
     */
    public void getNotification(Context context, String requestId,
            String userId, String notificationId, String apiKey, String appId,
            String server, boolean useSSL, int port, String versionNumber) {

        GetNotificationTask niftyTask = new GetNotificationTask(
                context, requestId, getReceiver(), userId,
                notificationId, apiKey, appId, server, useSSL, port, versionNumber);
        niftyTask.execute();
    }

    /**
     * This method will properly cleanup disposable objects after a request to
     * Nifty is completed.
     */
    public void closeHandlerThread() {
        // A second call does nothing, because the field is cleared after quitting.
        if (handlerThread != null) {
            // close down the handler's thread
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * This method will verify that the Nifty connection settings (i.e. API key, app ID
     * and server) have been set.
     * 
     * @return
     */
    public Boolean arePropertiesEmpty() {
        // Checks only the api key, app id and server. Version, port and SSL flag are not checked
        // here.
        return TextUtils.isEmpty(NiftyProperties.getApiKey())
                || TextUtils.isEmpty(NiftyProperties.getAppID())
                || TextUtils.isEmpty(NiftyProperties.getServerAddress());
    }

    /**
     * The cancellation of any request destined to become an async invocation,
     * this method should be called.
     * 
     * @param receiver
     */
    public void cancelRequest(BaseAsyncResultReceiver receiver) {
        if (receiver != null) {
            // -2 is the cancel code used throughout these tasks.
            receiver.send(-2, null);
        } else {
            Log.w("CNQR.PLATFORM", getClass().getSimpleName()
                    + " // no receiver, dropping result");
        }

    }

    /**
     * Only receivers built after this call get the new listener.
     */
    public void setListener(BaseAsyncRequestTask.AsyncReplyListener listener) {
        this.listener = listener;
    }

    /**
     * Constructs a new handler and stores it for further processing.
     * 
     * @return Handler
     */
    protected Handler getHandler() {
        // Get a handler running on a new background thread
        // A local keeps the thread while another request's result clears handlerThread.
        HandlerThread thread = new HandlerThread(
                NiftyAsyncRequestTask.class.getSimpleName() + (new Date().toString()));
        handlerThread = thread;
        // The thread must be started before getLooper; otherwise getLooper returns null.
        thread.start();

        // The looper belongs to the new thread, so receiver callbacks run off the main thread.
        return new Handler(thread.getLooper());
    }

    /**
     * This method will construct a message receiver for the response data to be
     * placed until the response message is processed by the handler thread.
     * 
     * @return {@link BaseAsyncResultReceiver} the message receiver
     *         used during asynchronous calls.
     */
    protected BaseAsyncResultReceiver getReceiver() {
        // Each call starts a new handler thread and replaces handlerThread. A null listener gives
        // a receiver with no listener.
        final Handler handler = getHandler();
        BaseAsyncResultReceiver receiver = new BaseAsyncResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // Quits this request's own thread, even after a later request replaced handlerThread.
                handler.getLooper().quit();
            }
        };
        receiver.setListener(listener);
        return receiver;
    }
}
