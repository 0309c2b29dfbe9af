// Stand-in for the Telink SIG-mesh SDK's MeshScanRecord (parses the advertising data structures of a scan record).
package com.telink.ble.mesh.core.ble;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeshScanRecord {
    private final List<ParcelUuid> serviceUuids = new ArrayList<>();
    private final Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
    private final SparseArray<byte[]> manufacturerData = new SparseArray<>();
    private String deviceName;

    public static MeshScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) return null;
        MeshScanRecord record = new MeshScanRecord();
        int i = 0;
        try {
            while (i < scanRecord.length) {
                int len = scanRecord[i++] & 0xFF;
                if (len == 0) break;
                int type = scanRecord[i] & 0xFF;
                byte[] data = java.util.Arrays.copyOfRange(scanRecord, i + 1, i + len);
                switch (type) {
                    case 0x02:
                    case 0x03:
                        // Only 16-bit service UUID lists (types 0x02 and 0x03) and 16-bit service
                        // data are read; 32- and 128-bit UUIDs, flags and TX power, which
                        // Android's ScanRecord also parses, are skipped.
                        for (int j = 0; j + 1 < data.length; j += 2) record.serviceUuids.add(uuid16(data, j));
                        break;
                    case 0x08:
                    case 0x09:
                        record.deviceName = new String(data, StandardCharsets.UTF_8);
                        break;
                    case 0x16:
                        record.serviceData.put(uuid16(data, 0), java.util.Arrays.copyOfRange(data, 2, data.length));
                        break;
                    case 0xFF:
                        record.manufacturerData.put((data[0] & 0xFF) | ((data[1] & 0xFF) << 8), java.util.Arrays.copyOfRange(data, 2, data.length));
                        break;
                }
                i += len;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return record;
    }

    private static ParcelUuid uuid16(byte[] data, int offset) {
        int v = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
        return ParcelUuid.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", v));
    }

    public String getDeviceName() {
        return deviceName;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids.isEmpty() ? null : serviceUuids;
    }

    public byte[] getServiceData(ParcelUuid uuid) {
        return serviceData.get(uuid);
    }

    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerData.get(manufacturerId);
    }
}
