/*
 * Gives what a BLE label's advertising carries, read before any connection: its id, limits, state,
 * sensor, battery voltage and the scan's signal strength.
 */
package com.quadaria.label.driver.label.ble

import com.quadaria.label.driver.label.FirmwareInfo
import com.quadaria.label.driver.label.adapter.Adapter

/** A BLE label in range, as its advertising describes it. */
interface AdapterBle : Adapter {
    fun getLabelId(): String
    fun getCustomRhWorkLimitedUp(): Float
    fun getCustomRhWorkLimitedDown(): Float
    fun getCustomTempWorkLimitedUp(): Float
    fun getCustomTempWorkLimitedDown(): Float
    fun getLabelTempWorkLimitedUp(): Float
    fun getLabelTempWorkLimitedDown(): Float
    fun getLabelStatus(): Byte
    fun isUnusedLabel(): Boolean
    fun isRecordingStatus(): Boolean
    fun isLcdDevice(): Boolean
    fun getSensorType(): FirmwareInfo.SensorType?
    fun isTempNormal(): Boolean
    /**
     * Both readings are nullable, so check them before use.
     */
    fun getTemp(): Float?
    fun isRhNormal(): Boolean
    fun getRh(): Int?
    fun isOneOffLabel(): Boolean
    fun isHasBootButton(): Boolean
    fun getRssi(): Int
    fun getPower(): Float
}
