/*
 * Builds a scan-list entry from a BLE label adapter and lets Android pass it between components as
 * a Parcelable. The adapter constructor copies the address, signal strength, label id, recording
 * state, power, name and one-off flag, and derives the warning flag from the adapter's temperature
 * and humidity status. The Parcel constructor rebuilds an item from the values writeToParcel
 * wrote.
 */
package com.calnetro.uniplugin_bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaria.label.driver.label.ble.AdapterBle;

public class BleScanItem extends ScanItem implements Parcelable {
    private int tempNormal;
    private int tempAbnormal;
    private String address;
    private int rssi;
    private AdapterBle adapter;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * shifts every later value. The adapter, power and warning flag are not in the parcel, so a
     * rebuilt item has no adapter and keeps ScanItem's defaults for those.
     */
    protected BleScanItem(Parcel in) {
        this.tempNormal = 0;
        this.tempAbnormal = 0;
        this.address = null;
        this.rssi = 0;
        this.tempNormal = in.readInt();
        this.tempAbnormal = in.readInt();
        this.nickname = in.readString();
        this.address = in.readString();
        this.labelId = in.readString();
        this.tempMarkResource = in.readInt();
        this.rssi = in.readInt();
        this.isRecording = in.readByte() != 0;
        this.isOneOffLabel = in.readByte() != 0;
    }

    public BleScanItem(AdapterBle adapter) {
        this.tempNormal = 0;
        this.tempAbnormal = 0;
        this.address = null;
        this.rssi = 0;
        this.address = adapter.getAddress();
        this.rssi = adapter.getRssi();
        this.adapter = adapter;
        this.labelId = adapter.getLabelId();
        // The warning is off only when both temperature and humidity are normal; either one out of
        // range sets it.
        if (adapter.isTempNormal() && adapter.isRhNormal()) {
            this.isWarnings = false;
            this.tempMarkResource = this.tempNormal;
        } else {
            this.isWarnings = true;
            this.tempMarkResource = this.tempAbnormal;
        }

        this.isRecording = adapter.isRecordingStatus();
        this.power = adapter.getPower();
        this.nickname = adapter.getName();
        this.isOneOffLabel = adapter.isOneOffLabel();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.tempNormal);
        dest.writeInt(this.tempAbnormal);
        dest.writeString(this.nickname);
        dest.writeString(this.address);
        dest.writeString(this.labelId);
        dest.writeInt(this.tempMarkResource);
        dest.writeInt(this.rssi);
        dest.writeByte((byte) (this.isRecording ? 1 : 0));
        dest.writeByte((byte) (this.isOneOffLabel ? 1 : 0));
    }

    public static final Creator<BleScanItem> CREATOR = new Creator<BleScanItem>() {
        @Override
        public BleScanItem createFromParcel(Parcel in) {
            return new BleScanItem(in);
        }

        @Override
        public BleScanItem[] newArray(int size) {
            return new BleScanItem[size];
        }
    };
}
