/*
 * Static converters between app units and mesh message values: percent brightness against 16-bit
 * lightness and signed level, a 0..100 scale against temperatures 800..20000, milliseconds against
 * one-byte delay and transition codes, and the time zone against a 15-minute index.
 */
package com.evbenia.meshenginelib.telinkbase.model;

import com.telink.ble.mesh.util.MeshLogger;

import java.util.Calendar;

/**
 * unit conversion
 */
public final class UnitConvert {

    /**
     * Scales 0..65535 to 0..100, so 32768 gives 3276800 / 65535 = 50.
     */
    public static int lightness2lum(int lightness) {
        return lightness * 100 / 65535;
    }

    public static int lum2lightness(int lum) {
        return lum * 65535 / 100;
    }

    public static int temp100ToTemp(int temp100) {
        if (temp100 > 100) {
            temp100 = 100;
        }
        // Only values above 100 are clamped, and 50 gives 50 * 19200 / 100 + 800 = 10400.
        return temp100 * (20000 - 800) / 100 + 800;
    }

    public static int tempToTemp100(int temp) {
        if (temp < 800) {
            return 0;
        }
        if (temp > 20000) {
            return 100;
        }
        return (temp - 800) * 100 / (20000 - 800);
    }

    /**
     * Translate a timezone offset into an integer index value in unit of 15 minutes.<br>
     */
    public static int getZoneOffset() {
        Calendar calendar = Calendar.getInstance();
        int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
        int dstOffset = calendar.get(Calendar.DST_OFFSET);
        // UTC+2 without DST gives 120 minutes, so 120 / 15 + 64 = 72, and UTC itself maps to 64.
        int min = (zoneOffset + dstOffset) / 60 / 1000;
        return (min / 15) + 64;
    }

    public static byte delayTimeMsToData(int delay) {
        if (delay >= 1275) return (byte) 0xFF;
        return (byte) (delay / 5);
    }

    public static int dataToDelayTimeMs(byte delayData) {
        // Masks the byte so it is read as unsigned, so 0xFF yields 255 * 5 = 1275 ms.
        int data = delayData & 0xFF;
        return data * 5;
    }

    public static int dataToTransitionTimeMs(byte data) {
        int t = data & 0xff;
        // The top two bits pick the step unit and the low six bits the step count, so 0x45 gives
        // unit 64 and step 5, which is 5000 ms.
        int unit = t & 0b11000000;
        int step = t & 0b00111111;
        if (unit == 0) //100ms
        {
            return step * 100;
        } else if (unit == 64) //1s
        {
            return step * 1000;
        } else if (unit == 128) //10s
        {
            return step * 10000;
        } else  //1min
        {
            return step * 60000;
        }
    }

    public static byte transitionTimeMsToData(int timeMillSeconds) {
        byte data;
        int unit;
        if (timeMillSeconds >= 0 && timeMillSeconds < 6200) {
            unit = 0x00;
            data = (byte) (timeMillSeconds / 100);
        } else if (timeMillSeconds < 62_000) {
            unit = 0x01 << 6;
            data = (byte) (timeMillSeconds / 1000);
        } else if (timeMillSeconds < 620_000) {
            unit = 0x02 << 6;
            data = (byte) (timeMillSeconds / 10000);
        } else if (timeMillSeconds < 3720000) {
            unit = 0x03 << 6;
            data = (byte) (timeMillSeconds / 60000);
        } else {
            // Times of 3720000 ms (62 minutes) and up are capped at 62 one-minute steps, encoded
            // as 0xFE.
            data = 62;
            unit = 0x03 << 6;
        }
        return (byte) (unit + data);
    }

    public static int lum2level(int lum) {
        if (lum > 100) lum = 100;
        return lum * 65535 / 100 - 32768;
    }

    public static int level2lum(short level) {
        // A level of -1, which lum2level gives for 50, comes back here as 49 because both
        // divisions truncate.
        int lum = (level + 32768) * 100 / 65535;
        StringBuilder sb = new StringBuilder();
        sb.append("level2lum: ").append(level).append(" re: ").append(lum);
        MeshLogger.log(sb.toString());
        return lum;
    }

}
