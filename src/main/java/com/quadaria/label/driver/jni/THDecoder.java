/*
 * Exposes native temperature and humidity decoding and statistics routines through one shared
 * instance. The static block loads the th-decoder library when the class is initialized, and get()
 * lazily creates the instance. Every method is native, so its work happens in that library, and a
 * call fails with UnsatisfiedLinkError if the library was not loaded.
 */
package com.quadaria.label.driver.jni;

import app.util.file.Logger;

public class THDecoder {
    private static THDecoder thDecoder;

    static {
        try {
            System.loadLibrary("th-decoder");
        } catch (Exception e) {
            Logger.error("Load decode temp humidity jni library exception");
        }
    }

    private THDecoder() {
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance; later
     * calls return that same object.
     */
    public static synchronized THDecoder get() {
        if (thDecoder == null) {
            thDecoder = new THDecoder();
        }

        return thDecoder;
    }

    /**
     * The decode methods take raw bytes, two float factors and a count, and return arrays built by
     * the native code; the Java side does not check the count against the data length.
     */
    public native float[] decodeHumidity(byte[] data, float k, float b, int count);

    public native int[] decodeHumidityInt(byte[] data, float k, float b, int count);

    public native float[] decodeTemp(byte[] data, float k, float b, int count);

    public native float[] decodeTempFahrenheit(byte[] data, float k, float b, int count);

    public native float min(float[] celsius, int len);

    public native int minPosition(float[] data, int count, int position);

    public native int minInt(int[] data, int position);

    public native int minPositionInt(int[] data, int count, int position);

    public native float max(float[] data, int count);

    public native int maxPosition(float[] data, int count, int position);

    public native int maxInt(int[] data, int count);

    public native int maxPositionInt(int[] data, int count, int position);

    public native float average(float[] data);

    public native float averageInt(int[] data);

    public native int[] underLimitInt(int[] data, int count, int tempLower);

    public native int[] overLimitInt(int[] data, int count, int tempLower);

    public native float[] toFahrenheit(float[] celsius);

    public native float mtk(float[] celsius);

    public native float[] underLimitFCount(float[] fahrenheit, int count, float tempLower);

    public native float[] overLimitFCount(float[] fahrenheit, int count, float tempUpper);

    public native int[] outsideLimitFCount(float[] fahrenheit, int count, float tempLower, float tempUpper);

    public native int[] outsideLimitFCount2(float[] temp, float[] humidity, int count, float
            tempLowerLimit, float tempUpperLimit, float humidityLowerLimit, float
                                                    humidityUpperLimit);



}
