package com.fendalia.templog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import templogapi.TemplogApiStub;

/** Starts the API stand-in with stubs/data.json on the port of templog.api.url for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestBase {
    protected TemplogApiStub api;
    private HttpServer fixedAnswer;

    @Before
    public void startApi() throws Exception {
        // Android's clocks start at 1970 under Robolectric; the app's own code reads the real one
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        api = new TemplogApiStub(URI.create(LoginActivity.BaseUrl).getPort(), Path.of("stubs/data.json"));
    }

    @After
    public void stopApi() {
        api.stop();
        if (fixedAnswer != null) {
            fixedAnswer.stop(0);
        }
    }

    /** Puts in the stand-in's place a server that answers every request with this JSON. */
    protected void answerEverything(String json) throws Exception {
        api.stop();
        fixedAnswer = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(LoginActivity.BaseUrl).getPort()), 0);
        fixedAnswer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, json.length());
            exchange.getResponseBody().write(json.getBytes());
            exchange.close();
        });
        fixedAnswer.start();
    }

    /** Runs the main looper, where Retrofit's callbacks arrive, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the answers to requests made earlier arrive, so none lands after the test's own. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The stand-in's item of that list with that field's value, or null. */
    protected JsonObject item(String list, String field, String value) {
        for (JsonElement element : api.data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get(field).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
