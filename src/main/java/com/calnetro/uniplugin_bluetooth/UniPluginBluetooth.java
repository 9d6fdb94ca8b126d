/*
 * Bridges a uni-app JavaScript page to a BLE label driver: JS calls scan for labels, read a
 * label's stored setting and records, or write a new configuration and boot the label. initBle
 * must come first, because it fetches the ViseBle singleton and builds the listeners once;
 * isAvailable then gates the other calls. A read flows from connectReadBle through labelListener
 * to read(), the driver's reader and readFinish(). A write flows from connectSettingBle through
 * labelWriteListener, bleWrite() and write() to settingWriteListener and the status manager's
 * onBooted. Each reply is a JSON object with code, id and message, sent on a callback that an
 * earlier JS call stored in a field.
 */
package com.calnetro.uniplugin_bluetooth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quadaria.label.driver.label.DeviceClockEvent;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelDriver;
import com.quadaria.label.driver.label.LabelEvent;
import com.quadaria.label.driver.label.LabelListener;
import com.quadaria.label.driver.label.LabelManager;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.LabelSettingReadEvent;
import com.quadaria.label.driver.label.LabelSettingReadListener;
import com.quadaria.label.driver.label.LabelSettingReader;
import com.quadaria.label.driver.label.LabelSettingRecyclableReader;
import com.quadaria.label.driver.label.LabelSettingRecycleReadEvent;
import com.quadaria.label.driver.label.LabelSettingRecycleReadListener;
import com.quadaria.label.driver.label.LabelSettingWriteEvent;
import com.quadaria.label.driver.label.LabelSettingWriteListener;
import com.quadaria.label.driver.label.LabelSettingWriter;
import com.quadaria.label.driver.label.LabelStatusEvent;
import com.quadaria.label.driver.label.LabelStatusListener;
import com.quadaria.label.driver.label.RecycleLabelSettingWriter;
import com.quadaria.label.driver.label.ThValues;
import com.quadaria.label.driver.label.adapter.Adapter;
import com.quadaria.label.driver.label.adapter.AdapterConnectListener;
import com.quadaria.label.driver.label.adapter.AdapterEvent;
import com.quadaria.label.driver.label.adapter.AdapterScanListener;
import com.quadaria.label.driver.label.ble.AdapterBle;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UniPluginBluetooth extends UniModule {

    /**
     * Passed with the permission request and checked in onRequestPermissionsResult, so only the
     * results of this module's own request are logged.
     */
    final int REQUEST_CODE = 11111;
    /**
     * Static, so every instance of the module shares it; requestPermissions appends the needed
     * permission names before converting the list to an array.
     */
    private static List<String> permissions = new ArrayList<String>();

    /**
     * Set on the first initListener call; later calls see it and leave bleManager and the
     * listeners as they are.
     */
    private boolean isInit = false;

    /**
     * Null until initBle runs; isAvailable treats null as not initialized and replies with code 2.
     */
    private ViseBle bleManager;
    /**
     * Built in connectSettingBle before the connection starts and read later in bleWrite, when the
     * driver reports the label; it must be set before writeData is called.
     */
    private ThSetting curThSetting;

    /**
     * Kept in a field because settingWriteListener must close this writer when the write finishes
     * or fails.
     */
    private LabelSettingWriter labelWriter;

    /**
     * Set by onGetDevices or searchBle; scan events are sent with keep-alive, so this one callback
     * receives every found device and the scan-end event.
     */
    public UniJSCallback onBluetoothDevicesCallback;
    /**
     * Set by connectReadBle; the delayed reply in readFinish and the read failures in read() both
     * use it.
     */
    public UniJSCallback onBluetoothReadCallback;
    private UniJSCallback onBLEConnectionStateChangeCallback;
    /**
     * Set by connectSettingBle; write(), onBooted and onWriteFailed reply on it with id 6.
     */
    public UniJSCallback onBluetoothWriteCallback;

    /**
     * Built once in initListener and null before initBle; searchBle hands it to
     * bleManager.startScan.
     */
    public AdapterScanListener adapterScanListener;
    private AdapterConnectListener adapterConnectListener;
    /**
     * labelListener drives the read chain and labelWriteListener the write chain; which one the
     * driver gets depends on whether connect or writeData started the connection.
     */
    private LabelListener labelListener;
    private LabelListener labelWriteListener;

    /**
     * Fetches the singleton and sets up listeners (first call only), then replies once with code 0
     * and id 1 via invoke, so this callback is not kept for later events.
     */
    @UniJSMethod(uiThread = true)
    public void initBle(JSONObject options, UniJSCallback callback) {
        bleManager = ViseBle.getInstance();
        initListener();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 0);
        jsonObject.put("id", 1);
        jsonObject.put("message", "蓝牙初始化完成");
        Log.e("uni======", "蓝牙初始化完成");
        callBack(callback, jsonObject, false);
    }

    /**
     * Only registers the callback for scan events; no scan is started here.
     */
    @UniJSMethod(uiThread = true)
    public void onGetDevices(JSONObject options, UniJSCallback callback) {
        this.onBluetoothDevicesCallback = callback;
    }

    @UniJSMethod(uiThread = true)
    public void searchBle(JSONObject options, UniJSCallback callback) {
        // The callback is stored before the availability check, so it also receives isAvailable's
        // error reply when Bluetooth is off or not initialized.
        onBluetoothDevicesCallback = callback;
        Log.e("uni======", "启动扫描");
        if (isAvailable(callback)) {
            // Results arrive asynchronously in adapterScanListener.onScan; nothing is replied
            // here.
            bleManager.startScan(adapterScanListener);
        }
    }

    /**
     * After stopping the scan, replies once with code 0 and id 3; nothing is sent when isAvailable
     * fails, since it has already replied.
     */
    @UniJSMethod(uiThread = true)
    public void stopScanBle(JSONObject options, UniJSCallback callback) {
        Log.e("uni", "停止设备扫描");
        if (isAvailable(callback)) {
            bleManager.stopScan();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 0);
            jsonObject.put("id", 3);
            jsonObject.put("message", "停止设备扫描");
            callBack(callback, jsonObject, false);
        }
    }

    @UniJSMethod(uiThread = true)
    public void connectReadBle(JSONObject options, UniJSCallback callback) {
        onBluetoothReadCallback = callback;
        Log.e("uni======", "连接标签开始");
        if (isAvailable(callback)) {
            // The scan is stopped before connecting, so scan events stop arriving while the label
            // is being read.
            bleManager.stopScan();
            String labelId = options.getString("labelId");
            String address = options.getString("address");
            Log.i("uni======", "连接标签" + labelId + "==" + address);
            // The adapter comes from bleManager by labelId and address; a null result means it was
            // not found, and JS gets code 2 with id 4.
            AdapterBle adapterBle = bleManager.getAdapterBle(labelId, address);
            if (adapterBle != null) {
                // No reply here on success: the result comes later when labelListener reports the
                // label, read() runs and readFinish posts the data.
                bleManager.connect(adapterBle, adapterConnectListener, labelListener);
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 2);
                jsonObject.put("id", 4);
                jsonObject.put("message", "设备不存在，请确认");
                callBack(callback, jsonObject, false);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void disconnectBle(JSONObject options, UniJSCallback callback) {
        // Disconnects and replies once with code 0 and id 5.
        if (isAvailable(callback)) {
            bleManager.disconnect();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 0);
            jsonObject.put("id", 5);
            jsonObject.put("message", "断开标签连接");
            callBack(callback, jsonObject, false);
        }
    }

    /**
     * Starts the write chain: the setting is built from options now and kept in curThSetting.
     * labelWriteListener later calls bleWrite(), and the result arrives from onBooted (or
     * onWriteFailed) in settingWriteListener.
     */
    @UniJSMethod(uiThread = true)
    public void connectSettingBle(JSONObject options, UniJSCallback callback) {
        onBluetoothWriteCallback = callback;
        if (isAvailable(callback)) {
            String labelId = options.getString("labelId");
            String address = options.getString("address");
            Log.i("uni======", "连接标签" + labelId);
            // options is already non-null here, since getString was called on it, so
            // getCurThSetting takes its branch that reads the JS keys rather than the fixed
            // defaults.
            curThSetting = getCurThSetting(options);
            Log.i("uni======", curThSetting.toString());
            AdapterBle adapterBle = bleManager.getAdapterBle(labelId, address);
            if (adapterBle != null) {
                // writeData, not connect, is used with labelWriteListener, so the label event
                // leads to bleWrite rather than read.
                bleManager.writeData(adapterBle, adapterConnectListener, labelWriteListener);
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 2);
                jsonObject.put("id", 6);
                jsonObject.put("message", "设备不存在，请确认");
                callBack(callback, jsonObject, false);
            }
        }
    }

    /**
     * Returns an option object with the same keys that getCurThSetting reads, filled with values
     * like its defaults: temperature -10 to 35, humidity 30 to 90, interval 6.
     */
    private JSONObject createJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("labelId", "WS000014");
        jsonObject.put("labelName", "HelloWorldKotlin");
        jsonObject.put("minTemp", -10.0f);
        jsonObject.put("maxTemp", 35.0f);
        jsonObject.put("minHumidity", 30);
        jsonObject.put("maxHumidity", 90);
        jsonObject.put("recordInterval", 6);
        jsonObject.put("isButtonBoot", true);
        jsonObject.put("delayRecordTime", 0);
        jsonObject.put("isWarningAccumulate", false);
        jsonObject.put("isEn", false);
        jsonObject.put("zone", 0);
        return jsonObject;
    }

    /**
     * Stores the callback for connection-state events and does nothing else.
     */
    @UniJSMethod(uiThread = true)
    public void onBLEConnectionStateChange(JSONObject options, UniJSCallback callback) {
        this.onBLEConnectionStateChangeCallback = callback;
    }

    /**
     * Called by labelListener with the label the driver reports. With no setting on the label it
     * stops scanning, disconnects and returns without replying. Recyclable labels use the
     * recyclable reader, and only when the setting is a LabelSettingRecycle; other labels use the
     * plain reader. Both readers end in readFinish, followed by a disconnect and closing the
     * reader.
     */
    private void read(Label label) {
        Log.i("uni======", "readLabel");
        LabelSetting labelSetting = label.getLabelSetting();
        if (labelSetting == null) {
            bleManager.stopScan();
            bleManager.disconnect();
            return;
        }
        if (label.isRecyclableLabel()){
            try {
                // The reader is obtained from the adapter device, with an empty string passed as
                // the second argument.
                LabelSettingRecyclableReader labelSettingRecyclableReader = bleManager.getAdapterDevice().getLabelSettingRecyclableReader(label, "");
                if (labelSetting instanceof LabelSetting.LabelSettingRecycle){
                    labelSettingRecyclableReader.read((LabelSetting.LabelSettingRecycle) labelSetting, new LabelSettingRecycleReadListener() {
                        @Override
                        public void onReadStart(LabelSettingRecycleReadEvent labelSettingRecycleReadEvent) {

                        }

                        @Override
                        public void onReadProgress(LabelSettingRecycleReadEvent labelSettingRecycleReadEvent) {

                        }

                        @Override
                        public void onReadFinish(LabelSettingRecycleReadEvent labelReadEvent) {
                            Log.i("uni======", "LabelSettingRecycleReadEvent 进入到readFinish");
                            readFinish(labelReadEvent);
                            bleManager.disconnect();
                            labelSettingRecyclableReader.close();
                        }

                        @Override
                        public void onReadPause(LabelSettingRecycleReadEvent labelSettingRecycleReadEvent) {

                        }

                        @Override
                        public void onReadResume(LabelSettingRecycleReadEvent labelSettingRecycleReadEvent) {

                        }

                        @Override
                        public void onReadCancel(LabelSettingRecycleReadEvent labelSettingRecycleReadEvent) {

                        }

                        @Override
                        public void onReadRecordFinish(LabelSettingRecycleReadEvent labelSettingRecycleReadEvent) {

                        }
                    });
                }
            }catch ( Exception e){
                // Exceptions while getting the reader or starting the read end here; failed
                // disconnects and sends code 1 with id 4 on the read callback.
                e.printStackTrace();
                Log.i("uni======", "LabelSettingRecycleReadEvent Exception=="+e.getMessage());
                failed(onBluetoothReadCallback, 4, "读取失败");
            }

        }else {
            try {
                // Non-recyclable path: same steps with the plain reader, and the setting passed as
                // it is.
                LabelSettingReader labelSettingReader = bleManager.getAdapterDevice().getLabelSettingReader(label, "");
                labelSettingReader.read(labelSetting, new LabelSettingReadListener() {
                    @Override
                    public void onReadStart(LabelSettingReadEvent labelSettingReadEvent) {

                    }

                    @Override
                    public void onReadProgress(LabelSettingReadEvent labelSettingReadEvent) {

                    }

                    @Override
                    public void onReadFinish(LabelSettingReadEvent labelReadEvent) {
                        Log.i("uni======", "LabelSettingReadEvent 进入到readFinish");
                        readFinish(labelReadEvent);
                        bleManager.disconnect();
                        labelSettingReader.close();
                    }

                    @Override
                    public void onReadPause(LabelSettingReadEvent labelSettingReadEvent) {

                    }

                    @Override
                    public void onReadResume(LabelSettingReadEvent labelSettingReadEvent) {

                    }

                    @Override
                    public void onReadCancel(LabelSettingReadEvent labelSettingReadEvent) {

                    }
                });

            }catch ( Exception e){
                e.printStackTrace();
                Log.i("uni======", "LabelSettingReadEvent Exception=="+e.getMessage());
                failed(onBluetoothReadCallback, 4, "读取失败");
            }
        }
    }

    /**
     * Ends a read or write that failed: the link is closed and JS told with code 1 under the
     * operation's id.
     */
    private void failed(UniJSCallback callback, int id, String message) {
        // Disconnects before replying, so JS gets the failure only after the link is torn down.
        bleManager.disconnect();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 1);
        jsonObject.put("id", id);
        jsonObject.put("message", message);
        // Sent with keep-alive, so a read or write callback that gets a failure can still receive
        // later events.
        callBack(callback, jsonObject, true);
    }

    /**
     * Fills cdata from the loaded label and replies on the main thread 500 ms after getLabel is
     * called, with whatever onLabelLoaded has put in by then. If onDataNotAvailable runs, the reply
     * is a failed read (code 1).
     */
    private void readFinish(LabelSettingReadEvent labelReadEvent) {
        JSONObject cdata = new JSONObject();
        // Loads the label again from the driver's LabelManager by the event label's id; cdata is
        // filled inside the callback that runs when loading succeeds or fails.
        LabelDriver.INSTANCE.getLabelManager().getLabel(labelReadEvent.getLabel().getId(), new LabelManager.LoadLabelCallback() {
            @Override
            public void onLabelLoaded(Label label) {
                // The setting is cast to LabelSettingBle, so the time and limit fields below are
                // read from that type.
                LabelSetting.LabelSettingBle labelSetting = (LabelSetting.LabelSettingBle) label.getLabelSetting();
                if (labelSetting == null) {
                    String message = "标签" + label.getId() + "未配置，无统计数据";
                    cdata.put("code", 1);
                    cdata.put("message", "读取失败");
                    cdata.put("id", 4);
                    Log.i("uni======", message);
                } else {
                    cdata.put("code", 0);
                    cdata.put("message", "读取成功");
                    cdata.put("id", 4);
                    cdata.put("labelId", labelSetting.getLabel().getId());
                    cdata.put("maxHumidity", labelSetting.getMaxHumidity());
                    cdata.put("minHumidity", labelSetting.getMinHumidity());
                    cdata.put("maxTemp", labelSetting.getMaxTemp());
                    cdata.put("minTemp", labelSetting.getMinTemp());
                    cdata.put("recordInterval", labelSetting.getSampleInterval());
                    // isEn is reported as false whatever the label holds.
                    cdata.put("isEn", false);
                    cdata.put("zone", labelSetting.getReportTimeZone());
                    Calendar createdTime = labelSetting.getCreatedTime();
                    if (createdTime != null) {
                        // SimpleDateFormat uses the device's default time zone, so readTime,
                        // lastRecordTime and bootTime are local times in the form year-month-day
                        // hours:minutes:seconds.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        cdata.put("readTime", simpleDateFormat.format(createdTime.getTime()));
                    }
                    Calendar lastRecordTime = labelSetting.getLastRecordTime();
                    if (lastRecordTime != null) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        cdata.put("lastRecordTime", simpleDateFormat.format(lastRecordTime.getTime()));
                    }
                    Calendar bootTime = labelSetting.getBootTime();
                    if (bootTime != null) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        cdata.put("bootTime", simpleDateFormat.format(bootTime.getTime()));
                    }

                    // Recyclable settings hold a list of records, merged into one array per value
                    // type; with no records, temps and hums are left out. Other settings carry one
                    // ThValues read directly.
                    if (labelSetting instanceof LabelSetting.LabelSettingRecycle) {
                        List<LabelSetting.Record> records = ((LabelSetting.LabelSettingRecycle) labelSetting).getRecords();
                        if (records.size() > 0) {
                            float[] tempValues = mergeTempValues(records);
                            float[] humValues = mergeHumValues(records);
                            // temps and hums are stored as strings that hold JSON arrays, not as
                            // JSON arrays, so JS must parse them again.
                            cdata.put("temps", JSON.toJSONString(tempValues));
                            cdata.put("hums", JSON.toJSONString(humValues));
                        }
                    } else {
                        ThValues thValues = labelSetting.getThValues();
                        // Temperatures are requested in centigrade; humidity comes from
                        // getHumidityValuesF as a float array.
                        cdata.put("temps", JSON.toJSONString(thValues.getTempValues(ThValues.Type.CENTIGRADE)));
                        cdata.put("hums", JSON.toJSONString(thValues.getHumidityValuesF()));
                    }
                    Log.i("uni======", "读取了===" + JSON.toJSONString(cdata));
                }
            }

            @Override
            public void onDataNotAvailable() {
                cdata.put("code", 1);
                cdata.put("message", "读取失败");
                cdata.put("id", 4);
            }
        });
        // Runs on the main thread; the reply uses keep-alive, so the read callback can still be
        // used by a later read.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (onBluetoothReadCallback != null) {
                    Log.e("uni", "读取标签完成"+ JSON.toJSONString(cdata));
                    callBack(onBluetoothReadCallback, cdata, true);
                }
            }
        }, 500);
    }

    /**
     * Walks the records from last to first and appends each record's humidity values in their own
     * order. Example: records A with [40, 41] and B with [42] give [42, 40, 41]. An empty list
     * returns an empty array at once.
     */
    public float[] mergeHumValues(List<LabelSetting.Record> records) {
        if (records.size() == 0) {
            return new float[]{};
        }
        List<Float> listValues = new ArrayList();
        for (int i = records.size() - 1; i >= 0; i--) {
            ThValues thValues = ((LabelSetting.Record) records.get(i)).getThValues();

            float[] humidityValues = thValues.getHumidityValuesF();
            Log.i("uni======", "thValues==="+JSON.toJSONString(thValues));
            // A temperature-only label records no humidity.
            if (humidityValues == null) {
                continue;
            }
            for (int j = 0; j < humidityValues.length; j++) {
                listValues.add(humidityValues[j]);
            }
        }
        // The boxed list is copied into a primitive array, the type that readFinish serializes.
        float[] data = new float[listValues.size()];
        for (int i = 0; i < listValues.size(); i++) {
            data[i] = (float) listValues.get(i);
        }
        return data;
    }

    /**
     * Same order as mergeHumValues, with temperatures in centigrade: records A [1.5, 2.0] and B
     * [3.0] give [3.0, 1.5, 2.0].
     */
    public float[] mergeTempValues(List<LabelSetting.Record> records) {
        if (records.size() == 0) {
            return new float[]{};
        }
        List<Float> listValues = new ArrayList();
        for (int i = records.size() - 1; i >= 0; i--) {
            float[] tempValues = ((LabelSetting.Record) records.get(i)).getThValues().getTempValues(ThValues.Type.CENTIGRADE);
            for (int j = 0; j < tempValues.length; j++) {
                listValues.add(tempValues[j]);
            }
        }
        float[] data = new float[listValues.size()];
        for (int i = 0; i < listValues.size(); i++) {
            data[i] = (float) listValues.get(i);
        }
        return data;
    }

    /**
     * Returns true only when bleManager exists and its Bluetooth adapter is enabled. Otherwise it
     * replies once with id 0: code 2 when initBle has not run, code 1 when the adapter is off.
     * Callers skip their work on false, so they need not reply themselves.
     */
    private boolean isAvailable(UniJSCallback callback) {
        if (bleManager != null) {
            if (bleManager.getBluetoothAdapter().isEnabled()) {
                return true;
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1);
                jsonObject.put("id", 0);
                jsonObject.put("message", "蓝牙适配器未开启");
                callBack(callback, jsonObject, false);
                return false;
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 2);
            jsonObject.put("id", 0);
            jsonObject.put("message", "蓝牙未初始化，请调用initBle进行初始化操作");
            callBack(callback, jsonObject, false);
            return false;
        }
    }

    /**
     * Does nothing for a null callback. keepAlias true uses invokeAndKeepAlive, so the JS callback
     * can be called again, which async events need. false uses invoke, a one-time reply, as the
     * immediate replies of the JS methods do.
     */
    public void callBack(UniJSCallback callback, JSONObject jsonObject, Boolean keepAlias) {
        if (null != callback) {
            if (keepAlias) {
                callback.invokeAndKeepAlive(jsonObject);
            } else {
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * On the first call only: requests permissions, initializes bleManager with the SDK context,
     * and builds the scan, connect and two label listeners. Later calls only log, so the listeners
     * keep their original references to this module.
     */
    private void initListener() {
        if (isInit) {
            Log.i("uni======", "委托已设置过，不需要重新设置");
        }else {
            isInit = true;
            requestPermissions();
            bleManager.init(mUniSDKInstance.getContext());
            // Inside the anonymous listeners, this refers to the listener, so _this names the
            // module for callBack.
            UniPluginBluetooth _this = this;
            adapterScanListener = new AdapterScanListener() {
                @Override
                public void onScanStart() {
                    Log.i("uni======", "BLE scan onScanStart");
                }

                @Override
                public void onScan(Adapter adapter) {
                    Log.i("uni======", "BLE scan onScan" + JSON.toJSONString(adapter));
                    // A null adapter marks the end of the scan: code 2 with id 1 and an empty
                    // labelId. Any other adapter is cast to AdapterBle and reported with code 0,
                    // its labelId and address.
                    if (adapter == null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", 2);
                        jsonObject.put("message", "扫描结束");
                        jsonObject.put("id", 1);
                        jsonObject.put("labelId", "");
                        if (onBluetoothDevicesCallback != null) {
                            _this.callBack(onBluetoothDevicesCallback, jsonObject, true);
                        }
                    }else {
                        AdapterBle adapterBle = (AdapterBle) adapter;
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", 0);
                        jsonObject.put("message", "扫描成功");
                        jsonObject.put("id", 1);
                        jsonObject.put("labelId", adapterBle.getLabelId());
                        jsonObject.put("address", adapterBle.getAddress());
                        Log.e("uni", "扫描成功");
                        if (onBluetoothDevicesCallback != null) {
                            _this.callBack(onBluetoothDevicesCallback, jsonObject, true);
                        }
                    }

                }

                @Override
                public void onScanResult(List<? extends Adapter> list) {
                    Log.i("uni======", "BLE scan onScanResult" + JSON.toJSONString(list));
                }
            };

            // Every method only logs, so connects, disconnects and link exceptions produce no JS
            // reply.
            adapterConnectListener = new AdapterConnectListener() {
                @Override
                public void onConnected(AdapterEvent adapterEvent) {
                    Log.i("uni======", "BLE scan onConnected");
                }

                @Override
                public void onDisconnect(AdapterEvent adapterEvent) {
                    Log.i("uni======", "BLE scan onDisconnect");
                }

                @Override
                public void onException(AdapterEvent adapterEvent) {
                    Log.i("uni======", "BLE scan onException");
                }
            };

            labelListener = new LabelListener() {
                @Override
                public void onLabelAttached(LabelEvent labelEvent) {
                    Log.i("uni======", "onLabelAttached");
                }

                // Both onLabelChanged and onLabelNotApplicable start read() with the new label;
                // the other events only log, so a label exception gives JS no reply.
                @Override
                public void onLabelChanged(LabelEvent labelEvent) {
                    Log.i("uni======", "onLabelChanged");
                    Label newLabel = labelEvent.getNewLabel();
                    read(newLabel);
                    Log.e("uni", "正在读取标签");
                }

                @Override
                public void onLabelNotApplicable(LabelEvent labelEvent) {
                    Log.i("uni======", "onLabelNotApplicable");
                    Label newLabel = labelEvent.getNewLabel();
                    read(newLabel);
                    Log.e("uni", "正在读取标签");
                }

                @Override
                public void onLabelUnattached(LabelEvent labelEvent) {
                    Log.i("uni======", "onLabelUnattached");
                }

                @Override
                public void onLabelException(LabelEvent labelEvent) {
                    Log.i("uni======", "onLabelException");
                }
            };

            // Mirrors labelListener but hands the reported label to bleWrite, so a connection made
            // by writeData writes instead of reading.
            labelWriteListener = new LabelListener() {
                @Override
                public void onLabelAttached(LabelEvent labelEvent) {
                    Log.i("uni======", "write onLabelAttached");
                }

                @Override
                public void onLabelChanged(LabelEvent labelEvent) {
                    Log.i("uni======", "write onLabelChanged");
                    Label newLabel = labelEvent.getNewLabel();
                    bleWrite(newLabel);
                }

                @Override
                public void onLabelNotApplicable(LabelEvent labelEvent) {
                    Log.i("uni======", "write onLabelNotApplicable");
                    Label newLabel = labelEvent.getNewLabel();
                    bleWrite(newLabel);
                }

                @Override
                public void onLabelUnattached(LabelEvent labelEvent) {
                    Log.i("uni======", "write onLabelUnattached");
                }

                @Override
                public void onLabelException(LabelEvent labelEvent) {
                    Log.i("uni======", "write onLabelException");
                }
            };
        }
    }

    /**
     * Both branches write curThSetting, so a setting already on the label does not change what is
     * written; curThSetting must have been set by connectSettingBle.
     */
    private void bleWrite(Label newLabel) {
        Log.i("uni======", "Label id" + newLabel.getId());
        Log.i("uni======", "容量：" + newLabel.getSize());
        if (newLabel.getLabelSetting() == null){
            write(newLabel, curThSetting);
        }else {
            write(newLabel, curThSetting);
        }
        Log.e("uni", "正在写入标签");
    }

    /**
     * With null options it returns fixed defaults. Otherwise it reads the JS keys. minHumidity,
     * maxHumidity and recordInterval must be present, since getInteger gives null for a missing
     * key and unboxing it to int throws. getIntValue gives 0 for a missing key.
     */
    private ThSetting getCurThSetting(JSONObject options) {
        ThSetting thSetting = new ThSetting();
        if (options == null) {
            AppendInfo appendInfo = new AppendInfo();
            appendInfo.setProduceIntro("");
            appendInfo.setWbNumber("");
            appendInfo.setBoxNB("");
            appendInfo.setReceiver("");
            appendInfo.setSender("");
            thSetting.setAppendInfo(appendInfo);
            thSetting.setLabelName("HelloWorldKotlin");
            thSetting.setDelayRecordTime(0L);
            thSetting.setRecordInterval(6);
            thSetting.setMaxTemp(35.0f);
            thSetting.setMinTemp(-10.0f);
            thSetting.setMaxHumidity(90);
            thSetting.setMinHumidity(30);
            thSetting.setIsCbHumidity(false);
            thSetting.setDelayWarning(0);
            thSetting.setIsKeepOn(true);
            thSetting.setIsWarningAccumulate(false);
            thSetting.setIsReportWithEn(false);
            thSetting.setIsButtonBoot(true);
            // The null-options defaults use a warning delay of 0, while the branch below sets 5.
            thSetting.setReportTempUnitType(LabelSetting.ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH);
            thSetting.setIsOneOffLabel(false);
            thSetting.setTimeZone((short) 0);
        } else {
            String labelName = options.getString("labelName");
            float minTemp = options.getFloat("minTemp");
            float maxTemp = options.getFloat("maxTemp");
            int minHum = options.getInteger("minHumidity");
            int maxHum = options.getInteger("maxHumidity");
            int interval = options.getInteger("recordInterval");
            int buttonBoot = options.getIntValue("isButtonBoot");
            int isSave = options.getIntValue("isWarningAccumulate");
            boolean isReportEn = options.getBoolean("isEn");
            long delayTime = options.getLong("delayRecordTime");
            short zone = options.getShort("zone");
            AppendInfo appendInfo = new AppendInfo();
            appendInfo.setProduceIntro("");
            appendInfo.setWbNumber("");
            appendInfo.setBoxNB("");
            appendInfo.setReceiver("");
            appendInfo.setSender("");
            thSetting.setAppendInfo(appendInfo);
            thSetting.setLabelName(labelName);
            thSetting.setDelayRecordTime(delayTime);
            thSetting.setRecordInterval(interval);
            thSetting.setMaxTemp(maxTemp);
            thSetting.setMinTemp(minTemp);
            thSetting.setMaxHumidity(maxHum);
            thSetting.setMinHumidity(minHum);
            // Only the value 2 turns warning accumulation on: 2 gives true, while 0, 1 or a
            // missing key (0 from getIntValue) give false.
            if (isSave == 2){
                thSetting.setIsWarningAccumulate(true);
            }else {
                thSetting.setIsWarningAccumulate(false);
            }
            thSetting.setIsReportWithEn(isReportEn);
            // Same rule for button boot: isButtonBoot 2 enables it, any other number disables it.
            if (buttonBoot == 2){
                thSetting.setIsButtonBoot(true);
            }else {
                thSetting.setIsButtonBoot(false);
            }
            thSetting.setTimeZone(zone);
            thSetting.setReportTempUnitType(LabelSetting.ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH);
            thSetting.setIsOneOffLabel(false);
            thSetting.setIsCbHumidity(false);
            thSetting.setDelayWarning(5);
            thSetting.setIsKeepOn(true);
        }

        return thSetting;
    }

    /**
     * Converts thSetting into the label's setting type and writes it with settingWriteListener. A
     * label with a write password first gets a code 3 notice on the write callback, sent with
     * keep-alive so the later result can still arrive on it.
     */
    private void write(Label label, ThSetting thSetting) {
        if (label.hasWritePassword()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 3);
            jsonObject.put("id", 6);
            jsonObject.put("message", "写入标签 需要输入密码");
            Log.e("uni", "写入标签 需要输入密码");
            callBack(onBluetoothWriteCallback, jsonObject, true);
        }

        try {
            // The writer comes from bleManager with an empty string as its second argument, and
            // both label passwords are set to an empty string before the setting is built from the
            // label.
            labelWriter = bleManager.getWriter(label, "");
            label.setReadPassword("");
            label.setWritePassword("");

            LabelSetting labelSettingBle = thSetting.toLabelSettingBle(label);
            // For recyclable labels the write goes ahead only when the writer is a
            // RecycleLabelSettingWriter.
            if (label.isRecyclableLabel()) {
                if (labelWriter instanceof RecycleLabelSettingWriter) {
                    labelWriter.write(labelSettingBle, settingWriteListener);
                }
            } else {
                labelWriter.write(labelSettingBle, settingWriteListener);
            }
        }catch ( Exception e){
            // An exception from getting the writer, building the setting or starting the write
            // ends as a failure with code 1 and id 6, after failed disconnects.
            e.printStackTrace();
            Log.e("uni", "Exception"+e.toString());
            failed(onBluetoothWriteCallback, 6, "温度标签 配置失败");
        }
    }

    /**
     * One listener object, created with the module, serves every write; it relies on labelWriter
     * holding the writer of the current write.
     */
    LabelSettingWriteListener settingWriteListener = new LabelSettingWriteListener() {
        @Override
        public void onWriteStart(LabelSettingWriteEvent labelSettingWriteEvent) {
            Log.i("uni======", "onWriteStart");
        }

        @Override
        public void onWriteProgress(LabelSettingWriteEvent labelSettingWriteEvent) {
            Log.i("uni======", "onWriteProgress");
        }

        @Override
        public void onWriteFinish(LabelSettingWriteEvent labelSettingWriteEvent) {
            Log.i("uni======", "onWriteFinish");
            // The writer is closed before the label is booted. Success is reported only later, in
            // onBooted, so JS hears nothing between the end of the write and the boot.
            labelWriter.close();
            Log.e("uni", "写入标签完成，启动温度标签");
            bleManager.getLabelStatusManager(labelSettingWriteEvent.getLabel(), new LabelStatusListener() {
                @Override
                public void onTimeSync(LabelStatusEvent labelStatusEvent) {
                    Log.i("uni======", "onTimeSync");
                }

                @Override
                public void onTimeClockLoaded(DeviceClockEvent deviceClockEvent) {
                    Log.i("uni======", "onTimeClockLoaded");
                }

                @Override
                public void onLoadedStatus(LabelStatusEvent labelStatusEvent) {
                    Log.i("uni======", "onLoadedStatus");
                }

                @Override
                public void onBooted(LabelStatusEvent event) {
                    Log.i("uni======", "onBooted");
                    // The boot result decides the reply: code 0 when it succeeded, code 1
                    // otherwise, both id 6 with keep-alive. In either case the status manager is
                    // closed and the link dropped afterwards.
                    if (event.isSucceed()){
                        if (onBluetoothWriteCallback != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", 0);
                                jsonObject.put("id", 6);
                                jsonObject.put("message", "温度标签 配置成功");
                            Log.e("uni", "温度标签 配置成功");
                            callBack(onBluetoothWriteCallback, jsonObject, true);
                        }
                    }else {
                        if (onBluetoothWriteCallback != null) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 1);
                            jsonObject.put("id", 6);
                            jsonObject.put("message", "温度标签 配置失败");
                            Log.e("uni", "温度标签 配置失败");
                            callBack(onBluetoothWriteCallback, jsonObject, true);
                        }

                    }
                    bleManager.closeStatusManager();
                    bleManager.disconnect();
                }
            });
        }

        @Override
        public void onWritePause(LabelSettingWriteEvent labelSettingWriteEvent) {
            Log.i("uni======", "onWritePause");
        }

        @Override
        public void onWriteResume(LabelSettingWriteEvent labelSettingWriteEvent) {
            Log.i("uni======", "onWriteResume");
        }

        // The writer is closed and the write ends as failed.
        @Override
        public void onWriteFailed(LabelSettingWriteEvent labelSettingWriteEvent) {
            Log.i("uni======", "onWriteFailed");
            labelWriter.close();
            failed(onBluetoothWriteCallback, 6, "温度标签 配置失败");
        }
    };




    /**
     * Runs only with a non-null context, which is cast to Activity. Classic Bluetooth and both
     * location permissions are always requested; BLUETOOTH_SCAN and BLUETOOTH_CONNECT are added on
     * Android 12 (API level S) and newer. Results arrive in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        if (mUniSDKInstance.getContext() != null) {
            Context context = mUniSDKInstance.getContext();
            Activity activity = (Activity) context;
            permissions.add(Manifest.permission.BLUETOOTH);
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            PermissionControler.requestPermissions(activity, permissions.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs each permission with its result, 0 for granted and -1 for denied under the
        // Android PackageManager constants; nothing here acts on a denial.
        if (requestCode == REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                Log.i("PermissionsResult", permissions[i] + ",结果=" + grantResults[i]);
            }
        }
        // Always forwarded to the superclass, whatever the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
