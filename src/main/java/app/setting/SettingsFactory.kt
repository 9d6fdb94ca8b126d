/*
 * Chooses which DeviceSettings implementation parses a setting block, going by the boot region's
 * type tag and, for BaseLabelBuffer regions, whether they carry records.
 */
package app.setting

import app.label.setting.BaseLabelBuffer
import java.util.Arrays
import java.util.zip.DataFormatException

object SettingsFactory {

    @Throws(DataFormatException::class)
    fun create(bootRegion: BootRegion, storeAddr: Int, settingBytes: ByteArray): DeviceSettings {
        // Checked before the type test, so a BaseLabelBuffer whose tag equals
        // BootRegion.referenceTag() still becomes a ThermoSetting; Arrays.equals also treats two
        // null tags as equal.
        if (isEmptyRegion(bootRegion)) {
            return ThermoSetting(storeAddr, settingBytes)
        }
        return when (bootRegion) {
            is BaseLabelBuffer -> if (bootRegion.hasRecords()) {
                ThSettingRecords(storeAddr, settingBytes, bootRegion.records())
            } else {
                ThSetting(storeAddr, settingBytes)
            }
            else -> ThSetting(storeAddr, settingBytes)
        }
    }

    fun isEmptyRegion(bootRegion: BootRegion): Boolean {
        val referenceTag = BootRegion.referenceTag()
        val tag = bootRegion.typeTag()
        return Arrays.equals(tag, referenceTag)
    }

    fun isTimeRegion(bootRegion: BootRegion): Boolean {
        val referenceTag = BaseLabelBuffer.referenceTag()
        val tag = bootRegion.typeTag()
        return Arrays.equals(tag, referenceTag)
    }
}
