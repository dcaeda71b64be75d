/*
 * Stand-in for Houston, the game's backend, which cannot be had here: a plain HTTP server on this
 * machine, on the port that houston.properties gives an environment. It answers from each request
 * and its own memory; the dynamic store comes from dynamic-store.json (stubs/data).
 */
package houston;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public final class HoustonServer {
    private final HttpServer server;
    private final JSONArray dynamicStore;
    private final Map<String, JSONArray> validations = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> codashopPending = new HashMap<>();
    private int orders;

    private HoustonServer(int port) throws Exception {
        dynamicStore = new JSONArray(read(HoustonServer.class.getResourceAsStream("/dynamic-store.json")));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts Houston on the port of the environment's base URL in houston.properties.
     */
    public static HoustonServer start(int houstonEnv) throws Exception {
        Properties urls = new Properties();
        try (InputStream in = HoustonServer.class.getResourceAsStream("/com/calranor/orion/monetisationcore/houston.properties")) {
            urls.load(in);
        }
        return new HoustonServer(new URL(urls.getProperty(String.valueOf(houstonEnv))).getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), new JSONObject(read(exchange.getRequestBody())));
        } catch (HoustonError e) {
            status = e.status;
            answer = e.getMessage();
        } catch (Exception e) {
            status = 400;
            answer = e.toString();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, JSONObject request) throws Exception {
        switch (path) {
            case "/validation":
            case "/v2/validation":
                return validate(request).toString();
            case "/subscriptions":
                return validations.getOrDefault(request.getString("user"), new JSONArray()).toString();
            case "/dynamicstore/feed":
                return dynamicStore(request).getJSONArray("feed").toString();
            case "/dynamicstore/packs":
                return dynamicStore(request).getJSONArray("packs").toString();
            case "/codashop/simulate":
                JSONObject transaction = new JSONObject(request.toString()).put("orderId", "CODA-" + ++orders);
                codashop(request).put(transaction.getString("orderId"), transaction);
                return transaction.toString();
            case "/codashop/transactions":
                return new JSONArray(codashop(request).values()).toString();
            case "/codashop/consume":
                JSONObject consumed = codashop(request).remove(request.getString("orderId"));
                if (consumed == null) {
                    throw new HoustonError(404, "no pending transaction " + request.getString("orderId"));
                }
                return consumed.toString();
            default:
                throw new HoustonError(404, "no such call: " + path);
        }
    }

    /**
     * Checks the receipt's signature against the public key when a key is given, and records the
     * validation for the user.
     */
    private JSONObject validate(JSONObject request) throws Exception {
        String publicKey = request.optString("publicKey");
        if (!publicKey.isEmpty()) {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            signature.update(request.getString("receipt").getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(Base64.getDecoder().decode(request.getString("signature")))) {
                throw new HoustonError(403, "the signature does not match the receipt");
            }
        }
        request.remove("publicKey");
        request.put("valid", true);
        JSONArray userValidations = validations.computeIfAbsent(request.getString("user"), user -> new JSONArray());
        userValidations.put(request);
        return request;
    }

    private JSONObject dynamicStore(JSONObject request) throws Exception {
        for (int i = 0; i < dynamicStore.length(); i++) {
            JSONObject store = dynamicStore.getJSONObject(i);
            if (store.getInt("gameId") == request.getInt("gameId") && store.getString("platform").equals(request.getString("platform"))
                    && store.getString("language").equals(request.getString("language"))) {
                return store;
            }
        }
        throw new HoustonError(404, "no dynamic store for " + request);
    }

    private Map<String, JSONObject> codashop(JSONObject request) throws Exception {
        return codashopPending.computeIfAbsent(request.getString("gameKey") + "/" + request.getString("userId"), key -> new LinkedHashMap<>());
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static final class HoustonError extends Exception {
        final int status;

        HoustonError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
