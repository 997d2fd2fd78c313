package com.sollavo.core.requests;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads one JSON document from the backend off the main thread, parses it into a model and calls
 * its handler on the main thread. The backend's base URL is the "sollavo.backend" property.
 */
public class ModelRequest {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String path;
    private final Parser parser;
    private ResponseHandler handler;

    public ModelRequest(String path, Parser parser) {
        this.path = path;
        this.parser = parser;
    }

    public static String getBaseUrl() {
        return System.getProperty("sollavo.backend", "http://127.0.0.1:8765/");
    }

    /**
     * Resolves a URL of a document against the base URL. Absolute URLs, null and "" stay as they
     * are, and so do URLs that java.net.URL cannot read.
     */
    public static String absolute(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        try {
            return new URL(new URL(getBaseUrl()), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    public void setHandler(ResponseHandler handler) {
        this.handler = handler;
    }

    /**
     * onSuccess gets the parsed model; onFailure gets an I/O or JSON error and the response text
     * when one was read.
     */
    public void send() {
        EXECUTOR.execute(() -> {
            String response = null;
            try {
                response = read(new URL(getBaseUrl() + path));
                Model model = parser.parse(new JSONObject(response));
                post(() -> handler.onSuccess(this, model));
            } catch (IOException | JSONException e) {
                String text = response;
                post(() -> handler.onFailure(this, e, text));
            }
        });
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface Parser {
        Model parse(JSONObject json) throws JSONException;
    }

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        void onFailure(ModelRequest request, Throwable throwable, String response);
    }
}
