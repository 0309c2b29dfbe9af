// Stand-in for the Telink SIG-mesh SDK's MeshService: the SDK facade, run against the simulated lights of standin.lights.
package com.telink.ble.mesh.foundation;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.telink.ble.mesh.core.Encipher;
import com.telink.ble.mesh.core.ble.GattRequest;
import com.telink.ble.mesh.core.ble.MeshScanRecord;
import com.telink.ble.mesh.core.ble.UUIDInfo;
import com.telink.ble.mesh.core.message.MeshMessage;
import com.telink.ble.mesh.core.message.NotificationMessage;
import com.telink.ble.mesh.core.message.StatusMessage;
import com.telink.ble.mesh.core.message.config.NodeResetMessage;
import com.telink.ble.mesh.core.provisioning.pdu.ProvisioningCapabilityPDU;
import com.telink.ble.mesh.entity.AdvertisingDevice;
import com.telink.ble.mesh.entity.BindingDevice;
import com.telink.ble.mesh.entity.ConnectionFilter;
import com.telink.ble.mesh.entity.OnlineStatusInfo;
import com.telink.ble.mesh.entity.ProvisioningDevice;
import com.telink.ble.mesh.foundation.event.AutoConnectEvent;
import com.telink.ble.mesh.foundation.event.BindingEvent;
import com.telink.ble.mesh.foundation.event.GattConnectionEvent;
import com.telink.ble.mesh.foundation.event.GattOtaEvent;
import com.telink.ble.mesh.foundation.event.MeshEvent;
import com.telink.ble.mesh.foundation.event.NetworkInfoUpdateEvent;
import com.telink.ble.mesh.foundation.event.OnlineStatusEvent;
import com.telink.ble.mesh.foundation.event.ProvisioningEvent;
import com.telink.ble.mesh.foundation.event.ReliableMessageProcessEvent;
import com.telink.ble.mesh.foundation.event.ScanEvent;
import com.telink.ble.mesh.foundation.event.StatusNotificationEvent;
import com.telink.ble.mesh.foundation.parameter.AutoConnectParameters;
import com.telink.ble.mesh.foundation.parameter.BindingParameters;
import com.telink.ble.mesh.foundation.parameter.GattConnectionParameters;
import com.telink.ble.mesh.foundation.parameter.GattOtaParameters;
import com.telink.ble.mesh.foundation.parameter.ProvisioningParameters;
import com.telink.ble.mesh.foundation.parameter.ScanParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.lights.SimulatedLights;
import standin.lights.SimulatedLights.Light;

public class MeshService {
    private static final MeshService INSTANCE = new MeshService();
    private static final long RELIABLE_TIMEOUT = 2560;

    private enum Mode {IDLE, AUTO, SCAN, PROVISION, BIND, CONNECT, OTA}

    private EventHandler eventHandler;
    private MeshConfiguration config;
    private Mode mode = Mode.IDLE;
    private Light connected;
    private boolean notifying;
    private int session;
    private ScanParameters scanParameters;
    private final Set<Light> reported = new HashSet<>();

    public static MeshService getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public synchronized void clear() {
        idle(true);
        eventHandler = null;
    }

    public synchronized void setupMeshNetwork(MeshConfiguration configuration) {
        config = configuration;
        if (connected != null && !usable(connected)) disconnect();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) adapter.enable();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public synchronized boolean isProxyLogin() {
        return connected != null;
    }

    public synchronized int getDirectConnectedNodeAddress() {
        return connected == null ? 0 : connected.getAddress();
    }

    public synchronized String getCurDeviceMac() {
        return connected == null ? null : connected.getMac();
    }

    public synchronized void idle(boolean disconnect) {
        session++;
        mode = Mode.IDLE;
        if (disconnect) disconnect();
    }

    public synchronized void startScan(ScanParameters parameters) {
        final int s = ++session;
        mode = Mode.SCAN;
        scanParameters = parameters;
        reported.clear();
        for (Light light : SimulatedLights.all()) reportScan(light);
        main().postDelayed(() -> {
            synchronized (this) {
                if (s != session || mode != Mode.SCAN) return;
                mode = Mode.IDLE;
                post(new ScanEvent(this, ScanEvent.EVENT_TYPE_SCAN_TIMEOUT, null));
            }
        }, parameters.getScanTimeout());
    }

    public synchronized void stopScan() {
        if (mode != Mode.SCAN) return;
        session++;
        mode = Mode.IDLE;
    }

    /**
     * Unlike the SDK, which runs the provisioning exchange with the device over GATT and reports
     * success only after it answers, this stub finishes at once against a simulated light. It
     * posts begin and then success, or begin and then fail after SimulatedLights.TIMEOUT_MS, with
     * no radio traffic.
     */
    public synchronized boolean startProvisioning(ProvisioningParameters parameters) {
        ProvisioningDevice device = parameters.getProvisioningDevice();
        if (config == null) return false;
        disconnect();
        final int s = ++session;
        mode = Mode.PROVISION;
        post(new ProvisioningEvent(this, ProvisioningEvent.EVENT_TYPE_PROVISION_BEGIN, device, "begin"));
        Light light = SimulatedLights.byMac(device.getBluetoothDevice().getAddress());
        if (light == null || !light.isOnline() || light.isProvisioned() || light.isHomeKit()) {
            main().postDelayed(() -> {
                synchronized (this) {
                    if (s != session) return;
                    mode = Mode.IDLE;
                    post(new ProvisioningEvent(this, ProvisioningEvent.EVENT_TYPE_PROVISION_FAIL, device, "connect fail"));
                }
            }, SimulatedLights.TIMEOUT_MS);
            return true;
        }
        // The device key here is an AES-CMAC over the light's UUID and the network key, with the
        // UUID's first byte XORed with the low byte of the unicast address (address 0x0102 XORs
        // 0x02). Bluetooth mesh provisioning instead derives the device key from the ECDH shared
        // secret.
        byte[] salt = Arrays.copyOf(light.getDeviceUUID(), 16);
        salt[0] ^= (byte) device.getUnicastAddress();
        byte[] deviceKey = Encipher.aesCmac(salt, config.networkKey);
        light.provision(config.networkKey, device.getUnicastAddress(), deviceKey);
        device.setDeviceKey(deviceKey);
        ProvisioningCapabilityPDU capability = new ProvisioningCapabilityPDU();
        // Every simulated light reports exactly one element, whatever the device is.
        capability.eleNum = 1;
        device.setDeviceCapability(capability);
        config.deviceKeyMap.put(device.getUnicastAddress(), deviceKey);
        mode = Mode.IDLE;
        post(new ProvisioningEvent(this, ProvisioningEvent.EVENT_TYPE_PROVISION_SUCCESS, device, "success"));
        return true;
    }

    /**
     * The SDK binds by sending configuration messages to the node. Here the app key is stored on
     * the simulated light directly, and its composition data is copied onto the BindingDevice
     * without any exchange.
     */
    public synchronized boolean startBinding(BindingParameters parameters) {
        BindingDevice device = parameters.getBindingDevice();
        if (config == null) return false;
        final int s = ++session;
        mode = Mode.BIND;
        byte[] appKey = config.appKeyMap.get(device.getAppKeyIndex());
        Light light = find(new ConnectionFilter(ConnectionFilter.TYPE_MESH_ADDRESS, device.getMeshAddress()));
        if (appKey == null) {
            mode = Mode.IDLE;
            post(new BindingEvent(this, BindingEvent.EVENT_TYPE_BIND_FAIL, device, "app key not found"));
        } else if (light == null) {
            main().postDelayed(() -> {
                synchronized (this) {
                    if (s != session) return;
                    mode = Mode.IDLE;
                    post(new BindingEvent(this, BindingEvent.EVENT_TYPE_BIND_FAIL, device, "connect fail"));
                }
            }, SimulatedLights.TIMEOUT_MS);
        } else {
            connect(light);
            light.bindAppKey(device.getAppKeyIndex(), appKey);
            device.setCompositionData(light.getCompositionData());
            mode = Mode.IDLE;
            post(new BindingEvent(this, BindingEvent.EVENT_TYPE_BIND_SUCCESS, device, "success"));
        }
        return true;
    }

    public synchronized void autoConnect(AutoConnectParameters parameters) {
        if (config == null) return;
        session++;
        if (config.deviceKeyMap.size() == 0) {
            mode = Mode.IDLE;
            post(new MeshEvent(this, MeshEvent.EVENT_TYPE_MESH_EMPTY, "mesh empty"));
            return;
        }
        mode = Mode.AUTO;
        if (connected != null) post(new AutoConnectEvent(this, AutoConnectEvent.EVENT_TYPE_AUTO_CONNECT_LOGIN, connected.getAddress()));
        else tryAutoConnect();
    }

    /** Enables online-status notifications of the proxy node and posts the status of every node of the network. */
    public synchronized boolean getOnlineStatus() {
        if (connected == null || !SimulatedLights.onlineStatusSupported) return false;
        notifying = true;
        List<OnlineStatusInfo> infos = new ArrayList<>();
        for (Light light : SimulatedLights.all()) if (inNetwork(light)) infos.add(light.getOnlineStatusInfo());
        post(new OnlineStatusEvent(this, infos));
        return true;
    }

    /**
     * Nothing is encrypted or sent through a proxy: each online light in the network whose device
     * or app key equals the chosen key handles the message in process. A reliable message
     * completes at once when responders reach rspMax, counted as at least 1. For example, rspMax 0
     * with two answering lights completes immediately; otherwise completion comes after
     * RELIABLE_TIMEOUT with whatever count was reached.
     */
    public synchronized boolean sendMeshMessage(MeshMessage message) {
        if (connected == null || config == null) return false;
        boolean device = message.getAccessType() == MeshMessage.AccessType.DEVICE;
        byte[] key = device ? config.deviceKeyMap.get(message.getDestinationAddress()) : config.appKeyMap.get(message.getAppKeyIndex());
        if (key == null) return false;
        if (++config.sequenceNumber % 0x100 == 0)
            post(new NetworkInfoUpdateEvent(this, NetworkInfoUpdateEvent.EVENT_TYPE_NETWORKD_INFO_UPDATE, config.sequenceNumber, config.ivIndex));
        int count = 0;
        List<OnlineStatusInfo> changed = new ArrayList<>();
        List<Light> reset = new ArrayList<>();
        for (Light light : SimulatedLights.all()) {
            if (!usable(light) || !Arrays.equals(device ? light.getDeviceKey() : light.getAppKey(message.getAppKeyIndex()), key)) continue;
            byte[] before = light.getOnlineStatusInfo().status;
            StatusMessage status = light.handle(message);
            if (status == null) continue;
            if (message.isReliable()) {
                count++;
                post(new StatusNotificationEvent(this, status.getClass().getName(), new NotificationMessage(light.getAddress(), config.localAddress, status)));
            }
            if (!Arrays.equals(before, light.getOnlineStatusInfo().status)) changed.add(light.getOnlineStatusInfo());
            if (message instanceof NodeResetMessage) reset.add(light);
        }
        if (notifying && !changed.isEmpty()) post(new OnlineStatusEvent(this, changed));
        if (message.isReliable()) {
            final int rspCount = count;
            Runnable complete = () -> post(new ReliableMessageProcessEvent(this, ReliableMessageProcessEvent.EVENT_TYPE_MSG_PROCESS_COMPLETE,
                    rspCount >= Math.max(message.getResponseMax(), 1), message.getOpcode(), message.getResponseMax(), rspCount, "complete"));
            if (rspCount >= Math.max(message.getResponseMax(), 1)) complete.run();
            else main().postDelayed(complete, RELIABLE_TIMEOUT);
        }
        for (Light light : reset) light.factoryReset();
        return true;
    }

    public synchronized void startGattConnection(GattConnectionParameters parameters) {
        final int s = ++session;
        mode = Mode.CONNECT;
        Light light = find(parameters.getConnectionFilter());
        if (light == null) {
            main().postDelayed(() -> {
                synchronized (this) {
                    if (s != session) return;
                    mode = Mode.IDLE;
                    post(new GattConnectionEvent(this, GattConnectionEvent.EVENT_TYPE_CONNECT_FAIL, "connect fail"));
                }
            }, SimulatedLights.TIMEOUT_MS);
            return;
        }
        connect(light);
        mode = Mode.IDLE;
        post(new GattConnectionEvent(this, GattConnectionEvent.EVENT_TYPE_CONNECT_SUCCESS, "connected"));
    }

    /**
     * Only a read of the firmware-version characteristic of the device-information service
     * succeeds, returning the connected light's version captured at call time. Every other request
     * fails with "characteristic not found", where the SDK would perform the GATT operation on the
     * device.
     */
    public synchronized boolean sendGattRequest(GattRequest request) {
        if (connected == null) return false;
        final byte[] version = connected.getFirmwareVersion();
        main().post(() -> {
            if (request.callback == null) return;
            if (request.type == GattRequest.RequestType.READ && UUIDInfo.SERVICE_DEVICE_INFO.equals(request.serviceUUID)
                    && UUIDInfo.CHARACTERISTIC_FW_VERSION.equals(request.characteristicUUID)) request.callback.success(request, version);
            else request.callback.error(request, "characteristic not found");
        });
        return true;
    }

    public synchronized void startGattOta(GattOtaParameters parameters) {
        final int s = ++session;
        mode = Mode.OTA;
        byte[] firmware = parameters.getFirmware();
        Light light = find(parameters.getConnectionFilter());
        if (firmware == null || firmware.length < 16) {
            mode = Mode.IDLE;
            post(new GattOtaEvent(this, GattOtaEvent.EVENT_TYPE_OTA_FAIL, 0, "firmware invalid"));
        } else if (light == null) {
            main().postDelayed(() -> {
                synchronized (this) {
                    if (s != session) return;
                    mode = Mode.IDLE;
                    post(new GattOtaEvent(this, GattOtaEvent.EVENT_TYPE_OTA_FAIL, 0, "connect fail"));
                }
            }, SimulatedLights.TIMEOUT_MS);
        } else {
            connect(light);
            // No firmware goes over the air: the simulated light takes the bytes itself. The last
            // lambda tells it whether this OTA's session is still the current one.
            light.takeFirmware(main(), firmware,
                    progress -> post(new GattOtaEvent(this, GattOtaEvent.EVENT_TYPE_OTA_PROGRESS, progress, "progress")),
                    success -> {
                        synchronized (this) {
                            mode = Mode.IDLE;
                            post(new GattOtaEvent(this, success ? GattOtaEvent.EVENT_TYPE_OTA_SUCCESS : GattOtaEvent.EVENT_TYPE_OTA_FAIL, 100, success ? "success" : "ota fail"));
                            if (connected == light) disconnect();
                        }
                    },
                    () -> {
                        synchronized (this) {
                            return s == session;
                        }
                    });
        }
    }

    /** Called by the simulated lights when one is added, removed, powered, reset or changed at the light itself. */
    public synchronized void onLightChanged(Light light) {
        if (connected != null && !usable(connected)) {
            disconnect();
            if (mode == Mode.AUTO) tryAutoConnect();
        } else if (connected == null && mode == Mode.AUTO) {
            tryAutoConnect();
        }
        if (mode == Mode.SCAN) reportScan(light);
        if (notifying && inNetwork(light)) {
            List<OnlineStatusInfo> infos = new ArrayList<>();
            infos.add(light.getOnlineStatusInfo());
            post(new OnlineStatusEvent(this, infos));
        }
    }

    private void reportScan(Light light) {
        if (mode != Mode.SCAN || !light.isOnline() || reported.contains(light) || !SimulatedLights.all().contains(light)) return;
        byte[] record = light.getScanRecord();
        MeshScanRecord parsed = MeshScanRecord.parseFromBytes(record);
        if (scanParameters.getServiceUuid() != null && (parsed.getServiceUuids() == null
                || !parsed.getServiceUuids().contains(new ParcelUuid(scanParameters.getServiceUuid())))) return;
        String[] macs = scanParameters.getIncludeMacs();
        if (macs != null && !Arrays.asList(macs).contains(light.getMac())) return;
        reported.add(light);
        post(new ScanEvent(this, ScanEvent.EVENT_TYPE_DEVICE_FOUND, new AdvertisingDevice(light.getDevice(), light.rssi, record)));
        if (scanParameters.isSingleMode()) stopScan();
    }

    private void tryAutoConnect() {
        Light best = null;
        for (Light light : SimulatedLights.all()) if (usable(light) && (best == null || light.rssi > best.rssi)) best = light;
        if (best == null) return;
        connect(best);
        post(new AutoConnectEvent(this, AutoConnectEvent.EVENT_TYPE_AUTO_CONNECT_LOGIN, best.getAddress()));
    }

    private void connect(Light light) {
        if (connected == light) return;
        disconnect();
        connected = light;
    }

    private void disconnect() {
        if (connected == null) return;
        connected = null;
        notifying = false;
        post(new MeshEvent(this, MeshEvent.EVENT_TYPE_DISCONNECTED, "disconnected"));
    }

    private Light find(ConnectionFilter filter) {
        for (Light light : SimulatedLights.all()) {
            if (!usable(light)) continue;
            if (filter.type == ConnectionFilter.TYPE_MESH_ADDRESS && ((Number) filter.target).intValue() == light.getAddress()
                    || filter.type == ConnectionFilter.TYPE_MAC_ADDRESS && light.getMac().equalsIgnoreCase((String) filter.target)
                    || filter.type == ConnectionFilter.TYPE_DEVICE_NAME && light.getName().equals(filter.target)) return light;
        }
        return null;
    }

    private boolean inNetwork(Light light) {
        return config != null && light.isProvisioned() && Arrays.equals(light.getNetKey(), config.networkKey)
                && SimulatedLights.all().contains(light);
    }

    private boolean usable(Light light) {
        return light.isOnline() && inNetwork(light);
    }

    private void post(Event<String> event) {
        main().post(() -> {
            EventHandler handler = eventHandler;
            if (handler != null) handler.onEventHandle(event);
        });
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }
}
