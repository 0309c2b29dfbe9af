/*
 * Parses a raw BLE advertising payload into service UUIDs, service data keyed by 16-bit UUID, and
 * manufacturer data keyed by company id. The constructor is private, so parseFromBytes is the only
 * way to build one. It walks the length-type-data AD structures and stops at a zero length or at a
 * structure running past the array end. Multi-byte values are little-endian, as in the advertising
 * format.
 */
package com.evbenia.meshenginelib.telinkotabase

import android.os.ParcelUuid
import android.util.SparseArray
import java.util.UUID

/** The advertising data of a scan record: service uuids, service data and manufacturer data. */
class DeviceScanRecord private constructor(
    val serviceUuids: List<ParcelUuid>?,
    private val serviceData: Map<ParcelUuid, ByteArray>,
    private val manufacturerData: SparseArray<ByteArray>
) {
    fun getServiceData(uuid: ParcelUuid): ByteArray? = serviceData[uuid]

    fun getManufacturerSpecificData(manufacturerId: Int): ByteArray? = manufacturerData.get(manufacturerId)

    companion object {
        // Places a little-endian 16-bit UUID into the Bluetooth Base UUID, so bytes 0x0F 0x18 give
        // 0000180f-0000-1000-8000-00805f9b34fb.
        private fun uuid16(lo: Byte, hi: Byte): ParcelUuid = ParcelUuid(UUID.fromString(
            String.format("0000%04x-0000-1000-8000-00805f9b34fb", (lo.toInt() and 0xFF) or ((hi.toInt() and 0xFF) shl 8))))

        private fun uuid128(b: ByteArray, at: Int): ParcelUuid {
            var msb = 0L
            var lsb = 0L
            // The 16 bytes are little-endian, so the first eight form the least significant half.
            for (i in 0 until 8) lsb = lsb or ((b[at + i].toLong() and 0xFF) shl (8 * i))
            for (i in 0 until 8) msb = msb or ((b[at + 8 + i].toLong() and 0xFF) shl (8 * i))
            return ParcelUuid(UUID(msb, lsb))
        }

        /** Reads the AD structures (length, type, data) of a raw scan record. */
        @JvmStatic
        fun parseFromBytes(scanRecord: ByteArray): DeviceScanRecord {
            val uuids = mutableListOf<ParcelUuid>()
            val serviceData = HashMap<ParcelUuid, ByteArray>()
            val manufacturerData = SparseArray<ByteArray>()
            var pos = 0
            while (pos < scanRecord.size) {
                val len = scanRecord[pos].toInt() and 0xFF
                // len counts the type byte and the data, so the structure ends at pos + len. That
                // byte must lie inside the array, or parsing stops with what was read so far.
                if (len == 0 || pos + len >= scanRecord.size) break
                val type = scanRecord[pos + 1].toInt() and 0xFF
                val start = pos + 2
                // end is exclusive; for example, pos 0 and len 3 put the type at 1, the data at
                // 2..3, and end at 4.
                val end = pos + 1 + len
                when (type) {
                    // 16-bit UUID lists. The range stops one short, so an odd trailing byte is
                    // skipped.
                    0x02, 0x03 -> for (i in start until end - 1 step 2) uuids.add(uuid16(scanRecord[i], scanRecord[i + 1]))
                    // 128-bit UUID lists; only whole 16-byte entries are read.
                    0x06, 0x07 -> for (i in start..end - 16 step 16) uuids.add(uuid128(scanRecord, i))
                    // Service data is a 16-bit UUID followed by the data. A later entry with the
                    // same UUID replaces the earlier one, and entries shorter than the UUID are
                    // skipped.
                    0x16 -> if (end - start >= 2) serviceData[uuid16(scanRecord[start], scanRecord[start + 1])] = scanRecord.copyOfRange(start + 2, end)
                    // Manufacturer data is a little-endian company id followed by the data; a
                    // repeated id keeps the later data.
                    0xFF -> if (end - start >= 2) manufacturerData.put(
                        (scanRecord[start].toInt() and 0xFF) or ((scanRecord[start + 1].toInt() and 0xFF) shl 8),
                        scanRecord.copyOfRange(start + 2, end))
                }
                // Moves past the length byte and the len bytes it counts.
                pos += len + 1
            }
            // With no UUIDs found, serviceUuids is null rather than an empty list.
            return DeviceScanRecord(if (uuids.isEmpty()) null else uuids, serviceData, manufacturerData)
        }
    }
}
