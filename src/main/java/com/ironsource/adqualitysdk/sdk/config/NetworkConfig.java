package com.ironsource.adqualitysdk.sdk.config;

import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class NetworkConfig {

    private boolean enabled;
    private String appKey;
    private String endpoint;
    private List<String> names;
    private List<AdTypeInfo> entries;
    private Map<String, BindingConfig> bindings;
    private Map<String, HandlerConfig> handlers;

    public NetworkConfig(String knownKey, String name, JSONObject json) {
        appKey = StringUtil.normalize(name);
        float scrollFriction = ViewConfiguration.getScrollFriction();
        endpoint = StringUtil.normalize(json.optString(decodeString("", 5 - (ViewConfiguration.getTapTimeout() >> 16), (byte) (112 - (scrollFriction > 0.0F ? 1 : (scrollFriction == 0.0F ? 0 : -1)))).intern()));
        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
        enabled = json.optBoolean(decodeString("", (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 8, (byte) (26 - TextUtils.indexOf("", '0', 0))).intern());
        float length = PointF.length(0.0F, 0.0F);
        names = nonNullList(JsonCopier.toList(json.optJSONArray(decodeString("", 7 - TextUtils.getOffsetAfter("", 0), (byte) (96 - (length > 0.0F ? 1 : (length == 0.0F ? 0 : -1)))).intern()), new StringConverter()));
        entries = nonNullList(JsonCopier.toList(json.optJSONArray(decodeString("", 5 - (ViewConfiguration.getPressedStateDuration() >> 16), (byte) (102 - ImageFormat.getBitsPerPixel(0))).intern()), new AdTypeInfoConverter()));
        bindings = nonNullMap(JsonCopier.toMap(json.optJSONObject(decodeString("", 6 - (ViewConfiguration.getDoubleTapTimeout() >> 16), (byte) (29 - (ViewConfiguration.getMinimumFlingVelocity() >> 16))).intern()), new BindingConfigConverter()));
        long elapsedRealtime = SystemClock.elapsedRealtime();
        handlers = nonNullMap(JsonCopier.toMap(json.optJSONObject(decodeString("", 7 - (android.os.Process.myPid() >> 22), (byte) (88 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1))).intern()), new HandlerConfigConverter(knownKey)));
    }

    private static char radix = '\u0004';
    // Counters updated on every call; they never change the returned values.
    private static int opIndex = 1, opCounter;
    private static char[] table = {};

    // Decodes a string pairwise through a square substitution table.
    private static String decodeString(String str, int length, byte seed) {
        char[] charArray = str != null ? str.toCharArray() : null;
        synchronized (DigraphCipherState.lock) {
            final char[] cArr = table;
            final char c = radix;
            char[] cArr2 = new char[length];
            if (length % 2 != 0) {
                length--;
                cArr2[length] = (char) (charArray[length] - seed);
            }

            if (length > 1) {
                for (DigraphCipherState.index = 0; DigraphCipherState.index < length; DigraphCipherState.index += 2) {
                    DigraphCipherState.first = charArray[DigraphCipherState.index];
                    DigraphCipherState.second = charArray[DigraphCipherState.index + 1];
                    if (DigraphCipherState.first == DigraphCipherState.second) {
                        cArr2[DigraphCipherState.index] = (char) (DigraphCipherState.first - seed);
                        cArr2[DigraphCipherState.index + 1] = (char) (DigraphCipherState.second - seed);
                    } else {
                        DigraphCipherState.firstRow = DigraphCipherState.first / c;
                        DigraphCipherState.firstColumn = DigraphCipherState.first % c;
                        DigraphCipherState.secondRow = DigraphCipherState.second / c;
                        DigraphCipherState.secondColumn = DigraphCipherState.second % c;
                        if (DigraphCipherState.firstColumn == DigraphCipherState.secondColumn) {
                            DigraphCipherState.firstRow = (DigraphCipherState.firstRow + c - 1) % c;
                            DigraphCipherState.secondRow = (DigraphCipherState.secondRow + c - 1) % c;
                            int i2 = DigraphCipherState.firstRow * c + DigraphCipherState.firstColumn;
                            int i3 = DigraphCipherState.secondRow * c + DigraphCipherState.secondColumn;
                            cArr2[DigraphCipherState.index] = cArr[i2];
                            cArr2[DigraphCipherState.index + 1] = cArr[i3];
                        } else if (DigraphCipherState.firstRow == DigraphCipherState.secondRow) {
                            DigraphCipherState.firstColumn = (DigraphCipherState.firstColumn + c - 1) % c;
                            DigraphCipherState.secondColumn = (DigraphCipherState.secondColumn + c - 1) % c;
                            int i4 = (DigraphCipherState.firstRow * c) + DigraphCipherState.firstColumn;
                            int i5 = (DigraphCipherState.secondRow * c) + DigraphCipherState.secondColumn;
                            cArr2[DigraphCipherState.index] = cArr[i4];
                            cArr2[DigraphCipherState.index + 1] = cArr[i5];
                        } else {
                            int i6 = (DigraphCipherState.firstRow * c) + DigraphCipherState.secondColumn;
                            int i7 = (DigraphCipherState.secondRow * c) + DigraphCipherState.firstColumn;
                            cArr2[DigraphCipherState.index] = cArr[i6];
                            cArr2[DigraphCipherState.index + 1] = cArr[i7];
                        }
                    }
                }
            }
            return new String(cArr2);
        }
    }

    private static <T> List<T> nonNullList(List<T> list) {
        int i = opCounter + 73;
        int i1 = i % 128;
        opIndex = i1;
        if (list != null) {
            i1 += 121;
            opCounter = i1 % 128;
            if (i1 % 2 == 0) {
                return list;
            }
            try {
                int i4 = 62 / 0;
                return list;
            } catch (Throwable th) {
                throw th;
            }
        }
        return new ArrayList<>();
    }

    private static <K, V> Map<K, V> nonNullMap(Map<K, V> map) {
        int i = opIndex;
        int i1 = i + 39;
        opCounter = i1 % 128;
        if (i1 % 2 == 0) {
            if (map != null) {
                i += 105;
                opCounter = i % 128;
                return map;
            }
        } else {
            try {
                int i2 = 59 / 0;
            } catch (Throwable th) {
                throw th;
            }
            if (map != null) {
                i += 105;
                opCounter = i % 128;
                return map;
            }
        }
        return new HashMap<>();
    }

    public final Map<String, BindingConfig> getBindings() {
        int i = opIndex + 19;
        opCounter = i % 128;
        if (i % 2 == 0) {
            return bindings;
        }
        try {
            ((NetworkConfig) null).superHashCode();
            throw null;
        } catch (Throwable th) {
            throw th;
        }
    }

    public final List<AdTypeInfo> getEntries() {
        int i = opIndex + 71;
        opCounter = i % 128;
        if (i % 2 == 0) {
            return entries;
        }
        try {
            throw null;
        } catch (Throwable th) {
            throw th;
        }
    }

    public final boolean isEnabled() {
        int i = opIndex + 31;
        opCounter = i % 128;
        boolean z;
        if (i % 2 == 0) {
            z = enabled;
        } else {
            z = enabled;
            try {
                int i1 = 14 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
        return z;
    }

    public final Map<String, HandlerConfig> getHandlers() {
        int i = opCounter + 31;
        int i1 = opIndex = i % 128;
        int i3 = i1 + 83;
        opCounter = i3 % 128;
        if (i3 % 2 == 0) {
            return handlers;
        }
        try {
            int i4 = 49 / 0;
            return handlers;
        } catch (Throwable th) {
            throw th;
        }
    }

    public final String getEndpoint() {
        int i = opCounter + 15;
        opIndex = i % 128;
        if (i % 2 != 0) {
            return endpoint;
        }
        try {
            throw null;
        } catch (Throwable th) {
            throw th;
        }
    }

    public final String getAppKey() {
        int i = opIndex + 55;
        int i1 = i % 128;
        opCounter = i1;
        if (i % 2 == 0) {
            i1 += 87;
            opIndex = i1 % 128;
            if (i1 % 2 != 0) {
                return appKey;
            }
            try {
                throw null;
            } catch (Throwable th) {
                throw th;
            }
        }
        try {
            throw null;
        } catch (Throwable th) {
            throw th;
        }
    }

    public final List<String> getNames() {
        int i = opCounter;
        int i1 = i + 15;
        opIndex = i1 % 128;
        int i3 = i + 39;
        opIndex = i3 % 128;
        if (i3 % 2 != 0) {
            return names;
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
