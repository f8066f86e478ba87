/*
 * Every server call in this package goes through one private post method. It starts a new thread
 * per request, writes the JSON body with the API token header, then reads the status and the
 * response body, taking the error stream for 4xx and 5xx answers. deliver posts either that result
 * or the exception thrown during the attempt to the main looper. JsonResponseHandler sits on top
 * of ResponseListener and reduces the raw outcome to one parsed object or one error path. The base
 * URL is read once in the constructor, so a later change to the system property affects only
 * clients created afterwards.
 */
package io.privonor.protection;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the SDK's requests as JSON by POST to the server at the base URL that the system property
 * privonor.baseUrl names, off the main thread, and hands each answer to its listener on the main
 * thread.
 */
class ApiClient {

    /**
     * Read in the constructor. When the property is unset, the client falls back to a local
     * address on port 8080.
     */
    static final String BASE_URL_PROPERTY = "privonor.baseUrl";

    /** Receives the raw outcome of a request. */
    interface ResponseListener {
        /**
         * Called with any status the server sent, including 4xx and 5xx. body is the empty string
         * when the connection gave no stream to read.
         */
        void onHttpResponse(int status, String body);

        /**
         * Called instead of onHttpResponse when opening, writing or reading threw, so status and
         * body are then never passed on.
         */
        void onHttpError(Exception e);
    }

    /** Turns a 2xx answer with a JSON object into onResponse, anything else into onError. */
    abstract static class JsonResponseHandler implements ResponseListener {
        @Override
        public void onHttpResponse(int status, String body) {
            // Integer division keeps only the hundreds digit. For example, 204 gives 2 and passes,
            // while 302 gives 3 and 404 gives 4, and both fail.
            if (status / 100 != 2) {
                onError(new IOException("HTTP status " + status));
                return;
            }
            JSONObject json;
            try {
                // An empty body, as sent for a 2xx answer with no stream, fails to parse and so
                // ends in onError rather than onResponse.
                json = new JSONObject(body);
            } catch (JSONException e) {
                onError(e);
                return;
            }
            onResponse(json);
        }

        @Override
        public void onHttpError(Exception e) {
            onError(e);
        }

        abstract void onResponse(JSONObject response);

        abstract void onError(Exception e);
    }

    private final String apiToken;
    private final String baseUrl;

    ApiClient(String apiToken) {
        this.apiToken = apiToken;
        // Fixed for this client's lifetime. Each path below is appended to it directly, so a base
        // ending in a slash would produce a double slash.
        this.baseUrl = System.getProperty(BASE_URL_PROPERTY, "http://localhost:8080");
    }

    void requestChallenge(ResponseListener listener) {
        // The challenge request carries an empty JSON object as its body.
        post("/device/challenge", "{}", listener);
    }

    void requestCreate(String body, ResponseListener listener) {
        post("/device/create", body, listener);
    }

    void requestUpdate(String body, ResponseListener listener) {
        post("/device/update", body, listener);
    }

    void requestPhoneVerificationCheck(String body, ResponseListener listener) {
        post("/phone/check", body, listener);
    }

    void requestPhoneVerificationVerify(String body, ResponseListener listener) {
        post("/phone/verify", body, listener);
    }

    void requestPhoneVerificationStatus(String body, ResponseListener listener) {
        post("/phone/status", body, listener);
    }

    void requestFaceVerificationStatus(String body, ResponseListener listener) {
        post("/face/status", body, listener);
    }

    void requestFaceVerificationInit(String body, ResponseListener listener) {
        post("/face/init", body, listener);
    }

    void requestFaceVerificationResult(String body, ResponseListener listener) {
        post("/face/result", body, listener);
    }

    void requestSafetyNetVerification(String body, ResponseListener listener) {
        post("/safetynet", body, listener);
    }

    void trackEvent(String name, EventTracker tracker) {
        // A null error makes trackError send the tracker's fields with only the name added.
        trackError(name, tracker, null);
    }

    /** Sends the event, with the error's message where there is one; the answer is ignored. */
    void trackError(String name, EventTracker tracker, Throwable error) {
        try {
            // Copying through the string form leaves the tracker's own fields untouched. name and
            // error are therefore never added to it, and the same tracker can be reused for later
            // events.
            JSONObject body = new JSONObject(tracker.fields.toString());
            body.put("name", name);
            if (error != null) {
                // String.valueOf gives the exception's class name followed by its message, for
                // example java.io.IOException: HTTP status 500.
                body.put("error", String.valueOf(error));
            }
            // A null listener makes post skip delivery, so both the answer and any failure are
            // dropped.
            post("/events", body.toString(), null);
        } catch (JSONException ignored) {
            // An event that can't be built is dropped.
        }
    }

    private void post(final String path, final String body, final ResponseListener listener) {
        // Each call starts its own thread, so concurrent requests may complete in any order
        // relative to each other.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // status stays 0 and answer stays null when the attempt throws. deliver then takes
                // the error path, so these defaults never reach a listener.
                int status = 0;
                String answer = null;
                Exception error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                    connection.setRequestMethod("POST");
                    // Ten seconds each for connecting and for waiting on data. A timeout surfaces
                    // as an exception and so reaches the listener as onHttpError.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("X-Api-Token", apiToken);
                    try (OutputStream out = connection.getOutputStream()) {
                        // The output stream is closed by try-with-resources before getResponseCode
                        // is called, which completes the request body first.
                        out.write(body.getBytes("UTF-8"));
                    }
                    status = connection.getResponseCode();
                    // For a status of 400 and above, getInputStream throws, so the error stream is
                    // read instead. The error stream can be null when the server sent no body,
                    // which gives an empty answer.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    answer = in == null ? "" : read(in);
                    connection.disconnect();
                } catch (Exception e) {
                    error = e;
                }
                if (listener != null) {
                    // Runs once the connection work is over, so a listener receives exactly one
                    // call per request.
                    deliver(listener, status, answer, error);
                }
            }
        }).start();
    }

    private static void deliver(final ResponseListener listener, final int status, final String body, final Exception error) {
        // A new Handler on the main looper queues the call, so listener code runs on the main
        // thread and may touch views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onHttpError(error);
                } else {
                    listener.onHttpResponse(status, body);
                }
            }
        });
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns a non-positive count, then closes
     * it. Decoding as UTF-8 only once at the end keeps intact any multibyte character that
     * straddles a chunk boundary.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
