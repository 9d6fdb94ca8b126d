/*
 * Holds a label's firmware facts as an immutable value. The constructor sets every field once and
 * the getters only hand them back, so a changed report needs a new instance.
 */
package com.quadaria.label.driver.label;

/**
 * What a label's firmware reports of itself: its sensor, the firmware version ("V4.1": a letter,
 * then the number) and the temperatures it works between.
 */
public class FirmwareInfo {

    /**
     * These are the sensor kinds AdapterBle.getSensorType returns, or it returns null.
     */
    public enum SensorType {
        TEMP,
        TEMP_RH
    }

    private final SensorType sensorType;
    private final String stcFirmwareVersion;
    private final float labelTempWorkLimitedUp;
    private final float labelTempWorkLimitDown;

    /**
     * The upper temperature limit comes before the lower one. Nothing here checks their order, so
     * swapped arguments invert the range.
     */
    public FirmwareInfo(SensorType sensorType, String stcFirmwareVersion, float labelTempWorkLimitedUp,
                        float labelTempWorkLimitDown) {
        this.sensorType = sensorType;
        this.stcFirmwareVersion = stcFirmwareVersion;
        this.labelTempWorkLimitedUp = labelTempWorkLimitedUp;
        this.labelTempWorkLimitDown = labelTempWorkLimitDown;
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public String getStcFirmwareVersion() {
        return stcFirmwareVersion;
    }

    public float getLabelTempWorkLimitedUp() {
        return labelTempWorkLimitedUp;
    }

    public float getLabelTempWorkLimitDown() {
        return labelTempWorkLimitDown;
    }

    /**
     * Leaves out both temperature limits.
     */
    @Override
    public String toString() {
        return "FirmwareInfo{" + sensorType + ", " + stcFirmwareVersion + "}";
    }
}
