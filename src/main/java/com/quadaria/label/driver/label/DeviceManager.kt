package com.quadaria.label.driver.label

/** The devices the driver has registered, one a channel type. */
interface DeviceManager {
    fun addDevice(device: Device)
    fun getDevice(type: String): Device?
}

class DefaultDeviceManager : DeviceManager {
    private val devices = LinkedHashMap<String, Device>()

    @Synchronized
    override fun addDevice(device: Device) {
        devices[device.channelType] = device
    }

    @Synchronized
    override fun getDevice(type: String): Device? = devices[type]
}
