package com.calranor.orion.monetisationcore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Logging and the Houston environment, shared by both billing services.
 */
public final class Utils {
    private static final String TAG = "Monetisation";
    private static final Properties houstonUrls = new Properties();
    private static boolean enableDebug;
    private static String houstonUrl;

    static {
        try (InputStream settings = Utils.class.getResourceAsStream("houston.properties")) {
            houstonUrls.load(settings);
        } catch (IOException e) {
            throw new IllegalStateException("houston.properties cannot be read", e);
        }
        setHoustonEnv(Monetisation.HOUSTON_PROD);
    }

    private Utils() {
    }

    /**
     * Logs only while debug is enabled.
     */
    public static void Log(String message) {
        if (enableDebug) {
            android.util.Log.d(TAG, message);
        }
    }

    public static void LogWarning(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void setEnableDebug(boolean enable) {
        enableDebug = enable;
    }

    /**
     * A value with no entry in houston.properties leaves no base URL, so Houston requests fail.
     */
    public static void setHoustonEnv(int houstonEnv) {
        houstonUrl = houstonUrls.getProperty(String.valueOf(houstonEnv));
        Log("[setHoustonEnv] " + houstonEnv + ": " + houstonUrl);
    }

    /**
     * The base URL of the current Houston environment, ending in a slash, or null.
     */
    public static String getHoustonUrl() {
        return houstonUrl;
    }
}
