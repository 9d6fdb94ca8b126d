/*
 * Process-wide singleton that registers the NFC, BLE and USB devices with a DeviceManager when the
 * object is first initialized, then hands them out by type. init must run before the devices are
 * used, because it passes the application context to each device, to the label manager and to the
 * protocol initializer. A registration failure is only logged.
 */
package com.quadaria.label.driver.label

import android.content.Context
import label.LabelManagerProvider
import label.ProtocolInitializer
import ble.BleDevice
import usb.UsbDevice
import nfc.NfcDevice
import app.util.file.Logger

object LabelDriver {

    /**
     * 温度采集精准度。如采集 21.31℃，当精准度为[ThValues.Precision.PRECISION_1F]时，
     * 则采集后仅保留一位小数，即实际采集结果为21.3℃
     */
    var tempPrecision = ThValues.Precision.PRECISION_1F

    /**
     * 湿度采集精准度，参看[tempPrecision]
     */
    var humPrecision = ThValues.Precision.PRECISION_1F

    @Volatile
    private var deviceManager: DeviceManager = DefaultDeviceManager()

    val labelManager: LabelManager = LabelManagerProvider.instance.get()

    /**
     * A single try covers all three calls, so if BleDevice throws, UsbDevice is never registered
     * and only NFC remains.
     */
    init {
        try {
            registryDevice(NfcDevice())
            registryDevice(BleDevice())
            registryDevice(UsbDevice())
            Logger.log("加载温湿度标签驱动成功")
        } catch (ex: Exception) {
            Logger.log("加载温湿度标签驱动失败")
            ex.printStackTrace()
        }
    }

    fun getDevice(type: String): Device? {
        return deviceManager.getDevice(type)
    }

    @Synchronized
    fun init(context: Context) {
        // Using the application context keeps the devices from holding a short-lived component's
        // context.
        val appContext = context.applicationContext
        getDevice(Device.TYPE_NFC)?.initContext(appContext)
        getDevice(Device.TYPE_BLE)?.initContext(appContext)
        getDevice(Device.TYPE_USB)?.initContext(appContext)
        labelManager.initContext(appContext)
        ProtocolInitializer.instance.initialize(appContext)
        Logger.log("初始化温湿度标签驱动成功")
    }

    /**
     * 进行温湿度接口注册，关联标签的设备操作由对应device进行
     */
    internal fun registryDevice(device: Device) {
        deviceManager.addDevice(device)
    }
}
