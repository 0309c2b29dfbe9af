// Stand-in for the Telink OTA library's util.Arrays.
package com.telink.ota.util;

public final class Arrays {
    public static String bytesToHexString(byte[] array, String separator) {
        return com.telink.ble.mesh.util.Arrays.bytesToHexString(array, separator);
    }

    public static byte[] reverse(byte[] a) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) out[i] = a[a.length - 1 - i];
        return out;
    }
}
