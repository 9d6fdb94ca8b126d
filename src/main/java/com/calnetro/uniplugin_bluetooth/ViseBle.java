/*
 * Wraps the label driver's BLE device in a process-wide singleton that the plugin uses to scan,
 * connect, write to labels, watch label status and turn stored label settings into text. init must
 * run first, because it fills the context, Bluetooth adapter, device and label manager fields that
 * the other methods read, and only stopScan, disconnect and getConnectState check for a null
 * device. connect and writeData drive one shared device object, so the listeners set by the latest
 * call replace earlier ones. getLabel formats a loaded setting through printLabelSetting, which
 * hands temperature and humidity arrays to the printThValues overloads.
 */
package com.calnetro.uniplugin_bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.quadaria.label.driver.label.FirmwareInfo;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelDriver;
import com.quadaria.label.driver.label.LabelListener;
import com.quadaria.label.driver.label.LabelManager;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.LabelSettingWriter;
import com.quadaria.label.driver.label.LabelStatusListener;
import com.quadaria.label.driver.label.LabelStatusManager;
import com.quadaria.label.driver.label.ThValues;
import com.quadaria.label.driver.label.adapter.AdapterConnectListener;
import com.quadaria.label.driver.label.adapter.AdapterDevice;
import com.quadaria.label.driver.label.adapter.AdapterScanListener;
import com.quadaria.label.driver.label.ble.AdapterBle;

public class ViseBle {

    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Driver BLE device obtained in init; it stays null if driver setup threw, and scanning,
     * connecting, writing and status calls all use this one instance.
     */
    private AdapterDevice device;
    private BluetoothDevice bluetoothDevice;
    private LabelManager labelManager;

    private String address;
    /**
     * Last id passed to getAdapterBle.
     */
    private String labelId = "";
    /**
     * Single shared instance, built on first getInstance call.
     */
    private static ViseBle instance;

    /**
     * Only the first call with a non-null context does anything, and it keeps the application
     * context, not the one passed in. If Bluetooth is off and the BLUETOOTH permission is missing,
     * the adapter stays off, but the driver is still set up for when the user turns it on.
     */
    public void init(Context context) {
        if (this.context == null && null != context) {
            this.context = context.getApplicationContext();
            bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                    bluetoothAdapter.enable();
                }
            }

            // Driver setup errors are printed and swallowed, but context was already set above, so
            // a later init call skips this block and will not retry, leaving device and
            // labelManager null.
            try {
                Log.i("uni======", "LabelDriver init");
                LabelDriver.INSTANCE.init(this.context);
                // The cast throws if the BLE device is not an AdapterDevice, and that lands in the
                // catch below.
                device = (AdapterDevice) LabelDriver.INSTANCE.getDevice("BLE");
                labelManager = LabelDriver.INSTANCE.getLabelManager();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads bluetoothAdapter and device without null checks, so init must have succeeded first.
     * When Bluetooth is off and the permission is missing it returns without scanning and without
     * calling the listener; otherwise it asks for Bluetooth to be enabled and scans straight
     * after.
     */
    public void startScan(AdapterScanListener scanListener) {

        if (!bluetoothAdapter.isEnabled()) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            bluetoothAdapter.enable();
        }

        // The listener is set before scanAdapter so it receives this scan's results; each call
        // replaces the previous listener.
        device.setAdapterScanListener(scanListener);
        device.scanAdapter(500L);
    }

    public void stopScan() {
        if (null != device) {
            device.stopScan();
        }
    }


    /**
     * Sets mode 21 and both listeners on the shared device before connect, so callbacks for this
     * connection reach these listeners.
     */
    public void connect(AdapterBle adapterBle, AdapterConnectListener adapterConnectListener, LabelListener labelListener) {

        Log.i("uni======", "连接设备==" + adapterBle.getLabelId());
        device.setMode(21);

        device.setLabelListener(labelListener);
        device.setAdapterConnectListener(adapterConnectListener);
        device.connect(adapterBle);

        Log.i("uni======", "连接设备完成==" + adapterBle.getLabelId());

    }

    /**
     * Same steps as connect, except the device is unlocked first and mode 22 is set instead of 21.
     */
    public void writeData(AdapterBle adapterBle, AdapterConnectListener adapterConnectListener, LabelListener labelListener) {
        device.unlock();
        device.setMode(22);

        device.setLabelListener(labelListener);
        device.setAdapterConnectListener(adapterConnectListener);
        device.connect(adapterBle);

        Log.i("uni======", "写入数据 连接设备完成==" + adapterBle.getLabelId());


    }

    public void disconnect() {
        if (null != device) {
            device.disconnect();
        }
    }

    public void clear() {
    }

    private ViseBle() {
    }

    /**
     * Created lazily; the second null check inside the synchronized block keeps two threads that
     * both saw null from each building an instance.
     */
    public static ViseBle getInstance() {
        if (instance == null) {
            synchronized (ViseBle.class) {
                if (instance == null) {
                    instance = new ViseBle();
                }
            }
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public AdapterDevice getAdapterDevice() {
        return device;
    }

    /**
     * Saves labelId in the field, then returns an AdapterBle whose readings are fixed constants
     * (zeros, false or null, the name HelloWorld, boot button true); only getLabelId and
     * getAddress depend on the arguments.
     */
    public AdapterBle getAdapterBle(String labelId, String address) {
        this.labelId = labelId;
        return new AdapterBle() {
            @Override
            public float getCustomRhWorkLimitedUp() {
                return 0;
            }

            @Override
            public float getCustomRhWorkLimitedDown() {
                return 0;
            }

            @Override
            public float getCustomTempWorkLimitedUp() {
                return 0;
            }

            @Override
            public float getCustomTempWorkLimitedDown() {
                return 0;
            }

            @Override
            public float getLabelTempWorkLimitedUp() {
                return 0;
            }

            @Override
            public float getLabelTempWorkLimitedDown() {
                return 0;
            }

            @Override
            public byte getLabelStatus() {
                return 0;
            }

            @Override
            public boolean isUnusedLabel() {
                return false;
            }

            @Override
            public boolean isRecordingStatus() {
                return false;
            }

            @Override
            public boolean isLcdDevice() {
                return false;
            }

            @Override
            public FirmwareInfo.SensorType getSensorType() {
                return null;
            }

            @Override
            public boolean isTempNormal() {
                return false;
            }

            @Override
            public Float getTemp() {
                return null;
            }

            @Override
            public boolean isRhNormal() {
                return false;
            }

            @Override
            public Integer getRh() {
                return null;
            }

            @Override
            public boolean isOneOffLabel() {
                return false;
            }

            @Override
            public boolean isHasBootButton() {
                return true;
            }

            @Override
            public int getRssi() {
                return 0;
            }

            @Override
            public float getPower() {
                return 0;
            }

            @Override
            public String getName() {
                return "HelloWorld";
            }

            @Override
            public String getLabelId() {
                return labelId;
            }

            @Override
            public String getAddress() {
                return address;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {

            }
        };
    }

    /**
     * The argument is not consulted: the answer is whether the shared device is connected, and
     * false before init has set a device.
     */
    public boolean getConnectState(AdapterBle device) {
        if(null!=this.device){
            return this.device.isConnected();
        }else{
            return false;
        }
    }

    /**
     * Needs init; the label and password go straight to the device's setting writer.
     */
    public LabelSettingWriter getWriter(Label label, String password) {
        return device.getLabelSettingWriter(label, password);
    }

    /**
     * Status manager from the last getLabelStatusManager call, kept so closeStatusManager can
     * reach it.
     */
    private LabelStatusManager manager;

    /**
     * Despite the name, this returns nothing. It keeps the manager for closeStatusManager and
     * passes the mode just set to change. A repeated call closes the stored manager before it
     * replaces it.
     */
    public void getLabelStatusManager(Label label, LabelStatusListener labelStatusListener) {
        closeStatusManager();
        device.setMode(4097);
        // If obtaining or starting the manager throws, the error is only printed, and the field
        // holds either the previous manager (already closed) or a new one that was never started.
        try {
            manager = device.getLabelStatusManager(label);
            manager.change(device.getMode(), labelStatusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until getLabelStatusManager has stored a manager.
     */
    public void closeStatusManager() {
        if (manager != null) {
            manager.close();
        }
    }

    /**
     * Formatted text from the most recent label loaded with a setting, shared by all getLabel
     * calls.
     */
    private String result;

    /**
     * Returns whatever result holds once the manager's getLabel call returns. If the label has no
     * setting or onDataNotAvailable fires, result is left unchanged, so the text from an earlier
     * label, or null if there was none, comes back.
     */
    public String getLabel(String labelId) {

        LabelDriver.INSTANCE.getLabelManager().getLabel(labelId, new LabelManager.LoadLabelCallback() {
            @Override
            public void onLabelLoaded(Label label) {
                // The cast expects a BLE setting; a null setting is only logged and does not touch
                // result.
                LabelSetting.LabelSettingBle labelSetting = (LabelSetting.LabelSettingBle) label.getLabelSetting();
                if (labelSetting == null) {
                    Log.i("uni======", "标签" + label.getId() + "未配置，无统计数据");
                } else {
                    result = printLabelSetting(labelSetting);
                }
            }

            @Override
            public void onDataNotAvailable() {
            }
        });
        return result;
    }

    /**
     * Builds one line per setting field, logs the whole text and returns it.
     */
    private String printLabelSetting(LabelSetting.LabelSettingBle labelSetting) {
        StringBuffer append = new StringBuffer();
        append.append("\n----------打印配置信息--------------");
        append.append("\nLabelId= " + labelSetting.getLabel().getId());

        append.append("\nMaxHumidity= " + labelSetting.getMaxHumidity());
        append.append("\nMinHumidity= " + labelSetting.getMinHumidity());

        append.append("\nMaxTemp= " + labelSetting.getMaxTemp());
        append.append("\nMinTemp= " + labelSetting.getMinTemp());

        append.append("\nSensorType= " + labelSetting.getSensorType());
        append.append("\nLabelName=" + labelSetting.getLabelNickname());
        append.append("\nText= " + labelSetting.getText());
        append.append("\nCreatedTime= " + labelSetting.getCreatedTime().getTime());
        append.append("\nRecord interval= " + (int) labelSetting.getSampleInterval());
        append.append("\nDelay record time= " + labelSetting.getDelayTime());
        append.append("\nReport time zone= " + labelSetting.getLastRecordTime());
        append.append("\nBoot mode= " + labelSetting.getBootMode().toString());
        append.append("\nAppend info produceIntro= " + AppendInfo.fromJson(labelSetting.getText()).getProduceIntro()); // app端在存取标签时候，通常会把赋值给标签的json字符串备注在Text上
        append.append("\nisReportCentigrade= " + labelSetting.isCentigrade());
        append.append("\nisOneOffLabel= " + labelSetting.isOneOffLabel());
        append.append("\nWarningType= " + labelSetting.getWarningType());
        append.append("\nisTempOnly= " + (labelSetting.getThAttribute() == LabelSetting.THAttribute.TEMP));

        // A recycle setting holds several records, each with its own boot time and values, so each
        // record is printed; any other setting has a single boot time and one ThValues.
        if (labelSetting instanceof LabelSetting.LabelSettingRecycle) {
            append.append(printThValues(((LabelSetting.LabelSettingRecycle) labelSetting)));
        } else {
            append.append("\n\nBootTime= " + labelSetting.getBootTime().getTime());
            append.append(printThValues(labelSetting.getThValues()));
        }
        Log.i("uni======", append.toString());
        return append.toString();

    }

    /**
     * Both loops print the float values as they are, so 0.1f prints as 0.1. Each value ends with a
     * comma: {1.5, 2.0} gives "temps= 1.5,2.0,".
     */
    public String printThValues(ThValues thValues) {

        StringBuilder builder = new StringBuilder();
        builder.append("\n--------------ThValues----------------");
        builder.append("\nisTempOnly= " + thValues.isTempOnly());

        // Temperatures are always requested in centigrade, whatever isReportCentigrade printed
        // above says.
        float[] fs = thValues.getTempValues(ThValues.Type.CENTIGRADE);
        float[] humidityValuesF = thValues.getHumidityValuesF();
        builder.append("\nTempValueAmount= " + thValues.getTempValueAmount());
        if (fs != null) {
            String temps = "temps= ";
            for (float f : fs) {
                temps += f + ",";
            }
            builder.append("\n" + temps);
        }
        builder.append("\nHumidityValueAmount= " + thValues.getHumidityValueAmount());

        if (humidityValuesF != null) {
            // The second HumidityValueAmount line is the length of the humidity array itself, not
            // the value from getHumidityValueAmount printed above.
            builder.append("\nHumidityValueAmount= " + humidityValuesF.length);

            String Humidity = "Humidity= ";
            for (float f : humidityValuesF) {
                Humidity += f + ",";
            }
            builder.append("\n" + Humidity);
        }

        return builder.toString();
    }


    /**
     * Prints the record count, then a boot time and a ThValues block per record; two records give
     * the count line followed by two such pairs.
     */
    public String printThValues(LabelSetting.LabelSettingRecycle labelSetting) {
        StringBuilder builder = new StringBuilder();
        builder.append("\nLabelSettingRecycle Records: " + labelSetting.getRecords().size());

        for (LabelSetting.Record record : labelSetting.getRecords()) {
            ThValues thValues = record.getThValues();
            builder.append("\n\nBootTime= " + record.getBootTime().getTime());
            builder.append(printThValues(thValues));
        }
        return builder.toString();
    }

}
