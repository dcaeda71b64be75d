/*
 * Builds an ad-type descriptor from one JSON object: a bundle id, a numeric ad type, an extras
 * object, a tag list, a description and a URL. Each JSON key is produced at run time by
 * decodeString, which XORs a slice of keyChars with a position-scaled key and a salt. The key is
 * then interned and read with opt* lookups, so an absent key gives an empty or null value instead
 * of an exception. String values pass through StringUtil.normalize. Getters return the stored
 * fields while stepping the static counters stateIndex and guardIndex, which all instances share.
 */
package com.ironsource.adqualitysdk.sdk.config;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.ironsource.adqualitysdk.sdk.ISAdQualityAdType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class AdTypeInfo {

    private String bundleId;
    private JSONObject extras;
    private List<String> tags;
    private String description;
    private String url;
    /**
     * Stays UNKNOWN unless the JSON carries a non-empty ad type value.
     */
    private ISAdQualityAdType adType = ISAdQualityAdType.UNKNOWN;

    public AdTypeInfo(JSONObject json) {
        long uptimeMillis = SystemClock.uptimeMillis();
        // The offset is the sign of uptimeMillis minus one; uptime is positive on a running
        // device, so 1 - 1 gives offset 0. The length adds myTid() >> 22, which is 0 for any
        // thread id below 4194304, leaving 4.
        bundleId = StringUtil.normalize(json.optString(decodeString((uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) - 1, (char) (ViewConfiguration.getKeyRepeatTimeout() >> 16), 4 + (android.os.Process.myTid() >> 22)).intern()));
        String adTypeValue = StringUtil.normalize(json.optString(decodeString(4 - TextUtils.getCapsMode("", 0, 0), (char) (35842 - Color.green(0)), 6 - (ViewConfiguration.getFadingEdgeLength() >> 16)).intern()));
        if (!TextUtils.isEmpty(adTypeValue)) {
            // The value must be a decimal integer; text such as "abc" makes Integer.parseInt throw
            // NumberFormatException out of the constructor.
            adType = ISAdQualityAdType.fromInt(Integer.parseInt(adTypeValue));
        }
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        // optJSONObject yields null when the key is missing or its value is not an object, so
        // extras can be null.
        extras = json.optJSONObject(decodeString((globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 9, (char) (-1 - ExpandableListView.getPackedPositionChild(0L)), 6 + ExpandableListView.getPackedPositionType(0L)).intern());
        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        tags = JsonCopier.optStringList(json, decodeString(15 - TextUtils.indexOf("", '0', 0, 0), (char) (complexToFraction > 0.0F ? 1 : (complexToFraction == 0.0F ? 0 : -1)), 10 + (android.os.Process.myPid() >> 22)).intern(), new ArrayList());
        description = StringUtil.normalize(json.optString(decodeString(26 - Color.alpha(0), (char) (ViewConfiguration.getMaximumFlingVelocity() >> 16), 10 - ExpandableListView.getPackedPositionType(0L)).intern()));
        // getMirror('0') returns '0' (48) because a digit has no mirror form, so the length is 62
        // - 48 = 14.
        url = StringUtil.normalize(json.optString(decodeString(36 - Color.alpha(0), (char) (24947 - KeyEvent.keyCodeFromString("")), 62 - AndroidCharacter.getMirror('0')).intern()));
    }

    // Counters updated on every call; they never change the returned values.
    private static int stateIndex = 1;
    private static int guardIndex;
    /**
     * Multiplied by each output position inside decodeString, so every character gets a different
     * mask.
     */
    private static long xorKey = 1423129208504595137L;
    private static char[] keyChars = {};

    // XORs a slice of the key table with the position-scaled key and the salt.
    private static String decodeString(int offset, char salt, int length) {
        // XorState.index is a static loop counter shared by every caller; holding XorState.LOCK
        // stops concurrent decodes from advancing each other's index.
        synchronized (XorState.LOCK) {
            char[] state = new char[length];
            XorState.index = 0;
            while (XorState.index < length) {
                // index * xorKey is a long, and the cast keeps only the low 16 bits of the XOR. At
                // index 0 the product is 0, so the first char is keyChars[offset] ^ salt. offset +
                // length must not exceed keyChars.length, or the read throws
                // ArrayIndexOutOfBoundsException.
                state[XorState.index] = (char) (keyChars[XorState.index + offset] ^ XorState.index * xorKey ^ salt);
                XorState.index++;
            }
            return new String(state);
        }
    }

    /**
     * The second write to stateIndex wins; with guardIndex 0, stateIndex ends at (0 + 61) % 128 =
     * 61.
     */
    public final String getUrl() {
        int i = guardIndex;
        int i1 = i + 9;
        stateIndex = i1 % 128;
        int i3 = i + 61;
        stateIndex = i3 % 128;
        return url;
    }

    /**
     * The extras handed back is null when the key was absent from the source JSON.
     */
    public final JSONObject getExtras() {
        int i = guardIndex + 1;
        int i1 = stateIndex = i % 128;
        int i3 = i1 + 115;
        guardIndex = i3 % 128;
        if (i3 % 2 == 0) {
            return extras;
        }
        try {
            throw null;
        } catch (Throwable th) {
            throw th;
        }
    }

    public final String getDescription() {
        int i = guardIndex;
        int i1 = i + 111;
        stateIndex = i1 % 128;
        int i3 = i + 53;
        stateIndex = i3 % 128;
        return description;
    }

    /**
     * Gives UNKNOWN when the constructor saw an empty ad type value.
     */
    public final ISAdQualityAdType getAdType() {
        int i = stateIndex + 87;
        guardIndex = i % 128;
        ISAdQualityAdType iSAdQualityAdType;
        if (i % 2 != 0) {
            iSAdQualityAdType = adType;
            try {
                int i1 = 60 / 0;
            } catch (Throwable th) {
                throw th;
            }
        } else {
            iSAdQualityAdType = adType;
        }
        return iSAdQualityAdType;
    }

    /**
     * The tag list comes from JsonCopier.optStringList; the counter steps here do not affect which
     * list is handed back.
     */
    public final List<String> getTags() {
        int i = guardIndex + 49;
        int i1 = stateIndex = i % 128;
        int i3 = i1 + 11;
        guardIndex = i3 % 128;
        if (i3 % 2 == 0) {
            return tags;
        }
        try {
            int i4 = 32 / 0;
            return tags;
        } catch (Throwable th) {
            throw th;
        }
    }

    public final String getBundleId() {
        int i = stateIndex + 39;
        guardIndex = i % 128;
        if (i % 2 == 0) {
            return bundleId;
        }
        try {
            throw null;
        } catch (Throwable th) {
            throw th;
        }
    }
}
