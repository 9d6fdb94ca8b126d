/*
 * Collects recording and alarm options for a temperature and humidity label and turns them into a
 * LabelSetting for a BLE label. Callers fill the fields through setters, optionally attach an
 * AppendInfo, then call toLabelSettingBle with the target Label. Nothing is checked until then,
 * and that method reads the fields without changing the object.
 */
package com.calnetro.uniplugin_bluetooth;

import com.quadaria.label.driver.label.FirmwareInfo;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.LabelSettingFactory;

import java.io.Serializable;
import java.util.UUID;

public class ThSetting implements Serializable {
    /**
     * Passed to the builder as an int, and recordInterval as a short, so values beyond those
     * ranges lose their upper bits; for example, an interval of 70000 becomes 4464.
     */
    private long delayRecordTime;
    private int recordInterval;
    private float maxTemp;
    private float minTemp;
    private int maxHumidity;
    private int minHumidity;
    private boolean isButtonBoot;
    private boolean isCbHumidity;
    private String labelName;
    private int delayWarning;
    private short timeZone;
    private boolean isWarningAccumulate;
    private boolean isReportWithEn;
    private boolean isKeepOn;
    private LabelSetting.ReportTempUnitType reportTempUnitType;
    private boolean isOneOffLabel;
    private AppendInfo appendInfo;

    public ThSetting() {
    }

    public AppendInfo getAppendInfo() {
        return this.appendInfo;
    }

    public void setAppendInfo(AppendInfo appendInfo) {
        this.appendInfo = appendInfo;
    }


    public long getDelayRecordTime() {
        return this.delayRecordTime;
    }

    public void setDelayRecordTime(long delayRecordTime) {
        this.delayRecordTime = delayRecordTime;
    }

    public int getRecordInterval() {
        return this.recordInterval;
    }

    public void setRecordInterval(int recordInterval) {
        this.recordInterval = recordInterval;
    }

    public float getMaxTemp() {
        return this.maxTemp;
    }

    public void setMaxTemp(float maxTemp) {
        this.maxTemp = maxTemp;
    }

    public float getMinTemp() {
        return this.minTemp;
    }

    public void setMinTemp(float minTemp) {
        this.minTemp = minTemp;
    }

    public int getMaxHumidity() {
        return this.maxHumidity;
    }

    public void setMaxHumidity(int maxHumidity) {
        this.maxHumidity = maxHumidity;
    }

    public int getMinHumidity() {
        return this.minHumidity;
    }

    public void setMinHumidity(int minHumidity) {
        this.minHumidity = minHumidity;
    }

    public boolean isIsCbHumidity() {
        return this.isCbHumidity;
    }

    public void setIsCbHumidity(boolean isCbHumidity) {
        this.isCbHumidity = isCbHumidity;
    }

    public String getLabelName() {
        return this.labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public boolean isIsWarningAccumulate() {
        return this.isWarningAccumulate;
    }

    public void setIsWarningAccumulate(boolean isWarningAccumulate) {
        this.isWarningAccumulate = isWarningAccumulate;
    }

    public int getDelayWarning() {
        return this.delayWarning;
    }

    public void setDelayWarning(int delayWarning) {
        this.delayWarning = delayWarning;
    }

    public boolean isIsReportWithEn() {
        return this.isReportWithEn;
    }

    public void setIsReportWithEn(boolean isReportWithEn) {
        this.isReportWithEn = isReportWithEn;
    }

    public boolean isIsKeepOn() {
        return this.isKeepOn;
    }

    public void setIsKeepOn(boolean isKeepOn) {
        this.isKeepOn = isKeepOn;
    }

    public boolean isIsButtonBoot() {
        return this.isButtonBoot;
    }

    public void setIsButtonBoot(boolean isButtonBoot) {
        this.isButtonBoot = isButtonBoot;
    }


    public LabelSetting.ReportTempUnitType getReportTempUnitType() {
        return this.reportTempUnitType;
    }

    public void setReportTempUnitType(LabelSetting.ReportTempUnitType reportTempUnitType) {
        this.reportTempUnitType = reportTempUnitType;
    }

    public boolean isIsOneOffLabel() {
        return this.isOneOffLabel;
    }

    public void setIsOneOffLabel(boolean isOneOffLabel) {
        this.isOneOffLabel = isOneOffLabel;
    }

    public short getTimeZone() {
        return this.timeZone;
    }

    public void setTimeZone(short timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Produces a fresh setting on each call: a new random config id is assigned every time, so two
     * calls on the same object give settings that differ in that id.
     */
    public LabelSetting toLabelSettingBle(Label label) {
        // Treated as temperature plus humidity only when firmware info exists and reports TEMP_RH;
        // a label with no firmware info is configured as temperature-only.
        boolean isTempAndRh = label.getFirmwareInfo() != null && label.getFirmwareInfo().getSensorType() == FirmwareInfo.SensorType.TEMP_RH;
        // Stays empty when no AppendInfo is attached, so the builder always receives a non-null
        // order string.
        String orderJson = "";
        if (this.appendInfo != null) {
            orderJson = this.appendInfo.toJson();
        }

        LabelSetting.Builder builder;
        // Recyclable labels get a different builder from the factory; both paths must yield a
        // BuilderBleV2, because later steps cast the builder to that type and would throw
        // ClassCastException otherwise.
        if (label.isRecyclableLabel()) {
            builder = LabelSettingFactory.INSTANCE.bleRecyclableBuilder(label, orderJson);
        } else {
            builder = LabelSettingFactory.INSTANCE.bleBuilderV2(label, orderJson);
        }

        builder.setDelayTime((int) this.delayRecordTime);
        builder.setSampleInterval((short) this.recordInterval);
        builder.setTempUpperLower(this.maxTemp, this.minTemp);
        builder.setHumidityUpperLower(this.maxHumidity, this.minHumidity);
        // Enables exactly one start mode: button start when isButtonBoot is true, the other mode
        // otherwise.
        builder.setBootMode(this.isButtonBoot, !this.isButtonBoot);
        // These stop mode flags are fixed and do not depend on any field.
        builder.setStopMode(true, true, false);
        builder.setTempOnly(!isTempAndRh);
        // A null name leaves the builder's own default in place.
        if (this.labelName != null) {
            builder.setLabelName(this.labelName);
        }

        builder.setConfigId(UUID.randomUUID());
        builder.setWarningDelay((short) this.delayWarning);
        // Accumulating warnings only when the flag is set, single otherwise; likewise English
        // reports only when isReportWithEn is true, Chinese otherwise.
        builder.setWarningType(this.isWarningAccumulate ? LabelSetting.WarningType.ACCUMULATE : LabelSetting.WarningType.SINGLE);
        LabelSetting.ReportLanguage language = this.isReportWithEn ? LabelSetting.ReportLanguage.ENGLISH : LabelSetting.ReportLanguage.CHINESE;
        builder.reportLanguage(language);
        // Time zone, temperature unit and one-off flag exist only on the V2 builder, hence the
        // cast; a null reportTempUnitType is passed through as is.
        LabelSetting.BuilderBleV2 builderBleV2 = (LabelSetting.BuilderBleV2) builder;
        builderBleV2.setReportTimeZone(this.timeZone);
        builderBleV2.setReportCFType(this.reportTempUnitType);
        builderBleV2.setOneOffLabel(this.isOneOffLabel);
        return builder.build();
    }
}
