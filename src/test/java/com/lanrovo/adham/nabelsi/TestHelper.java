package com.lanrovo.adham.nabelsi;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Shared by the tests: a local HTTP server and a runner for started service intents. */
final class TestHelper {
    /**
     * LocalBroadcastManager's instance is static and outlives a test, with the receivers of the
     * components earlier tests left alive; dropping it lets only this test's receivers hear.
     */
    static void resetBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The local broadcasts prefix + each name (with CATEGORY_DEFAULT), in the order they arrive. */
    static List<Intent> record(String prefix, String... names) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names)
            filter.addAction(prefix + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8};

    /** Serves /track.mp3 as audio/mpeg and /page.html as text/html on 127.0.0.1; anything else is 404. */
    static HttpServer serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page.html", exchange -> respond(exchange, "text/html", "<html></html>".getBytes()));
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Hands every started service intent to a new instance of its service, as the system would,
     * until none is left: an IntentService handles it on the test thread, any other service gets
     * onStartCommand. The main looper is idled after each, so local broadcasts are delivered.
     * Returns the last service run.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Service runStartedServices() throws ClassNotFoundException {
        Service last = null;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls))
                last = (Service) Robolectric.buildIntentService(cls, intent).create().handleIntent().get();
            else
                last = (Service) Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return last;
    }
}
