/*
 * Exposes a device clock event as a read-only property.
 */
package app.protocol

import com.quadaria.label.driver.label.DeviceClockEvent

interface ClockSource {
    val clockEvent: DeviceClockEvent
}
