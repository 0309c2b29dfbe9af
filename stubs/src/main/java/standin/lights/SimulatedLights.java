// Stand-in for the lights themselves: simulated mesh nodes and HomeKit lights behind the Telink SDK and OTA-lib stand-ins.
package standin.lights;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.telink.ble.mesh.core.Encipher;
import com.telink.ble.mesh.core.message.MeshMessage;
import com.telink.ble.mesh.core.message.MeshSigModel;
import com.telink.ble.mesh.core.message.StatusMessage;
import com.telink.ble.mesh.core.message.config.ModelSubscriptionSetMessage;
import com.telink.ble.mesh.core.message.config.ModelSubscriptionStatusMessage;
import com.telink.ble.mesh.core.message.config.NodePhaseGetMessage;
import com.telink.ble.mesh.core.message.config.NodePhaseStatusMessage;
import com.telink.ble.mesh.core.message.config.NodeResetMessage;
import com.telink.ble.mesh.core.message.config.NodeResetStatusMessage;
import com.telink.ble.mesh.core.message.generic.OnOffGetMessage;
import com.telink.ble.mesh.core.message.generic.OnOffSetMessage;
import com.telink.ble.mesh.core.message.generic.OnOffStatusMessage;
import com.telink.ble.mesh.core.message.lighting.CtlGetMessage;
import com.telink.ble.mesh.core.message.lighting.CtlSetMessage;
import com.telink.ble.mesh.core.message.lighting.CtlStatusMessage;
import com.telink.ble.mesh.core.message.lighting.CtlTemperatureGetMessage;
import com.telink.ble.mesh.core.message.lighting.CtlTemperatureSetMessage;
import com.telink.ble.mesh.core.message.lighting.CtlTemperatureStatusMessage;
import com.telink.ble.mesh.core.message.lighting.HslGetMessage;
import com.telink.ble.mesh.core.message.lighting.HslSetMessage;
import com.telink.ble.mesh.core.message.lighting.HslStatusMessage;
import com.telink.ble.mesh.core.message.lighting.LightnessGetMessage;
import com.telink.ble.mesh.core.message.lighting.LightnessSetMessage;
import com.telink.ble.mesh.core.message.lighting.LightnessStatusMessage;
import com.telink.ble.mesh.entity.CompositionData;
import com.telink.ble.mesh.entity.OnlineStatusInfo;
import com.telink.ble.mesh.foundation.MeshService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import static com.telink.ble.mesh.core.message.MeshSigModel.*;

public final class SimulatedLights {
    public enum Kind {ONOFF, DIMMABLE, CTL, HSL, HSL_CTL}

    /** Whether a proxy node answers getOnlineStatus() and then notifies state and online changes. */
    public static boolean onlineStatusSupported = true;
    /** Looper time between two firmware progress steps of 10 %. */
    public static long otaStepMillis = 0;
    public static final long TIMEOUT_MS = 10_000;
    private static final List<Light> lights = new ArrayList<>();

    public static Light addLight(String name, String mac, Kind kind) {
        UUID uuid = UUID.nameUUIDFromBytes(mac.getBytes(StandardCharsets.UTF_8));
        return addLight(name, mac, kind, ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
    }

    public static Light addLight(String name, String mac, Kind kind, byte[] deviceUUID) {
        return add(new Light(name, mac, kind, deviceUUID, false, false));
    }

    /** A HomeKit light: Apple manufacturer data whose bytes 3..8 (the MAC) become the first 6 bytes of its 16-byte id. */
    public static Light addHomeKitLight(String name, String mac, boolean paired) {
        byte[] id = new byte[16];
        System.arraycopy(macBytes(mac), 0, id, 0, 6);
        return add(new Light(name, mac, Kind.HSL_CTL, id, true, paired));
    }

    private static Light add(Light light) {
        synchronized (lights) {
            lights.add(light);
        }
        MeshService.getInstance().onLightChanged(light);
        return light;
    }

    public static List<Light> all() {
        synchronized (lights) {
            return new ArrayList<>(lights);
        }
    }

    public static Light byMac(String mac) {
        for (Light l : all()) if (l.mac.equalsIgnoreCase(mac)) return l;
        return null;
    }

    /** The provisioned light holding this unicast address (first one if several networks reuse it). */
    public static Light byAddress(int address) {
        for (Light l : all()) if (l.isProvisioned() && l.address == address) return l;
        return null;
    }

    public static Light byName(String name) {
        for (Light l : all()) if (l.name.equals(name)) return l;
        return null;
    }

    public static void remove(Light light) {
        synchronized (lights) {
            lights.remove(light);
        }
        light.online = false;
        MeshService.getInstance().onLightChanged(light);
    }

    /** Removes every light and drops the SDK's connection, scan and pending work. */
    public static void clear() {
        synchronized (lights) {
            lights.clear();
        }
        onlineStatusSupported = true;
        otaStepMillis = 0;
        MeshService.getInstance().idle(true);
    }

    /** Bytes as dotted unsigned integers, {1,0,3} -> "1.0.3". */
    public static String versionString(byte[] version) {
        StringBuilder sb = new StringBuilder();
        for (byte b : version) sb.append(sb.length() > 0 ? "." : "").append(b & 0xFF);
        return sb.toString();
    }

    /** Compares dotted versions segment by segment as integers ("1.10" > "1.9"); missing or non-numeric segments count 0. */
    public static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(segment(x, i), segment(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int segment(String[] s, int i) {
        try {
            return i < s.length ? Integer.parseInt(s[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] macBytes(String mac) {
        byte[] out = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) out[i] = (byte) Integer.parseInt(parts[i], 16);
        return out;
    }

    public static final class Light {
        private final String name;
        private final String mac;
        private final Kind kind;
        private final byte[] deviceUUID;
        private final boolean homeKit;
        private final boolean paired;
        private final BluetoothDevice device;
        public int rssi = -50;
        private boolean online = true;
        private byte[] netKey;
        private int address;
        private byte[] deviceKey;
        private final Map<Integer, byte[]> appKeys = new HashMap<>();
        private final Map<Integer, Set<Integer>> subscriptions = new HashMap<>();
        private int phase;
        private int lightness = 0xFFFF, lastLightness = 0xFFFF, hue, saturation, temperature = 4000, deltaUV;
        private byte[] firmwareVersion = {1, 0, 0};
        private boolean otaFailure;

        private Light(String name, String mac, Kind kind, byte[] deviceUUID, boolean homeKit, boolean paired) {
            this.name = name;
            this.mac = mac.toUpperCase();
            this.kind = kind;
            this.deviceUUID = deviceUUID;
            this.homeKit = homeKit;
            this.paired = paired;
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.mac);
            try { // the advertised name, on Robolectric's shadow of the device
                Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, device);
                shadow.getClass().getMethod("setName", String.class).invoke(shadow, name);
            } catch (Exception ignored) {
            }
        }

        public String getName() { return name; }

        public String getMac() { return mac; }

        public Kind getKind() { return kind; }

        public BluetoothDevice getDevice() { return device; }

        public byte[] getDeviceUUID() { return deviceUUID; }

        public boolean isHomeKit() { return homeKit; }

        public boolean isOnline() { return online; }

        public boolean isProvisioned() { return netKey != null; }

        public int getAddress() { return address; }

        public byte[] getNetKey() { return netKey; }

        public byte[] getDeviceKey() { return deviceKey; }

        public byte[] getAppKey(int appKeyIndex) { return appKeys.get(appKeyIndex); }

        public boolean isBound() { return !appKeys.isEmpty(); }

        public Set<Integer> getGroups() {
            Set<Integer> groups = new HashSet<>();
            for (Set<Integer> s : subscriptions.values()) groups.addAll(s);
            return groups;
        }

        public boolean isSubscribed(int group, int modelId) {
            Set<Integer> s = subscriptions.get(modelId);
            return s != null && s.contains(group);
        }

        public int getOnOff() { return lightness > 0 ? 1 : 0; }

        public int getLightness() { return lightness; }

        public int getHue() { return hue; }

        public int getSaturation() { return saturation; }

        public int getTemperature() { return temperature; }

        public int getDeltaUV() { return deltaUV; }

        public int getPhase() { return phase; }

        public void setPhase(int phase) { this.phase = phase; }

        public byte[] getFirmwareVersion() { return firmwareVersion.clone(); }

        public void setFirmwareVersion(byte... version) { firmwareVersion = version.clone(); }

        public void setOtaFailure(boolean fail) { otaFailure = fail; }

        /** Power or radio range. */
        public void setOnline(boolean online) {
            this.online = online;
            MeshService.getInstance().onLightChanged(this);
        }

        /** A change at the light itself (wall switch): notified through online status. */
        public void setOnOff(boolean on) {
            applyOnOff(on);
            MeshService.getInstance().onLightChanged(this);
        }

        /** Leaves the network and forgets keys, groups and phase; advertises as unprovisioned again. */
        public void factoryReset() {
            netKey = null;
            deviceKey = null;
            address = 0;
            appKeys.clear();
            subscriptions.clear();
            phase = 0;
            MeshService.getInstance().onLightChanged(this);
        }

        /** Provisioning by the SDK stand-in: joins the network under a unicast address. */
        public void provision(byte[] netKey, int address, byte[] deviceKey) {
            this.netKey = netKey.clone();
            this.address = address;
            this.deviceKey = deviceKey;
        }

        /** Binding by the SDK stand-in: the app key now opens every model of the light. */
        public void bindAppKey(int appKeyIndex, byte[] appKey) {
            appKeys.put(appKeyIndex, appKey.clone());
        }

        public List<Integer> getModels() {
            List<Integer> m = new ArrayList<>(Arrays.asList(SIG_MD_CFG_SERVER.modelId, SIG_MD_G_ONOFF_S.modelId));
            if (kind != Kind.ONOFF)
                m.addAll(Arrays.asList(SIG_MD_G_LEVEL_S.modelId, SIG_MD_LIGHTNESS_S.modelId, SIG_MD_LIGHTNESS_SETUP_S.modelId));
            if (kind == Kind.CTL || kind == Kind.HSL_CTL)
                m.addAll(Arrays.asList(SIG_MD_LIGHT_CTL_S.modelId, SIG_MD_LIGHT_CTL_SETUP_S.modelId, SIG_MD_LIGHT_CTL_TEMP_S.modelId));
            if (kind == Kind.HSL || kind == Kind.HSL_CTL)
                m.addAll(Arrays.asList(SIG_MD_LIGHT_HSL_S.modelId, SIG_MD_LIGHT_HSL_SETUP_S.modelId, SIG_MD_LIGHT_HSL_HUE_S.modelId, SIG_MD_LIGHT_HSL_SAT_S.modelId));
            return m;
        }

        public CompositionData getCompositionData() {
            CompositionData data = new CompositionData();
            data.cid = 0x0211;
            data.pid = kind.ordinal() + 1;
            data.vid = ((firmwareVersion[0] & 0xFF) << 8) | (firmwareVersion.length > 1 ? firmwareVersion[1] & 0xFF : 0);
            data.crpl = 0x20;
            data.features = 0x03;
            CompositionData.Element element = new CompositionData.Element();
            element.sigModels.addAll(getModels());
            element.sigNum = element.sigModels.size();
            data.elements.add(element);
            return data;
        }

        /** Advertising data: 0x1827 + UUID while unprovisioned, 0x1828 + network id once provisioned, Apple data for HomeKit. */
        public byte[] getScanRecord() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ad(out, 0x01, new byte[]{0x06});
            ad(out, 0x09, name.getBytes(StandardCharsets.UTF_8));
            if (homeKit) {
                byte[] data = new byte[19];
                data[0] = 0x4C;
                data[2] = 0x06;
                data[3] = 0x31;
                data[4] = (byte) (paired ? 0 : 1);
                System.arraycopy(deviceUUID, 0, data, 5, 6);
                ad(out, 0xFF, data);
            } else if (!isProvisioned()) {
                ad(out, 0x03, new byte[]{0x27, 0x18});
                byte[] data = new byte[20];
                data[0] = 0x27;
                data[1] = 0x18;
                System.arraycopy(deviceUUID, 0, data, 2, 16);
                ad(out, 0x16, data);
            } else {
                ad(out, 0x03, new byte[]{0x28, 0x18});
                byte[] data = new byte[11];
                data[0] = 0x28;
                data[1] = 0x18;
                System.arraycopy(Encipher.aesCmac(new byte[16], netKey), 0, data, 3, 8);
                ad(out, 0x16, data);
            }
            return out.toByteArray();
        }

        private static void ad(ByteArrayOutputStream out, int type, byte[] data) {
            out.write(data.length + 1);
            out.write(type);
            out.write(data, 0, data.length);
        }

        /** Online-status entry: sn 0 when offline; status = {lum 0..100, temperature 0..100, 0}. */
        public OnlineStatusInfo getOnlineStatusInfo() {
            OnlineStatusInfo info = new OnlineStatusInfo();
            info.address = address;
            info.sn = (byte) (online ? 1 : 0);
            int lum = lightness * 100 / 65535;
            boolean ctl = kind == Kind.CTL || kind == Kind.HSL_CTL;
            info.status = new byte[]{(byte) (lightness > 0 ? Math.max(lum, 1) : 0), (byte) (ctl ? (temperature - 800) * 100 / (20000 - 800) : 0), 0};
            return info;
        }

        /** Applies a message addressed to this light and returns its status, or null when the light ignores it. */
        public StatusMessage handle(MeshMessage m) {
            int model = modelOf(m);
            int dst = m.getDestinationAddress();
            boolean device = m.getAccessType() == MeshMessage.AccessType.DEVICE;
            boolean toMe = dst == address || (!device && (dst >= 0xFFFC || (dst >= 0xC000 && isSubscribed(dst, model))));
            if (model < 0 || !toMe || !getModels().contains(model)) return null;
            if (m instanceof OnOffSetMessage) applyOnOff(((OnOffSetMessage) m).getOnOff() != 0);
            else if (m instanceof LightnessSetMessage) applyLightness(((LightnessSetMessage) m).getLightness());
            else if (m instanceof HslSetMessage) {
                HslSetMessage s = (HslSetMessage) m;
                applyLightness(s.getLightness());
                hue = s.getHue();
                saturation = s.getSaturation();
            } else if (m instanceof CtlSetMessage) {
                CtlSetMessage s = (CtlSetMessage) m;
                applyLightness(s.getLightness());
                temperature = clampTemp(s.getTemperature());
                deltaUV = s.getDeltaUV();
            } else if (m instanceof CtlTemperatureSetMessage) {
                temperature = clampTemp(((CtlTemperatureSetMessage) m).getTemperature());
                deltaUV = ((CtlTemperatureSetMessage) m).getDeltaUV();
            }
            if (model == SIG_MD_G_ONOFF_S.modelId) return new OnOffStatusMessage((byte) getOnOff(), (byte) getOnOff(), (byte) 0);
            if (model == SIG_MD_LIGHTNESS_S.modelId) return new LightnessStatusMessage(lightness, lightness, (byte) 0);
            if (model == SIG_MD_LIGHT_HSL_S.modelId) return new HslStatusMessage(lightness, hue, saturation, (byte) 0);
            if (model == SIG_MD_LIGHT_CTL_S.modelId) return new CtlStatusMessage(lightness, temperature, lightness, temperature, (byte) 0);
            if (model == SIG_MD_LIGHT_CTL_TEMP_S.modelId) return new CtlTemperatureStatusMessage(temperature, deltaUV, temperature, deltaUV, (byte) 0);
            // A Config Node Reset only gets its status message here and the light keeps its
            // network key, address, app keys and groups, unlike a real mesh node, which leaves the
            // network after it answers; within this class only factoryReset clears that state.
            if (m instanceof NodeResetMessage) return new NodeResetStatusMessage();
            if (m instanceof NodePhaseGetMessage) return new NodePhaseStatusMessage(0, phase);
            ModelSubscriptionSetMessage s = (ModelSubscriptionSetMessage) m;
            int status = s.getElementAddress() != address ? 0x01 : !s.isSig() || !getModels().contains(s.getModelIdentifier()) ? 0x02 : 0;
            if (status == 0) {
                Set<Integer> groups = subscriptions.get(s.getModelIdentifier());
                if (groups == null) subscriptions.put(s.getModelIdentifier(), groups = new HashSet<>());
                if (s.getMode() == ModelSubscriptionSetMessage.MODE_ADD) groups.add(s.getAddress());
                else groups.remove(s.getAddress());
            }
            return new ModelSubscriptionStatusMessage(status, s.getElementAddress(), s.getAddress(), s.getModelIdentifier());
        }

        private static int modelOf(MeshMessage m) {
            if (m instanceof OnOffGetMessage || m instanceof OnOffSetMessage) return SIG_MD_G_ONOFF_S.modelId;
            if (m instanceof LightnessGetMessage || m instanceof LightnessSetMessage) return SIG_MD_LIGHTNESS_S.modelId;
            if (m instanceof HslGetMessage || m instanceof HslSetMessage) return SIG_MD_LIGHT_HSL_S.modelId;
            if (m instanceof CtlGetMessage || m instanceof CtlSetMessage) return SIG_MD_LIGHT_CTL_S.modelId;
            if (m instanceof CtlTemperatureGetMessage || m instanceof CtlTemperatureSetMessage) return SIG_MD_LIGHT_CTL_TEMP_S.modelId;
            if (m instanceof ModelSubscriptionSetMessage || m instanceof NodeResetMessage || m instanceof NodePhaseGetMessage)
                return SIG_MD_CFG_SERVER.modelId;
            return -1;
        }

        private void applyOnOff(boolean on) {
            applyLightness(on ? lastLightness : 0);
        }

        private void applyLightness(int value) {
            lightness = Math.max(0, Math.min(0xFFFF, value));
            if (lightness > 0) lastLightness = lightness;
        }

        private static int clampTemp(int t) {
            return Math.max(800, Math.min(20000, t));
        }

        /** Takes a firmware image: progress 0..100 in steps of 10, otaStepMillis apart, then the end (the new version is image[2..4]). */
        public void takeFirmware(Handler handler, byte[] image, IntConsumer progress, Consumer<Boolean> end, BooleanSupplier live) {
            step(handler, 0, image, progress, end, live);
        }

        private void step(Handler handler, int pct, byte[] image, IntConsumer progress, Consumer<Boolean> end, BooleanSupplier live) {
            handler.postDelayed(() -> {
                if (!live.getAsBoolean()) return;
                if (!online || (otaFailure && pct > 50)) {
                    end.accept(false);
                } else if (pct < 100) {
                    progress.accept(pct);
                    step(handler, pct + 10, image, progress, end, live);
                } else {
                    progress.accept(100);
                    firmwareVersion = Arrays.copyOfRange(image, 2, 5);
                    end.accept(true);
                }
            }, otaStepMillis);
        }
    }
}
