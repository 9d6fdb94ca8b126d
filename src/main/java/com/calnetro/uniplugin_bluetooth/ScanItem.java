/*
 * Plain base record for one label found in a scan: name, id, power, warning, recording and one-off
 * flags plus a marker value, each with a getter and setter. Fields are public so subclasses such
 * as BleScanItem assign them directly in their constructors, and implementing Serializable lets
 * the whole object be serialized.
 */
package com.calnetro.uniplugin_bluetooth;

import java.io.Serializable;

public class ScanItem implements Serializable {
    public String nickname = null;
    /**
     * Has no initializer, so it stays null until a constructor or setLabelId assigns it.
     */
    public String labelId;
    public float power = 0.0F;
    public boolean isWarnings = false;
    public boolean isRecording = false;
    public int tempMarkResource = 0;
    public boolean isOneOffLabel = false;

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getLabelId() {
        return this.labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public float getPower() {
        return this.power;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public boolean isWarnings() {
        return this.isWarnings;
    }

    public void setWarnings(boolean warnings) {
        this.isWarnings = warnings;
    }

    public boolean isRecording() {
        return this.isRecording;
    }

    public void setRecording(boolean recording) {
        this.isRecording = recording;
    }

    public int getTempMarkResource() {
        return this.tempMarkResource;
    }

    public void setTempMarkResource(int tempMarkResource) {
        this.tempMarkResource = tempMarkResource;
    }

    public boolean isOneOffLabel() {
        return this.isOneOffLabel;
    }

    public void setOneOffLabel(boolean oneOffLabel) {
        this.isOneOffLabel = oneOffLabel;
    }
}
