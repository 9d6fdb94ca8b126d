/*
 * Reuses every BleV2 builder behaviour unchanged, only adding the recycle builder interface to the
 * same constructor arguments.
 */
package app.label.setting

import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSetting

internal class BleRecycleSettingBuilder(
    label: Label,
    text: String,
    @LabelModel settingType: Short,
    isCover: Boolean = true
) :
    BleV2SettingBuilder(
        label, text, settingType, isCover
    ), LabelSetting.BuilderBleRecycle
