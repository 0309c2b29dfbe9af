// Stand-in for the Telink SIG-mesh SDK's MeshUtils (random keys).
package com.telink.ble.mesh.util;

import java.security.SecureRandom;

public final class MeshUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] generateRandom(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }
}
