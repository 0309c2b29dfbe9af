// Stand-in for the Telink SIG-mesh SDK's Encipher (AES-CMAC through Bouncy Castle).
package com.telink.ble.mesh.core;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

public final class Encipher {
    public static byte[] aesCmac(byte[] content, byte[] key) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        mac.update(content, 0, content.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }
}
