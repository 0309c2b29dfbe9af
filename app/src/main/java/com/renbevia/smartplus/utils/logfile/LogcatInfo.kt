/*
 * Parses threadtime lines with a single regex. create keeps the raw line for toString and exposes
 * only the pid and tag it captured.
 */
package com.renbevia.smartplus.utils.logfile

/** One line of `logcat -v threadtime` ("date time pid tid level tag: message"), split into the parts read. */
class LogcatInfo private constructor(private val line: String, val pid: String?, val tag: String?) {

    override fun toString() = line

    companion object {
        /**
         * "D T 1234 5678 D MeshEngine: hi" gives pid 1234 and tag MeshEngine. The lazy tag stops
         * at the first colon that is followed by a space or the end of the line.
         */
        private val THREADTIME = Regex("""^\S+\s+\S+\s+(\d+)\s+\d+\s+[VDIWEFA]\s+(.*?)\s*:(?:\s|$)""")

        /** Returns null for a line not in that format (headers such as "--------- beginning of main"). */
        fun create(line: String): LogcatInfo? =
            THREADTIME.find(line)?.let { LogcatInfo(line, it.groupValues[1], it.groupValues[2]) }
    }
}
