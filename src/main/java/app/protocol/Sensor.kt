/*
 * Parses a sensor record into a temperature and an optional humidity, and logs both once they are
 * read.
 */
package app.protocol

import app.util.file.ByteCodec
import app.util.file.Logger

interface Sensor {
    val reading: Reading

    class Reading {
        private val temperature: Float
        private var humidity: Float? = null

        constructor(recordBytes: ByteArray) {
            // Raw values are in hundredths; temperature carries a fixed offset.
            this.temperature = (ByteCodec.readShort(recordBytes, 1) - 4685) / 100.0f
            // Humidity stays null, and is logged as null, when either byte 3 or byte 4 is zero.
            if (!(recordBytes[3].toInt() == 0 || recordBytes[4].toInt() == 0)) {
                this.humidity = (ByteCodec.readShort(recordBytes, 3) / 100.0f)
            }
            Logger.log("cur temp= " + this.temperature + ", rh= " + this.humidity)
        }

        override fun toString(): String = "temperature=" + temperature + ", humidity=" + humidity
    }
}
