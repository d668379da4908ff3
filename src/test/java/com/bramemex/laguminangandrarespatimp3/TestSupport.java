/*
 * Test fixture for Robolectric tests. It runs a loopback HTTP server with canned replies, records
 * local broadcasts for the given actions, and delivers started-service intents to one service
 * instance per class. A test builds it, points code at url(path), then calls await with a
 * condition. await idles the main looper and feeds queued startService intents through start until
 * the condition holds or ten seconds pass. close frees any held /slow reply and stops the server.
 */
package com.bramemex.laguminangandrarespatimp3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * A local HTTP server, a recorder of local broadcasts, and the part of Android that runs the
 * services an app starts.
 */
final class TestSupport implements AutoCloseable {
    /** Served for paths ending in .mp3 as audio/mpeg; /missing… answers 404, anything else HTML. */
    static final byte[] AUDIO = new byte[100_000];

    static {
        // i * 31 is truncated to a byte, so the content shifts from byte to byte; for example i =
        // 9 gives 279, stored as 23.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
    }

    /**
     * Counted on entry, so 404s and held /slow requests are included before any reply goes out.
     */
    final AtomicInteger requests = new AtomicInteger();
    /** A path starting /slow holds its reply until released. */
    final CountDownLatch slowReached = new CountDownLatch(1);
    /**
     * A held handler waits at most ten seconds on this latch and then replies normally; close
     * counts it down so no handler is left waiting.
     */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    final List<Intent> broadcasts = new ArrayList<>();
    private final HttpServer server;
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Shared by all services and pre-incremented in start, so the first delivery gets 1.
     */
    private int startId;

    TestSupport(String... actions) throws IOException {
        // The support library's LocalBroadcastManager is a static that outlives each test's app.
        try {
            // Clearing the cached singleton makes the getInstance call below build a manager for
            // the current test's application.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Port 0 lets the OS choose a free port; url reads the actual port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                slowReached.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            boolean audio = path.endsWith(".mp3");
            // A /missing path also picks a body here, but only the 200 branch sends it.
            byte[] body = audio ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            if (path.startsWith("/missing")) {
                // A length of -1 tells HttpServer the reply has no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // With this category in the filter, intents that carry CATEGORY_DEFAULT still match;
        // intents with no categories match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Hands a started-service intent to its service, as Android does: one instance a class. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            // Relies on the intent naming an explicit component class.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = running.get(type);
            if (service == null) {
                // onCreate runs only when a class is first seen; later intents for it reach the
                // same instance, as on a device.
                service = Robolectric.buildService(type, intent).create().get();
                running.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            return (T) service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and every service the app starts until the condition holds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs posted work that may call startService; the loop below then
            // delivers those intents. Anything their onStartCommand posts is picked up on the next
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                start(started);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Lists the recorded broadcasts in the message to show what did arrive before the timeout.
        fail("timed out; broadcasts: " + broadcasts);
    }

    @Override
    public void close() {
        // Releasing first lets a handler held on /slow return before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }
}
