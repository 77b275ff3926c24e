/*
 * Holds one process-wide set of connection settings in static fields, which request tasks built
 * without explicit credentials read when they build their URL and headers. Setters store values as
 * given and check nothing; allPropertiesFilled is the only place that checks the whole set.
 * NiftyService.arePropertiesEmpty checks only the API key, app ID and server address.
 */
package com.dranetra.mobile.niftyservice;

import android.content.Context;
import android.text.TextUtils;

public class NiftyProperties {

    private static Context context;
    private static String appID;
    private static String apiKey;
    private static String serverAddress;
    private static String versionNumber;
    /**
     * Stays 0 until set, and allPropertiesFilled treats 0 or any negative value as unset.
     */
    private static int port;
    /**
     * Stays null until setUseSSL is called, so it must be set before a task that reads these
     * properties builds its URL.
     */
    private static Boolean useSSL;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        NiftyProperties.context = context;
    }

    public static String getAppID() {
        return appID;
    }

    public static void setAppID(String appID) {
        NiftyProperties.appID = appID;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static void setApiKey(String apiKey) {
        NiftyProperties.apiKey = apiKey;
    }

    public static void setServerAddress(String serverAddress) {
        NiftyProperties.serverAddress = serverAddress;
    }

    public static String getServerAddress() {
        return serverAddress;
    }

    public static Boolean getUseSSL() {
        return useSSL;
    }

    public static void setUseSSL(Boolean useSSL) {
        NiftyProperties.useSSL = useSSL;
    }

    public static int getPort() {
        return port;
    }

    public static void setPort(int port) {
        NiftyProperties.port = port;
    }

    public static String getVersionNumber() {
        return versionNumber;
    }

    public static void setVersionNumber(String versionNumber) {
        NiftyProperties.versionNumber = versionNumber;
    }

    /**
     * This method must be called to verify if {@link NiftyProperties} setting
     * are valid.
     * 
     * @return boolean flag {@code true} if all properties are valid,
     *         {@code false} otherwise;
     */
    public static boolean allPropertiesFilled() {
        // Needs all seven settings, so with every string filled, port 0 or a null useSSL still
        // gives false.
        return !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(apiKey)
                && !TextUtils.isEmpty(serverAddress)
                && !TextUtils.isEmpty(versionNumber) && context != null
                && useSSL != null && port > 0;
    }

}
