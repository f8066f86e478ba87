/*
 * Collects every installed package with its first-install time and posts them as JSON to the
 * server's /apps/preinstalled endpoint on a new background thread. It then parses the answer and
 * hands it to PreInstalledAppsResponse on the main thread, and tells the listener after that. An
 * error in collecting, sending, reading or parsing skips the storing step and reaches the listener
 * instead, also on the main thread.
 */
package io.privonor.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the device's installed packages with their first-install times to the server, which
 * answers the campaign apps among them; PreInstalledAppsResponse stores those.
 */
public class PreInstalledApps {

    /**
     * Runs in the background and tells the listener on the main thread once the answer is stored.
     * The server's base URL is the system property privonor.baseUrl, as for the protection SDK.
     */
    public static void load(final Context context, final String apiToken, final TimeUtils.ResponseListener listener) {
        // The handler is bound to the main looper, so both outcomes reach the listener on the main
        // thread, whichever thread ran the request.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject packages = new JSONObject();
                    // Flag 0 asks for no extra package details, and only the name and
                    // first-install time in milliseconds are used, keyed by package name.
                    for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                        packages.put(info.packageName, info.firstInstallTime);
                    }
                    // Without the property the request goes to a local port 8080; the tests set
                    // the property to their stub server's port before calling load.
                    String baseUrl = System.getProperty("privonor.baseUrl", "http://localhost:8080");
                    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/apps/preinstalled").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("X-Api-Token", apiToken);
                    try (OutputStream out = connection.getOutputStream()) {
                        // The request body has the form {"packages": {"com.example.puzzle":
                        // 1700000000000}}, encoded as UTF-8.
                        out.write(new JSONObject().put("packages", packages).toString().getBytes("UTF-8"));
                    }
                    // Any status outside 200 to 299, such as 401 for a missing token, is thrown so
                    // that it goes through the catch to the listener.
                    if (connection.getResponseCode() / 100 != 2) {
                        throw new java.io.IOException("HTTP status " + connection.getResponseCode());
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        // The loop stops when read returns -1 at the end of the stream; each chunk
                        // of up to 4096 bytes is appended to body.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                    // A body that is not a JSON object throws here, and the failure is reported
                    // through onDone.
                    final JSONObject answer = new JSONObject(body.toString("UTF-8"));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // The answer is stored before the listener is told, so a listener that
                            // reads the campaign database in onDone sees the new rows.
                            new PreInstalledAppsResponse(listener, context, context.getApplicationContext()).onResponse(answer);
                            // A null error means the answer was handed to the response handler; it
                            // is sent only after onResponse has returned.
                            listener.onDone(null);
                        }
                    });
                } catch (final Exception e) {
                    // Only failures on the background thread are caught here; the runnable posted
                    // above runs outside this try.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDone(e);
                        }
                    });
                }
            }
        }).start();
    }
}
