/*
 * A small working replacement of the SDK's backend, which can't be had here: every endpoint takes
 * and answers JSON by POST, refuses a request without the api token header (401) and keeps its
 * state in memory. Its SMS sender and face matcher are stand-ins: codes are printed, and a face
 * map is matched as a whole string. Run: StubServer <port>.
 */
package io.privonor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class StubServer {

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final JSONObject catalog;

    private final Set<Long> challenges = new HashSet<>();
    private final Set<String> devices = new HashSet<>();
    /** The events received, one JSON object each. */
    public final List<JSONObject> events = new ArrayList<>();
    /** The last code that the SMS stand-in sent to each number. */
    public final Map<String, String> sentCodes = new HashMap<>();
    private final Map<String, Integer> phoneChecks = new HashMap<>();
    private final Map<String, String> pendingNumber = new HashMap<>();
    private final Map<String, Integer> wrongCodes = new HashMap<>();
    private final Map<String, String> verifiedNumber = new HashMap<>();
    private final Map<String, Integer> faceAttempts = new HashMap<>();
    private final Map<String, String> faceSessions = new HashMap<>();
    private final Map<String, String> verifiedFaces = new HashMap<>();
    private final Set<String> faceVerified = new HashSet<>();
    private final Set<String> facePending = new HashSet<>();

    private interface Endpoint {
        Object handle(JSONObject body) throws Exception;
    }

    public StubServer(int port) throws Exception {
        catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/device/challenge", this::challenge);
        route("/device/create", body -> register(body, false));
        route("/device/update", body -> register(body, true));
        route("/events", this::event);
        route("/phone/check", this::phoneCheck);
        route("/phone/verify", this::phoneVerify);
        route("/phone/status", body -> new JSONObject().put("verified", verifiedNumber.containsKey(body.optString("uuid"))));
        route("/face/status", this::faceStatus);
        route("/face/init", this::faceInit);
        route("/face/result", this::faceResult);
        route("/safetynet", this::safetyNet);
        route("/apps/preinstalled", this::preinstalled);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(Integer.parseInt(args.length > 0 ? args[0] : "8080"));
        System.out.println("stub server on http://127.0.0.1:" + stub.port());
    }

    /** Handles one path; a returned Integer is an error status, anything else the JSON answer. */
    private void route(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            int status = 200;
            String answer = "{}";
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                } else if (exchange.getRequestHeaders().getFirst("X-Api-Token") == null) {
                    status = 401;
                } else {
                    Object result;
                    synchronized (this) {
                        result = endpoint.handle(new JSONObject(read(exchange.getRequestBody())));
                    }
                    if (result instanceof Integer) {
                        status = (Integer) result;
                    } else {
                        answer = result.toString();
                    }
                }
            } catch (Exception e) {
                status = 400;
                answer = JSONObject.quote(String.valueOf(e));
            }
            send(exchange, status, answer);
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String answer) throws java.io.IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object challenge(JSONObject body) throws Exception {
        long challenge = random.nextLong();
        challenges.add(challenge);
        return new JSONObject().put("challenge", challenge);
    }

    /** Create and update: a challenge issued and unused, and the token the SDK computes for it. */
    private Object register(JSONObject body, boolean update) throws Exception {
        long challenge = body.getLong("challenge");
        if (!challenges.remove(challenge)) {
            return 403;
        }
        JSONArray names = body.getJSONArray("udsNames");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < names.length(); i++) {
            joined.append(i == 0 ? "" : ",").append(names.getString(i));
        }
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((challenge + "|" + body.getString("packageName") + "|" + joined).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        if (!hex.toString().equals(body.getString("token"))) {
            return 403;
        }
        String uuid = update ? body.getString("uuid") : UUID.randomUUID().toString();
        if (update && !devices.contains(uuid)) {
            return 404;
        }
        devices.add(uuid);
        return new JSONObject().put("uuid", uuid);
    }

    private Object event(JSONObject body) throws Exception {
        events.add(body);
        System.out.println("event " + body.optString("name") + " uuid=" + body.optString("uuid") + " " + body.optString("error", ""));
        return new JSONObject();
    }

    private Object phoneCheck(JSONObject body) throws Exception {
        String uuid = body.getString("uuid");
        String country = body.optString("countryCode");
        String number = body.optString("phoneNumber");
        if (!country.matches("\\+\\d{1,3}")) {
            return code(105);
        }
        if (!number.matches("\\d{6,15}")) {
            return code(101);
        }
        String full = country + number;
        if (full.equals(verifiedNumber.get(uuid))) {
            return code(102);
        }
        if (verifiedNumber.containsValue(full)) {
            return code(103);
        }
        int checks = phoneChecks.merge(uuid, 1, Integer::sum);
        if (checks > 3) {
            return code(104);
        }
        String sms = String.format("%06d", random.nextInt(1000000));
        sentCodes.put(full, sms);
        pendingNumber.put(uuid, full);
        System.out.println("sms to " + full + ": " + sms);
        return code(100);
    }

    private Object phoneVerify(JSONObject body) throws Exception {
        String uuid = body.getString("uuid");
        if (verifiedNumber.containsKey(uuid)) {
            return code(203);
        }
        String number = pendingNumber.get(uuid);
        if (number == null || !body.optString("code").equals(sentCodes.get(number))) {
            return code(wrongCodes.merge(uuid, 1, Integer::sum) >= 3 ? 202 : 201);
        }
        wrongCodes.remove(uuid);
        if (verifiedNumber.values().stream().filter(number::equals).count() >= 3) {
            return code(204);
        }
        verifiedNumber.put(uuid, number);
        return code(200);
    }

    private static JSONObject code(int code) throws Exception {
        return new JSONObject().put("code", code);
    }

    private Object faceStatus(JSONObject body) throws Exception {
        String uuid = body.getString("uuid");
        return new JSONObject()
                .put("verified", faceVerified.contains(uuid))
                .put("pendingReview", facePending.contains(uuid))
                .put("maxAttemptsReached", faceAttempts.getOrDefault(uuid, 0) >= 3);
    }

    private Object faceInit(JSONObject body) throws Exception {
        String session = UUID.randomUUID().toString();
        faceSessions.put(session, body.getString("uuid"));
        return new JSONObject().put("sessionId", session);
    }

    /** A face map under 16 characters fails liveness; one verified for another uuid goes to review. */
    private Object faceResult(JSONObject body) throws Exception {
        String uuid = faceSessions.remove(body.getString("sessionId"));
        if (uuid == null) {
            return 404;
        }
        String faceMap = body.optString("faceMap");
        String result;
        if (faceAttempts.getOrDefault(uuid, 0) >= 3) {
            result = "maxAttemptsReached";
        } else if (faceMap.length() < 16) {
            result = faceAttempts.merge(uuid, 1, Integer::sum) >= 3 ? "maxAttemptsReached" : "livenessFailed";
        } else if (verifiedFaces.containsKey(faceMap) && !verifiedFaces.get(faceMap).equals(uuid)) {
            facePending.add(uuid);
            result = "pendingReview";
        } else {
            verifiedFaces.put(faceMap, uuid);
            faceVerified.add(uuid);
            result = "verified";
        }
        return new JSONObject().put("result", result);
    }

    /** Verified only when the JWS payload's nonce matches and both integrity flags are true. */
    private Object safetyNet(JSONObject body) throws Exception {
        String[] parts = body.getString("jws").split("\\.");
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        boolean verified = payload.optString("nonce").equals(body.getString("nonce"))
                && payload.optBoolean("ctsProfileMatch") && payload.optBoolean("basicIntegrity");
        return new JSONObject().put("verified", verified);
    }

    /** Answers the catalog's campaigns among the installed packages. */
    private Object preinstalled(JSONObject body) throws Exception {
        JSONObject packages = body.getJSONObject("packages");
        JSONObject apps = new JSONObject();
        JSONObject rewards = new JSONObject();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (java.util.Iterator<String> names = packages.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject campaign = catalog.optJSONObject(name);
            if (campaign != null) {
                apps.put(name, new JSONObject().put("AppTitle", campaign.getString("title"))
                        .put("InstalledAt", format.format(new Date(packages.getLong(name)))));
                if (campaign.has("rewards")) {
                    rewards.put(name, campaign.getJSONArray("rewards"));
                }
            }
        }
        return new JSONObject().put("Apps", apps).put("RewardConfigs", rewards);
    }
}
