package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One POST of a JSON object to a path of the current Houston base URL. The answer goes to
 * onResult: 0, the HTTP message and the JSON body on success; on an HTTP error, its status code,
 * the message with the error body and ""; on an exception, -1, the exception and "".
 */
public abstract class HoustonRequest implements Runnable {
    private final String path;
    private final JSONObject body;

    /**
     * fields holds the body's names and values in turn.
     */
    protected HoustonRequest(String path, Object... fields) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            values.put((String) fields[i], fields[i + 1]);
        }
        this.path = path;
        this.body = new JSONObject(values);
    }

    protected abstract void onResult(int responseCode, String debugMessage, String json);

    @Override
    public void run() {
        int responseCode;
        String debugMessage;
        String json = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Utils.getHoustonUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                debugMessage = connection.getResponseMessage();
                json = read(connection.getInputStream());
                responseCode = 0;
            } else {
                debugMessage = connection.getResponseMessage() + ": " + read(connection.getErrorStream());
            }
        } catch (Exception e) {
            responseCode = -1;
            debugMessage = e.toString();
        }
        Utils.Log("[Houston] " + path + ": " + responseCode + " " + debugMessage);
        onResult(responseCode, debugMessage, json);
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
