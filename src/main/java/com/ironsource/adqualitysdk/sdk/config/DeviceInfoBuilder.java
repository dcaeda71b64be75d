/*
 * Builds a JSONObject of app and device details. collectDeviceInfo starts from the caller's
 * object, or an empty one, and always adds the app id. It adds the app key when present, and only
 * when enableInstallationInfo is set adds session time, locale, OS, version, model, time zone and
 * settings extras, then lets DeviceInfoExtras and SystemInfoCollector add fields to the same
 * object. Every JSON key is produced at call time by decodeChars or decodeInts, each of which
 * locks shared static state on its helper class. The static flipCounter and flopCounter are
 * rewritten as a side effect but never feed any returned value.
 */
package com.ironsource.adqualitysdk.sdk.config;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

// Collects device information and builds the device configuration
public class DeviceInfoBuilder {
    /**
     * Stored at construction; collectDeviceInfo writes it only when it is greater than zero, so
     * zero or a negative value leaves session time out of the output.
     */
    private long sessionTime;
    private DeviceSettings settings;
    private Context context;

    public DeviceInfoBuilder(Context context, DeviceSettings settings, long sessionTime) {
        this.context = context;
        this.settings = settings;
        this.sessionTime = sessionTime;
        // The created instance is not kept; only the side effects of its constructor apply.
        new ContextHolder(context);
    }

    /**
     * Returns the decoded text without its first four characters, which act as a rolling key for
     * the remaining ones.
     */
    private static String decodeChars(String input, int key) {
        char[] chars = (input != null) ? input.toCharArray() : null;
        String result;
        // StringDecryptor.position and shift are shared static fields, so the lock keeps
        // concurrent calls from corrupting each other's loop.
        synchronized (StringDecryptor.LOCK) {
            chars = StringDecryptor.decrypt(seed, chars, key);
            StringDecryptor.position = 4;
            while (StringDecryptor.position < chars.length) {
                StringDecryptor.shift = StringDecryptor.position - 4;
                // Each character from index 4 on is XORed with one of the first four (index mod 4,
                // so index 5 uses char 1) and with (index - 4) times seed, truncated to 16 bits by
                // the char cast.
                chars[StringDecryptor.position] = (char) ((chars[StringDecryptor.position] ^ chars[StringDecryptor.position % 4]) ^ (StringDecryptor.shift * seed));
                StringDecryptor.position++;
            }
            result = new String(chars, 4, chars.length - 4);
        }
        return result;
    }

    private static int[] cipherKey = {};
    private static long seed = 6139161461262252527L;
    
    /**
     * Decodes pairs of ints as 64-bit blocks: each pair yields four 16-bit chars, the buffer holds
     * twice as many chars as the input has ints, and only the first offset chars become the
     * result. The loop reads index + 1 and key entries up to 17, so input needs an even length and
     * the key at least 18 entries.
     */
    private static String decodeInts(int[] input, int offset) {
        String result;
        synchronized (BlockCipher.LOCK) {
            char[] decryptedChars = new char[4];

            char[] charArray = new char[input.length << 1];
            // Works on a clone so resetKey and the rounds never alter the static cipherKey used by
            // later calls.
            int[] localCipherKey = cipherKey.clone();

            BlockCipher.index = 0;
            while (BlockCipher.index < input.length) {
                decryptedChars[0] = (char) (input[BlockCipher.index] >> 16);
                decryptedChars[1] = (char) input[BlockCipher.index];
                decryptedChars[2] = (char) (input[BlockCipher.index + 1] >> 16);
                decryptedChars[3] = (char) input[BlockCipher.index + 1];

                // Rebuilds two 32-bit halves from the four 16-bit pieces, e.g. ints 0x00010002 and
                // 0x00030004 give left 0x00010002 and right 0x00030004.
                BlockCipher.left = (decryptedChars[0] << 16) + decryptedChars[1];
                BlockCipher.right = (decryptedChars[2] << 16) + decryptedChars[3];

                BlockCipher.resetKey(localCipherKey);

                // Sixteen rounds: XOR the left half with the round key, mix it into the right
                // half, then swap the halves.
                for (int j = 0; j < 16; j++) {
                    BlockCipher.left ^= localCipherKey[j];
                    BlockCipher.right = BlockCipher.mix(BlockCipher.left) ^ BlockCipher.right;

                    // swap left and right
                    int temp = BlockCipher.left;
                    BlockCipher.left = BlockCipher.right;
                    BlockCipher.right = temp;
                }

                // swap back
                int temp = BlockCipher.left;
                // Undoes the swap made at the end of the last round before the closing XORs with
                // key entries 16 and 17.
                BlockCipher.left = BlockCipher.right;
                BlockCipher.right = temp;

                // final mixing with key constants 16 and 17
                BlockCipher.right = BlockCipher.right ^ localCipherKey[16];
                BlockCipher.left = BlockCipher.left ^ localCipherKey[17];

                // convert result back into four char values
                decryptedChars[0] = (char) (BlockCipher.left >>> 16);
                decryptedChars[1] = (char) BlockCipher.left;
                decryptedChars[2] = (char) (BlockCipher.right >>> 16);
                decryptedChars[3] = (char) BlockCipher.right;

                BlockCipher.resetKey(localCipherKey);

                // write into output
                charArray[BlockCipher.index << 1] = decryptedChars[0];
                // The block read from int index i lands at chars 2i to 2i+3; index steps by 2, so
                // blocks fill the buffer without gaps, e.g. the second block (i = 2) writes chars
                // 4 to 7.
                charArray[(BlockCipher.index << 1) + 1] = decryptedChars[1];
                charArray[(BlockCipher.index << 1) + 2] = decryptedChars[2];
                charArray[(BlockCipher.index << 1) + 3] = decryptedChars[3];

                BlockCipher.index += 2;
            }

            // offset may be less than the decoded length, dropping trailing chars; it cannot
            // exceed input.length * 2.
            result = new String(charArray, 0, offset);
        }
        return result;
    }

    /**
     * The second assignment overwrites the first, so flipCounter ends as (flopCounter + 45) % 128,
     * e.g. 0 gives 45; the returned settings are unaffected.
     */
    public final DeviceSettings getSettings() {
        int x = flopCounter;
        flipCounter = (x + 69) % 128;
        flipCounter = (x + 45) % 128;
        return settings;
    }

    /**
     * Both counters stay in 0..127 because every write takes a small sum modulo 128; flipCounter
     * starts at 1 and flopCounter at 0.
     */
    private static int flipCounter = 1;
    private static int flopCounter;

    // Collect device information into a JSONObject built from the provided one
    public JSONObject collectDeviceInfo(JSONObject existingJson, boolean enableDetailedInfo, boolean enableInstallationInfo, boolean enablePermissionsInfo) throws JSONException {
        // A null argument starts from a fresh empty JSONObject; otherwise the caller's object goes
        // through JsonCopier.copy, and that result is what gets filled and returned.
        JSONObject deviceInfo = JsonCopier.copy(existingJson == null ? new JSONObject() : existingJson);

        // Add app ID and key
        deviceInfo.put(decodeChars("", -TextUtils.lastIndexOf("", '0', 0, 0)).intern(), settings.getAppId());
        // The app id is put unconditionally, while the key is added only when TextUtils.isEmpty
        // reports it non-null and non-empty.
        String key = settings.getAppKey();
        if (!TextUtils.isEmpty(key)) {
            deviceInfo.put(decodeChars("", -(byte) KeyEvent.getModifierMetaStateMask()).intern(), key);
        }

        // When this flag is false only the app id and key are added, and the other two flags have
        // no effect.
        if(enableInstallationInfo) {
            // Collect various device and system information
            flipCounter = (flopCounter + 55) % 128;

            // If the session time is greater then 0 we add it to the deviceInfo
            if (sessionTime > 0) {
                deviceInfo.put(decodeInts(new int[]{}, 4 - (android.os.Process.myPid() >> 22)).intern(), sessionTime);
            }

            float maxVolume = AudioTrack.getMaxVolume();
            deviceInfo.put(decodeInts(new int[]{}, (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 4).intern(), settings.getCountry());
            deviceInfo.put(decodeChars("", 1 - Color.green(0)).intern(), settings.getLanguage());

            deviceInfo.put(decodeInts(new int[]{}, 3 - (ViewConfiguration.getScrollDefaultDelay() >> 16)).intern(), settings.getOsVersion());
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            deviceInfo.put(decodeChars("", zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1).intern(), settings.getConnection());
            float complexToFloat = TypedValue.complexToFloat(0);
            // getRawOffset gives milliseconds without daylight saving, and dividing by 3600000D
            // yields fractional hours, e.g. 19800000 ms becomes 5.5.
            deviceInfo.put(decodeChars("", 1 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1)).intern(), Calendar.getInstance().getTimeZone().getRawOffset() / 3600000D);
            deviceInfo.put(decodeInts(new int[]{}, 5 - View.MeasureSpec.getSize(0)).intern(), IronSourceAdQuality.getSDKVersion());

            long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
            deviceInfo.put(decodeChars("", zoomTimeout < 0L ? -1 : zoomTimeout == 0L ? 0 : 1).intern(), DeviceInfoExtras.getExtraInfo());
            deviceInfo.put(decodeChars("", 1 + View.MeasureSpec.getMode(0)).intern(), Build.MODEL);
            deviceInfo.put(decodeChars("", -TextUtils.indexOf("", '0', 0)).intern(), Build.MANUFACTURER);
            deviceInfo.put(decodeChars("", 1 - Color.argb(0, 0, 0, 0)).intern(), decodeChars("", 1 + Color.red(0)).intern());

            deviceInfo.put(decodeInts(new int[]{}, 3 + (ViewConfiguration.getWindowTouchSlop() >> 8)).intern(), SystemInfoCollector.getSystemInfo());
            // Add additional device information
            DeviceInfoExtras.addExtras(this.context, deviceInfo);
            // These helpers get the same deviceInfo object and add fields into it in place after
            // the direct entries; enablePermissionsInfo reaches only addStorage.
            SystemInfoCollector.addNetwork(this.context, deviceInfo);
            SystemInfoCollector.addStorage(this.context, deviceInfo, enablePermissionsInfo);
            SystemInfoCollector.addBattery(deviceInfo);
            SystemInfoCollector.addSensors(deviceInfo);
            long startTime = android.os.Process.getElapsedCpuTime();
            // enableDetailedInfo is only stored as a boolean value here; nothing in this method
            // branches on it.
            deviceInfo.put(decodeChars("", startTime < 0L ? -1 : (startTime == 0L ? 0 : 1)).intern(), enableDetailedInfo);
            SystemInfoCollector.addPermissions(this.context, deviceInfo);
            SystemInfoCollector.addTiming(deviceInfo);

            try {
                // Add additional device settings
                JSONObject extras = new JSONObject(settings.getExtras());
                // settings.getExtras() must parse as a JSON object; one entry is removed before
                // the rest is attached.
                extras.remove(decodeChars("", 1 - View.MeasureSpec.getSize(0)).intern());
                // Extras left empty after the removal are not added.
                if (extras.length() > 0) {
                    flopCounter = (flipCounter + 125) % 128;
                    deviceInfo.putOpt(decodeInts(new int[]{}, 4 + (ViewConfiguration.getFadingEdgeLength() >> 16)).intern(), extras);
                }
            } catch (Exception e) {
                // Any exception while parsing or editing the extras is logged and swallowed, so
                // the device info built so far is still returned.
                Logger.error(decodeInts(new int[]{}, 25 + (ViewConfiguration.getPressedStateDuration() >> 16)).intern(), decodeChars("", 1 - Color.red(0)).intern(), e);
            }
        }

        flopCounter = (flipCounter + 31) % 128;
        return deviceInfo;
    }
}
