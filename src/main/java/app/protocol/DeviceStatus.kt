/*
 * Declares the device's protocol settings and two parsers for a property byte; each parser copies
 * the byte into a BitSet in reversed order, so set index i holds byte bit 7 - i.
 */
package app.protocol

import device.protocol.ProtocolSettings
import java.util.BitSet

interface DeviceStatus {

    class StatusFlags(property: Byte) {
        private lateinit var propertyBitSet: java.util.BitSet

        init {
            initFlags(property.toInt())
        }

        val isReady: Boolean
            get() = !this.propertyBitSet.get(7) && !this.propertyBitSet.get(6)

        // Bit i of the set holds bit (7 - i) of the property byte.
        private fun initFlags(fileProperty: Int) {
            this.propertyBitSet = BitSet(8)
            for (i in 0..7) {
                // toInt() sign-extends negative bytes, but only the low eight bits are tested, so
                // 0x80 sets index 0 alone.
                this.propertyBitSet.set(i, (fileProperty and (1 shl (7-i))) != 0)
            }
        }

        companion object
    }

    class ModeFlags(property: Byte) {
        private lateinit var propertyBitSet: BitSet

        init {
            initFlags(property.toInt())
        }

        val isEnabled: Boolean
            get() = !this.propertyBitSet.get(7)

        private fun initFlags(property: Int) {
            this.propertyBitSet = BitSet(8)
            for (i in 0..7) {
                this.propertyBitSet.set(i, (property and (1 shl (7-i))) != 0)
            }
        }

        companion object
    }

    val settings: ProtocolSettings.Settings
}
