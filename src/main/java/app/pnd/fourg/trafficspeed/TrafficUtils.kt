package app.pnd.fourg.trafficspeed

import java.text.DecimalFormat

class TrafficUtils {
    companion object {
        private val UNITS_BYTES = arrayOf("B/s", "KB/s", "MB/s", "GB/s")
        private val UNITS_BITS = arrayOf("b/s", "Kb/s", "Mb/s", "Gb/s")

        /**
         * Formats a speed given in bytes per second in the largest unit (steps of 1024) whose value
         * is at least 1, to one decimal: 1536 gives "1.5 KB/s". With inBits it is shown in bits
         * per second instead: 1536 gives "12 Kb/s".
         */
        fun formatSpeed(bytesPerSecond: Long, inBits: Boolean): String {
            val units = if (inBits) UNITS_BITS else UNITS_BYTES
            var value = if (inBits) bytesPerSecond * 8.0 else bytesPerSecond.toDouble()
            var unit = 0
            while (value >= 1024 && unit < units.size - 1) {
                value /= 1024
                unit++
            }
            return DecimalFormat("#.#").format(value) + " " + units[unit]
        }
    }
}
