package ch.dalrafen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import stubs.GtdServer;

/** Test helper: the GTD server stand-in (stubs/) on a free loopback port, and its web login. */
final class Gtd {
    final HttpServer server = GtdServer.start(0, "anna:geheim");
    final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/gtd/";

    Gtd() throws IOException {}

    /** Logs in through the login form as the web page would; returns the Set-Cookie header. */
    String login() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "login.html").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write("user=anna&password=geheim".getBytes());
        assertEquals(303, c.getResponseCode());
        return c.getHeaderField("Set-Cookie");
    }

    ApiClient signedIn(Context context) throws IOException {
        ApiClient api = new ApiClient(context);
        api.saveServerUrl(base);
        api.saveRememberToken(login().replaceAll("remember_token=(\\w+).*", "$1"));
        return api;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
