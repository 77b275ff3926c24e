/*
 * Calls every service operation in order against a live server and prints each result code and
 * bundle. System properties override the port, version, app id, key, user, tokens and notification
 * id. Devices are registered for each token, then the first returned device id is fetched and
 * deregistered, with the list read before and after the removal. Each call uses a fresh listener
 * and service and waits up to 30 seconds, so a missing reply prints a line and the run goes on.
 */
package com.dranetra.mobile.niftyservice;

import android.os.Bundle;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: runs every job against a running Nifty server (or stubs/nifty_server.py)
 * on 127.0.0.1 and prints each result code and bundle. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class NiftyExample {

    @Test
    public void run() throws InterruptedException {
        NiftyProperties.setContext(RuntimeEnvironment.getApplication());
        NiftyProperties.setServerAddress("127.0.0.1");
        // Integer.getInteger reads a system property, not an environment variable, and falls back
        // to 8080 when it is unset or not a number.
        NiftyProperties.setPort(Integer.getInteger("nifty.port", 8080));
        NiftyProperties.setUseSSL(false);
        NiftyProperties.setVersionNumber(System.getProperty("nifty.version", "v1"));
        NiftyProperties.setAppID(System.getProperty("nifty.app", "demo"));
        NiftyProperties.setApiKey(System.getProperty("nifty.key", "demo-key"));
        String user = System.getProperty("nifty.user", "u1");

        String deviceId = null;
        for (String token : System.getProperty("nifty.tokens", "t1,t2").split(",")) {
            Bundle device = call("registerDevice " + token, s -> s.registerDevice(user, token, "example-" + token));
            // Only the first registration that returned a bundle sets the id. If every call timed
            // out, the id stays null and the calls below pass null.
            if (deviceId == null && device != null) {
                deviceId = device.getString("deviceid");
            }
        }
        // Copied into a final local because deviceId is reassigned in the loop and lambdas may
        // only capture effectively final variables.
        String firstDevice = deviceId;
        call("getDevices", s -> s.getDevices(user));
        call("getDevice " + firstDevice, s -> s.getDevice(user, firstDevice));
        call("deregisterDevice " + firstDevice, s -> s.deregisterDevice(user, firstDevice));
        call("getDevices", s -> s.getDevices(user));
        String notification = System.getProperty("nifty.notification", "");
        call("getNotification " + notification, s -> s.getNotification(user, notification));
    }

    private static Bundle call(String name, Consumer<NiftyService> request) throws InterruptedException {
        AsyncRequestResult result = new AsyncRequestResult();
        NiftyListener listener = new NiftyListener(result, null, null, null);
        listener.niftyService = new NiftyService(listener);
        request.accept(listener.niftyService);
        // A timeout returns null, which the registration loop treats as no device.
        if (!result.await(30, TimeUnit.SECONDS)) {
            System.out.println(name + ": no result");
            return null;
        }
        System.out.println(name + ": " + result.resultCode + " " + result.resultData);
        return result.resultData;
    }
}
