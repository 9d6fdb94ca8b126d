/*
 * Holds the shipment details written to a label and converts them to and from JSON with fastjson;
 * ThSetting.toLabelSettingBle serializes an instance into the order string it hands to the label
 * setting builder. Each field is stored under the short key in its JSONField annotation rather
 * than its Java name, and every field starts as an empty string, not null.
 */
package com.calnetro.uniplugin_bluetooth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 标签运送信息
 */
public class AppendInfo implements Serializable {
    @JSONField(name = "wbNB")
    private String wbNumber = "";

    @JSONField(name = "boxNB")
    private String boxNB = "";

    @JSONField(name = "pIntro")
    private String produceIntro = "";

    @JSONField(name = "ser")
    private String sender = "";

    @JSONField(name = "rer")
    private String receiver = "";

    public String getWbNumber() {
        return wbNumber;
    }

    public void setWbNumber(String wbNumber) {
        this.wbNumber = wbNumber;
    }

    public String getBoxNB() {
        return boxNB;
    }

    public void setBoxNB(String boxNB) {
        this.boxNB = boxNB;
    }

    public String getProduceIntro() {
        return produceIntro;
    }

    public void setProduceIntro(String produceIntro) {
        this.produceIntro = produceIntro;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

    /**
     * Any parse exception is swallowed and null returned, so callers must check for null; JSON
     * that lacks a key leaves that field at its empty-string default.
     */
    public static AppendInfo fromJson(String orderJson) {
        try {
            return JSONObject.parseObject(orderJson, AppendInfo.class);
        } catch (Exception e) {
            return null;
        }
    }
}
