// Stand-in for the Telink SIG-mesh SDK's ProvisioningCapabilityPDU (element count of a provisioned device).
package com.telink.ble.mesh.core.provisioning.pdu;

/**
 * Holds only the element count. The Bluetooth mesh capabilities PDU also carries algorithms,
 * public key type and OOB fields.
 */
public class ProvisioningCapabilityPDU {
    public byte eleNum;
}
