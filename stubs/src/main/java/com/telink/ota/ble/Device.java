// Stand-in for the Telink OTA library's Device (GATT OTA of a device that is not in the mesh), run against standin.lights.
package com.telink.ota.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telink.ota.fundation.OtaSetting;
import com.telink.ota.fundation.StatusCode;
import com.telink.ota.fundation.VersionSetting;

import standin.lights.SimulatedLights;
import standin.lights.SimulatedLights.Light;

public class Device {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 2;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DeviceStateCallback callback;
    private Light light;
    private int session;

    public Device(Context context) {
    }

    public void setDeviceStateCallback(DeviceStateCallback callback) {
        this.callback = callback;
    }

    public void connect(BluetoothDevice bluetoothDevice) {
        final int s = ++session;
        Light found = SimulatedLights.byMac(bluetoothDevice.getAddress());
        light = found != null && found.isOnline() ? found : null;
        if (light != null) handler.post(() -> state(s, STATE_CONNECTED));
        else handler.postDelayed(() -> state(s, STATE_DISCONNECTED), SimulatedLights.TIMEOUT_MS);
    }

    public void startOta(OtaSetting setting, VersionSetting versionSetting) {
        final int s = session;
        Light l = light;
        if (l == null || !l.isOnline()) {
            end(s, StatusCode.FAIL_UNCONNECTED);
            return;
        }
        if (!(l.isHomeKit() ? UuidInfo.HOME_KIT_OTA_SERVICE : UuidInfo.OTA_SERVICE_UUID).equals(setting.serviceUUID)) {
            end(s, StatusCode.FAIL_SERVICE_NOT_FOUND);
            return;
        }
        if (setting.firmwareData == null || setting.firmwareData.length < 16) {
            end(s, StatusCode.FAIL_FIRMWARE_CHECK_ERR);
            return;
        }
        end(s, StatusCode.STARTED);
        if (versionSetting != null) {
            String old = SimulatedLights.versionString(l.getFirmwareVersion());
            String cloud = new String(versionSetting.versionCode);
            handler.post(() -> {
                if (s == session && callback != null) callback.onDeviceVersion(old, cloud);
            });
            if (SimulatedLights.compareVersions(old, cloud) >= 0) {
                end(s, StatusCode.FAIL_GET_VERSION_NEW);
                return;
            }
        }
        l.takeFirmware(handler, setting.firmwareData, progress -> {
            if (callback != null) callback.onOtaProgressUpdate(progress);
        }, success -> {
            end(s, success ? StatusCode.SUCCESS : StatusCode.FAIL_CONNECTION_INTERRUPT);
            if (success) handler.post(() -> state(s, STATE_DISCONNECTED));
        }, () -> s == session);
    }

    public void stopOta(boolean disconnect) {
        session++;
        if (disconnect) light = null;
    }

    public void clearAll(boolean disconnect) {
        stopOta(disconnect);
        callback = null;
    }

    private void state(int s, int state) {
        if (s != session) return;
        if (state == STATE_DISCONNECTED) light = null;
        if (callback != null) callback.onConnectionStateChange(this, state);
    }

    private void end(int s, StatusCode code) {
        handler.post(() -> {
            if (s == session && callback != null) callback.onOtaStateChanged(this, code);
        });
    }

    public interface DeviceStateCallback {
        void onConnectionStateChange(Device device, int state);

        void onOtaStateChanged(Device device, StatusCode statusCode);

        void onOtaProgressUpdate(int progress);

        void onDeviceVersion(String oldVersion, String cloudVersion);
    }
}
