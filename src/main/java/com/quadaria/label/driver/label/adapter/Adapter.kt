package com.quadaria.label.driver.label.adapter

import android.os.Parcelable
import com.quadaria.label.driver.label.Device
import java.util.EventObject

/** A label an adapter device found in range, as its advertising describes it. */
interface Adapter : Parcelable {
    fun getName(): String
    fun getAddress(): String
}

/** A device that finds labels in range by scanning and connects to one of them. */
interface AdapterDevice : Device {
    var adapterScanListener: AdapterScanListener?
    var adapterConnectListener: AdapterConnectListener?

    /** Scans for labels for the given ms; each label found goes to onScan, the end to onScan(null). */
    fun scanAdapter(timeMillis: Long)

    fun stopScan()

    /** Connects to the label; the label listener then hears it read (onLabelChanged or onLabelNotApplicable). */
    fun connect(adapter: Adapter)

    fun disconnect()

    fun isConnected(): Boolean
}

class AdapterEvent(device: AdapterDevice) : EventObject(device)

interface AdapterScanListener {
    fun onScanStart()

    /** A label found, or null when the scan ends. */
    fun onScan(adapter: Adapter?)

    /** Every label the scan found, when it ends. */
    fun onScanResult(list: List<Adapter>)
}

interface AdapterConnectListener {
    fun onConnected(adapterEvent: AdapterEvent)
    fun onDisconnect(adapterEvent: AdapterEvent)
    fun onException(adapterEvent: AdapterEvent)
}
