/*
 * Reads an identifier, a label, a region, a token and a verified flag from one JSON object. Each
 * key is produced by decodeString, which runs a four-slot multiply-with-carry keystream seeded
 * from two char arrays and XORs it with the input and the static seed, stepB and salt. The key is
 * interned before lookup. Getters return the stored fields and step the shared static counters
 * stepC and guardA.
 */
package com.ironsource.adqualitysdk.sdk.config;

import android.graphics.PointF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import org.json.JSONObject;

public final class TrackingInfo {
    
    private String identifier;
    private String label;
    private String region;
    private String token;
    private boolean verified;

    public TrackingInfo(JSONObject json) {
        // A null object leaves every string field null and verified false, and no key is decoded.
        if (json != null) {
            // optString returns "" for a missing key; these strings are stored without
            // StringUtil.normalize.
            this.identifier = json.optString(decodeString("", (char) (ViewConfiguration.getScrollBarSize() >> 8), "", 1657881477 - (ViewConfiguration.getTouchSlop() >> 8), "").intern());
            long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
            // For any non-negative thread time the comparison yields 1, so the offset is 1 - 1 =
            // 0.
            this.label = json.optString(decodeString("", (char) (3002 - (android.os.Process.myPid() >> 22)), "", 1 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1), "").intern());
            float length = PointF.length(0.0F, 0.0F);
            // PointF.length(0, 0) is 0, so the sign term is 0 and the offset is -250290941.
            this.region = json.optString(decodeString("", (char) (31747 - (ViewConfiguration.getScrollBarSize() >> 8)), "", (length > 0.0F ? 1 : (length == 0.0F ? 0 : -1)) - 250290941, "").intern());
            this.token = json.optString(decodeString("", (char) TextUtils.indexOf("", "", 0), "", -340680329 - (android.os.Process.getThreadPriority(0) + 20 >> 6), "").intern());
            // optBoolean returns false when the key is missing or cannot be read as a boolean.
            this.verified = json.optBoolean(decodeString("", (char) (android.os.Process.myPid() >> 22), "", KeyEvent.keyCodeFromString(""), "").intern());
        }
    }

    /**
     * XORed into every output char; only its low 16 bits survive the cast to char.
     */
    private static long seed = 5395319252759566620L;
    // Counters updated on every call; they never change the returned values.
    private static int stepB, stepC = 1, guardA;
    private static char salt;

    // Runs a keystream generator over two seeds and XORs it with the input.
    private static String decodeString(String input, char xor, String seed2, int offset, String seed1) {
        char[] seed1Chars = seed1 != null ? seed1.toCharArray() : null;
        char[] seed2Chars = seed2 != null ? seed2.toCharArray() : null;
        char[] inputChars = input != null ? input.toCharArray() : null;
        // MixCipherState.index and value are shared statics; the lock keeps concurrent decodes
        // from interleaving them.
        synchronized (MixCipherState.lock) {
            // Cloning keeps the per-step writes to the seeds local to this call. Each seed needs
            // at least four chars, because indices reach 3 through % 4 and second[2] is written.
            char[] first = seed1Chars.clone();
            char[] second = seed2Chars.clone();
            first[0] = (char) (xor ^ first[0]);
            second[2] += offset;
            int length = inputChars.length;
            char[] state = new char[length];
            for (MixCipherState.index = 0; MixCipherState.index < length; MixCipherState.index++) {
                int i = (MixCipherState.index + 2) % 4;
                int i2 = (MixCipherState.index + 3) % 4;
                // Multiply-with-carry step: with first slot 1 and second slot 2, value = (1 *
                // 32718 + 2) % 65535 = 32720, and the carry written to second[i2] is the matching
                // quotient.
                MixCipherState.value = (char) ((first[MixCipherState.index % 4] * 32718 + second[i]) % 65535);
                second[i2] = (char) ((first[i2] * 32718 + second[i]) / 65535);
                first[i2] = MixCipherState.value;
                state[MixCipherState.index] = (char) (first[i2] ^ inputChars[MixCipherState.index] ^ seed ^ stepB ^ salt);
            }
            return new String(state);
        }
    }

    public final String getRegion() {
        int i = guardA + 63;
        int i1 = stepC = i % 128;
        int i3 = i1 + 93;
        guardA = i3 % 128;
        return region;
    }

    public final String getLabel() {
        int i = guardA + 77;
        int i1 = stepC = i % 128;
        int i3 = i1 + 35;
        guardA = i3 % 128;
        if (i3 % 2 == 0) {
            return label;
        }
        try {
            throw null;
        } catch (Throwable th) {
            throw th;
        }
    }

    public final boolean isVerified() {
        int i = stepC;
        int i1 = i + 63;
        guardA = i1 % 128;
        int i2 = i1 % 2;
        boolean z;
        if (i2 != 0) {
            z = this.verified;
            try {
                int i4 = 90 / 0;
            } catch (Throwable th) {
                throw th;
            }
        } else {
            z = this.verified;
        }
        i += 15;
        guardA = i % 128;
        if (i % 2 == 0) {
            return z;
        }
        try {
            ((TrackingInfo) null).superHashCode();
            throw null;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * The second write to stepC wins, giving (guardA + 33) % 128.
     */
    public final String getIdentifier() {
        int i = guardA;
        int i1 = i + 85;
        stepC = i1 % 128;
        int i3 = i + 33;
        stepC = i3 % 128;
        return this.identifier;
    }

    public final String getToken() {
        int i = stepC + 23;
        guardA = i % 128;
        if (i % 2 == 0) {
            return token;
        }
        try {
            throw null;
        } catch (Throwable th) {
            throw th;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
