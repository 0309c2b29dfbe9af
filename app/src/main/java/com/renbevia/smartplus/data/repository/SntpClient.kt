/*
 * Sends one 48-byte NTP request over UDP and turns the reply into a clock offset. Any exception,
 * timeout or invalid reply makes requestTime return false and leaves ntpTime unchanged, so ntpTime
 * is only meaningful after a true result.
 */
package com.renbevia.smartplus.data.repository

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * A simple SNTP client (RFC 4330): asks a time server once and keeps the network time it works
 * out from the server's receive and transmit times and the round trip.
 */
class SntpClient {
    /** Network time (ms since 1970) when the last successful requestTime returned. */
    var ntpTime = 0L
        private set

    fun requestTime(host: String, timeoutMs: Int): Boolean {
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                val buffer = ByteArray(48)
                buffer[0] = 0x1B // leap 0, version 3, mode 3 (client)
                val requestTime = System.currentTimeMillis()
                // Elapsed time comes from the monotonic nanoTime, so a wall-clock change during
                // the exchange cannot distort the round trip.
                val requestTicks = System.nanoTime() / 1_000_000
                writeTimestamp(buffer, 40, requestTime)
                val sent = buffer.copyOfRange(40, 48)
                // Port 123 is the standard NTP port, and the timeout set above bounds the wait in
                // receive.
                socket.send(DatagramPacket(buffer, buffer.size, InetAddress.getByName(host), 123))
                socket.receive(DatagramPacket(buffer, buffer.size))
                val responseTime = requestTime + System.nanoTime() / 1_000_000 - requestTicks
                val mode = buffer[0].toInt() and 7
                val stratum = buffer[1].toInt() and 0xff
                val transmit = readTimestamp(buffer, 40)
                // A reply must come from a server, be synchronised, and answer this request.
                if ((mode != 4 && mode != 5) || stratum == 0 || stratum > 15 || transmit == 0L ||
                    !sent.contentEquals(buffer.copyOfRange(24, 32))) return false
                // Averages the two one-way differences. Example: sent at 1000, received by the
                // server at 1600 and sent back at 1610, reply at 1020, gives (600 + 590) / 2 =
                // 595, so ntpTime is 1615.
                val offset = ((readTimestamp(buffer, 32) - requestTime) + (transmit - responseTime)) / 2
                ntpTime = responseTime + offset
                return true
            }
        } catch (e: Exception) {
            return false
        }
    }

    private fun writeTimestamp(buffer: ByteArray, offset: Int, time: Long) {
        val seconds = time / 1000 + OFFSET_1900_TO_1970
        // Scales milliseconds to 32-bit fractions of a second; for example, 500 ms gives
        // 0x80000000.
        val fraction = (time % 1000) * 0x100000000L / 1000
        for (i in 0..3) {
            buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
            buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        val seconds = read32(buffer, offset)
        val fraction = read32(buffer, offset + 4)
        if (seconds == 0L && fraction == 0L) return 0
        // Reverses writeTimestamp. An all-zero timestamp reads as 0, which the validity check
        // treats as absent.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L
    }

    private fun read32(buffer: ByteArray, offset: Int): Long =
        (0..3).fold(0L) { acc, i -> (acc shl 8) or (buffer[offset + i].toLong() and 0xff) }

    companion object {
        private const val OFFSET_1900_TO_1970 = 2208988800L
    }
}
