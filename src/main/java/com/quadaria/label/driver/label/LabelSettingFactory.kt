/*
 * Maps each channel to its concrete builder. Both BLE variants share BleV2SettingBuilder and pass
 * 1 or 2 as the third argument, while the recyclable builder adds true as a fourth argument. NFC
 * and USB each use their own builder class, and only usbBuilder declares OutOfEffectException.
 */
package com.quadaria.label.driver.label

import app.label.setting.BleRecycleSettingBuilder
import app.label.setting.BleV2SettingBuilder
import app.label.usb.TextLabelSettingBuilder
import app.label2.NfcLabelSettingBuilder

object LabelSettingFactory {

    fun bleBuilder(label: Label, text: String): LabelSetting.BuilderBle {
        return BleV2SettingBuilder(label, text, 1)
    }

    fun bleBuilderV2(label: Label, text: String): LabelSetting.BuilderBleV2 {
        return BleV2SettingBuilder(label, text, 2)
    }

    fun bleRecyclableBuilder(label: Label, text: String): LabelSetting.BuilderBleRecycle {
        return BleRecycleSettingBuilder(label, text, 2, true)
    }

    fun nfcBuilder(label: Label, text: String): LabelSetting.BuilderNfc {
        return NfcLabelSettingBuilder(label, text)
    }

    @Throws(OutOfEffectException::class)
    fun usbBuilder(label: Label, text: String): LabelSetting.BuilderUsb {
        return TextLabelSettingBuilder(label, text)
    }
}
