/*
 * Runs an in-process HTTP server on a free loopback port and checks each service call against it.
 * The server's one handler records the method, path, Authorization header, X-Request-Id header and
 * body of the latest request, and counts requests. It echoes any X-Request-Id, adds Cache-Control,
 * and replies with the current status and reply fields. setUp points NiftyProperties at that
 * server and defaults to a 200 reply holding one device, and a test changes these before its call
 * when it needs another answer. Every test goes through call, which wires listener and service as
 * an app does and blocks until a result arrives.
 */
package com.dranetra.mobile.niftyservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each job from NiftyService to the listener against a scripted server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NiftyServiceTest {

    /**
     * One device object in the server's shape. It is reused as a single reply, as list entries
     * with the id replaced, and as the DELETE reply.
     */
    private static final String DEVICE = "{\"devicetoken\":\"t1\",\"userid\":\"u1\",\"platform\":\"ANDROID\","
            + "\"applicationid\":\"a1\",\"aws_sns_arn\":\"arn:a1:d1\",\"deviceid\":\"d1\",\"updated\":\"2026-12-15\"}";

    private HttpServer server;
    private int status;
    private String reply;
    /**
     * Written on the server thread for each request and overwritten by the next one, then read
     * after call returns. A test can therefore only check its last request.
     */
    private String method;
    private String path;
    private String authorization;
    private String requestIdHeader;
    private String body;
    private int requests;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, read back through getAddress().getPort(). A
        // backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            requestIdHeader = exchange.getRequestHeaders().getFirst("X-Request-Id");
            // The body is read in full before replying, including for GET and DELETE, where it is
            // empty.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (requestIdHeader != null) {
                exchange.getResponseHeaders().add("X-Request-Id", requestIdHeader);
            }
            exchange.getResponseHeaders().add("Cache-Control", "no-cache");
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which can differ from the character count.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        NiftyProperties.setContext(RuntimeEnvironment.getApplication());
        NiftyProperties.setApiKey("k1");
        NiftyProperties.setAppID("a1");
        NiftyProperties.setServerAddress("127.0.0.1");
        NiftyProperties.setPort(server.getAddress().getPort());
        NiftyProperties.setUseSSL(false);
        NiftyProperties.setVersionNumber("v1");
        // The handler reads these on each request, so a test sets its own values before calling.
        status = 200;
        reply = DEVICE;
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Joins NiftyListener, NiftyService and AsyncRequestResult as an app does, and waits. */
    private NiftyListener call(Consumer<NiftyService> request) throws InterruptedException {
        AsyncRequestResult result = new AsyncRequestResult();
        NiftyListener listener = new NiftyListener(result, null, "u1", "t1");
        listener.niftyService = new NiftyService(listener);
        // A new listener is expected to report processing before any request. It turns false only
        // after a result has been handled.
        assertTrue(listener.isProcessing());
        request.accept(listener.niftyService);
        // Ten seconds bounds a hung request; false here means nothing reached the
        // AsyncRequestResult.
        assertTrue("no result reached the listener", result.await(10, TimeUnit.SECONDS));
        return listener;
    }

    @Test
    public void registerDevicePostsTokenAndCopiesDevice() throws Exception {
        // 201 is below 300, so the base task keeps the parse result and the call is expected to
        // succeed.
        status = 201;
        Bundle data = call(s -> s.registerDevice("u1", "t1")).getResult().resultData;
        // The path is built from the version, the application id in NiftyProperties, the user and
        // then the collection.
        assertEquals("POST /v1/applications/a1/users/u1/devices", method + " " + path);
        assertEquals("api_key k1", authorization);
        JSONObject sent = new JSONObject(body);
        assertEquals("t1", sent.getString("devicetoken"));
        assertEquals("ANDROID", sent.getString("platform"));
        assertEquals("d1", data.getString("deviceid"));
        assertEquals("arn:a1:d1", data.getString("aws_sns_arn"));
        assertEquals("2026-12-15", data.getString("updated"));
    }

    @Test
    public void getDevicesListsEachDevice() throws Exception {
        // The second entry replaces every d1 in the object with d2. Expecting it under Device_1
        // shows that list order is kept and the keys count from zero.
        reply = "[" + DEVICE + "," + DEVICE.replace("d1", "d2") + "]";
        NiftyListener listener = call(s -> s.getDevices("u1"));
        assertEquals("GET /v1/applications/a1/users/u1/devices", method + " " + path);
        assertEquals(0, listener.getResult().resultCode);
        assertEquals("d2", new JSONObject(listener.getResult().resultData.getString("Device_1")).getString("deviceid"));
        // A success body that is an object holds no list.
        reply = DEVICE;
        // A 200 reply that is one object instead of an array is expected to fail the list call.
        assertEquals(-1, call(s -> s.getDevices("u1")).getResult().resultCode);
    }

    @Test
    public void tasksBuiltBeforeTheFirstRunsKeepTheirOwnEndPoints() {
        Context context = RuntimeEnvironment.getApplication();
        // Built first so their URLs can be checked after a second set with other ids is
        // constructed.
        NiftyAsyncRequestTask[] first = { new RegisterDeviceTask(context, null, null, "u1", "t1"),
                new GetDevicesTask(context, null, null, "u1"), new GetDeviceTask(context, null, null, "u1", "d1"),
                new DeregisterDeviceTask(context, null, null, "u1", "d1"),
                new GetNotificationTask(context, null, null, "u1", "n1") };
        // Built only for any effect they have on shared state; the objects are discarded.
        new RegisterDeviceTask(context, null, null, "u2", "t2");
        new GetDevicesTask(context, null, null, "u2");
        new GetDeviceTask(context, null, null, "u2", "d2");
        new DeregisterDeviceTask(context, null, null, "u2", "d2");
        new GetNotificationTask(context, null, null, "u2", "n2");
        // Built from the setUp properties and the server's port; only the suffix differs per task.
        String users = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/applications/a1/users/u1/";
        String[] expected = { "devices", "devices", "devices/d1", "devices/d1", "notifications/n1" };
        for (int i = 0; i < first.length; i++) {
            assertEquals(users + expected[i], first[i].getURL());
        }
    }

    @Test
    public void getDeviceWithExplicitSettingsBypassesProperties() throws Exception {
        int port = server.getAddress().getPort();
        // Every setting is passed with values unlike setUp's (k2, a2, v2), so the path and header
        // show the properties were not read.
        NiftyListener listener = call(s -> s.getDevice(null, null, "u1", "d1", "k2", "a2", "127.0.0.1", false, port, "v2"));
        assertEquals("GET /v2/applications/a2/users/u1/devices/d1", method + " " + path);
        assertEquals("api_key k2", authorization);
        assertEquals(0, listener.getResult().resultCode);
        assertEquals("t1", listener.getResult().resultData.getString("devicetoken"));
    }

    @Test
    public void deregisterDeviceDeletesAndReturnsRemovedDevice() throws Exception {
        NiftyListener listener = call(s -> s.deregisterDevice("u1", "d1"));
        assertEquals("DELETE /v1/applications/a1/users/u1/devices/d1", method + " " + path);
        assertEquals(0, listener.getResult().resultCode);
        assertEquals("d1", listener.getResult().resultData.getString("deviceid"));
    }

    @Test
    public void getNotificationCopiesItsFields() throws Exception {
        // Nested payload object, result array and boolean read field. The expectations below show
        // each value is stored as a string, with nested JSON kept as JSON text.
        reply = "{\"userid\":\"u1\",\"created\":\"c\",\"payload\":{\"alert\":\"hi\"},\"applicationid\":\"a1\","
                + "\"result\":[\"d1\"],\"notificationid\":\"n1\",\"read\":false}";
        NiftyListener listener = call(s -> s.getNotification("u1", "n1"));
        assertEquals("GET /v1/applications/a1/users/u1/notifications/n1", method + " " + path);
        Bundle data = listener.getResult().resultData;
        assertEquals(0, listener.getResult().resultCode);
        assertEquals("hi", new JSONObject(data.getString("payload")).getString("alert"));
        assertEquals("n1", data.getString("notificationid"));
        assertEquals("false", data.getString("read"));
    }

    @Test
    public void errorBodyReachesListenerAsFailure() throws Exception {
        // A 404 makes the base task read the error stream and then force -1, while the error
        // fields are still expected in the bundle.
        status = 404;
        reply = "{\"statusCode\":404,\"error\":\"Not Found\",\"message\":\"no device\",\"attributes\":\"deviceid\"}";
        // Both a single-object call and a list call must copy the error body the same way.
        NiftyListener single = call(s -> s.getDevice("u1", "d9"));
        NiftyListener list = call(s -> s.getDevices("u1"));
        for (NiftyListener listener : new NiftyListener[] { single, list }) {
            Bundle data = listener.getResult().resultData;
            assertEquals(-1, listener.getResult().resultCode);
            // The key is the value of BaseAsyncRequestTask.HTTP_STATUS_CODE, written before
            // parsing.
            assertEquals(404, data.getInt("request.http.status.code"));
            assertEquals("404", data.getString("statusCode"));
            assertEquals("no device", data.getString("message"));
            assertEquals("deviceid", data.getString("attributes"));
        }
    }

    @Test
    public void emptyIdsAndMissingSettingsCancelWithoutRequest() throws Exception {
        int port = server.getAddress().getPort();
        // An empty user id is expected to cancel before any connection.
        assertEquals(-2, call(s -> s.getDevice("", "d1")).getResult().resultCode);
        // An explicit port of 0 counts as a missing setting and cancels.
        assertEquals(-2, call(s -> s.registerDevice(null, null, "u1", "t1", "k1", "a1", "127.0.0.1", false, 0, "v1"))
                .getResult().resultCode);
        assertTrue(NiftyProperties.allPropertiesFilled());
        // Clearing the api key makes the properties incomplete, so the property-based calls below
        // are expected to cancel.
        NiftyProperties.setApiKey("");
        assertFalse(NiftyProperties.allPropertiesFilled());
        NiftyListener cancelled = call(s -> s.registerDevice("u1", "t1"));
        assertEquals(-2, cancelled.getResult().resultCode);
        assertEquals(-2, call(s -> s.getNotification("u1", "n1")).getResult().resultCode);
        // None of the cancelled calls may reach the server, so the count stays zero across all
        // four.
        assertEquals(0, requests);
    }

    @Test
    public void unreachableServerFails() throws Exception {
        // Binding port 0 and closing the socket at once leaves a just-freed port with nothing
        // expected to listen. The connect then throws, and the base task turns that into -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            NiftyProperties.setPort(socket.getLocalPort());
        }
        assertEquals(-1, call(s -> s.getDevices("u1")).getResult().resultCode);
    }

    @Test
    public void listenerReportsStateAndClosesHandlerThread() throws Exception {
        NiftyListener listener = call(s -> s.getDevice("u1", "d1"));
        // The flag turns after the latch is released, so an app polls it.
        for (int i = 0; i < 500 && listener.isProcessing(); i++) {
            Thread.sleep(10);
        }
        assertFalse(listener.isProcessing());
        // The service is expected to clear its handlerThread once the result is handled.
        assertNull(listener.niftyService.handlerThread);
        // finishRequest is expected to put the listener back into the processing state for another
        // request.
        listener.finishRequest();
        assertTrue(listener.isProcessing());

        // Two requests on one service: each handler thread ends once its result is handled.
        List<Thread> threads = new ArrayList<>();
        NiftyListener shared = new NiftyListener();
        // Records the looper thread of every handler the service creates, so each one can be
        // joined below.
        shared.niftyService = new NiftyService(shared) {
            @Override
            protected Handler getHandler() {
                Handler handler = super.getHandler();
                threads.add(handler.getLooper().getThread());
                return handler;
            }
        };
        // Both requests start before either result arrives, so two handlers are expected. join
        // waits up to five seconds per thread before the liveness check.
        shared.niftyService.getDevice("u1", "d1");
        shared.niftyService.getDevice("u1", "d2");
        for (Thread thread : threads) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void requestIdGoesOutAndResponseHeadersComeBack() throws Exception {
        // The third argument goes out as X-Request-Id. The server echoes it, and the bundle is
        // expected to hold response headers under their names.
        Bundle data = call(s -> s.getDevice("u1", "d1", "r-7")).getResult().resultData;
        assertEquals("r-7", requestIdHeader);
        assertEquals("r-7", data.getString("X-Request-Id"));
        assertEquals("no-cache", data.getString("Cache-Control"));
    }
}
