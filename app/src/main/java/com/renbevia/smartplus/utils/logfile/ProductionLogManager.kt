/*
 * Streams logcat output in threadtime format and parses each line with LogcatInfo.create. Lines
 * from this process, or carrying one of the listed tags, are appended to a text file in the app's
 * files directory. IS_START keeps a second capture loop from starting.
 */
package com.renbevia.smartplus.utils.logfile

import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.utils.LogUtil
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProductionLogManager {
    /**
     * Set before the read loop and cleared after it, so a start call while capture runs returns at
     * once.
     */
    var IS_START = false

    suspend fun clear() = withContext(Dispatchers.IO) {
        ProcessBuilder("logcat", "-c").start()
    }

    suspend fun start(): Unit = withContext(Dispatchers.IO) {
        if (IS_START) return@withContext
        IS_START = true

        val logFile =
            File(SmartPlusApplication.appContext.filesDir, "RenbeviaLogcatPro.txt")
        val process = ProcessBuilder("logcat", "-v", "threadtime").start()
        val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))

        LogUtil.e("startWriteFile")
        var line: String? = null
        // readLine gives null once the logcat process closes its output, which ends the loop.
        while (reader.readLine()?.let { line = it } != null) {
            val current = line
            if (current != null) {
                val info = LogcatInfo.create(current)
                // Lines that LogcatInfo.create cannot parse come back as null and are skipped.
                if (info != null) {
                    val pid = android.os.Process.myPid().toString()
                    // Keep lines from this process or from one of the listed tags
                    if (pid == info.pid || "SmartHome,BtGatt.GattService,BluetoothGatt,GATT,BtGatt.ScanManager,BluetoothAdapter,ScanRecord,BtGatt.ContextMap,BluetoothEventManager,BluetoothRemoteDevices,BluetoothUtils,Exception,runtime".split(",").contains(info.tag.toString())) {
                        val properTextToWrite: String = info.toString() + "\n"

                        if (logFile.exists()) {
                            logFile.appendText(properTextToWrite)
                        } else {
                            logFile.writeText(properTextToWrite)
                        }
                    }
                }
            }
        }
        IS_START = false
        LogUtil.e("stopWriteFail")
        // Empties the logcat buffer after capture stops.
        clear()
    }
}
