// Stand-in for the Telink SIG-mesh SDK's ProvisioningDevice (device to provision and, after success, its device key).
package com.telink.ble.mesh.entity;

import android.bluetooth.BluetoothDevice;

import com.telink.ble.mesh.core.provisioning.pdu.ProvisioningCapabilityPDU;

public class ProvisioningDevice {
    private final BluetoothDevice bluetoothDevice;
    private final byte[] deviceUUID;
    private final int unicastAddress;
    private byte[] deviceKey;
    private ProvisioningCapabilityPDU deviceCapability;

    public ProvisioningDevice(BluetoothDevice bluetoothDevice, byte[] deviceUUID, int unicastAddress) {
        this.bluetoothDevice = bluetoothDevice;
        this.deviceUUID = deviceUUID;
        this.unicastAddress = unicastAddress;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public byte[] getDeviceUUID() {
        return deviceUUID;
    }

    public int getUnicastAddress() {
        return unicastAddress;
    }

    public byte[] getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(byte[] deviceKey) {
        this.deviceKey = deviceKey;
    }

    public ProvisioningCapabilityPDU getDeviceCapability() {
        return deviceCapability;
    }

    public void setDeviceCapability(ProvisioningCapabilityPDU deviceCapability) {
        this.deviceCapability = deviceCapability;
    }
}
