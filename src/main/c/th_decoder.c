/*
 * th-decoder: native decoding of the samples a label records, for com.quadaria.label.driver.jni.THDecoder.
 *
 * A data file is a run of records, each `count` bytes wide (4 for every label): the raw temperature as
 * a signed big-endian 16-bit value, then the raw humidity the same way. A raw value becomes a reading
 * as the label's calibration gives it, (raw + b) * k, the rule the settings apply to their thresholds.
 * Only the four decoders that FileThValues calls are here; THDecoder's other natives are called by nothing.
 */
#include <jni.h>

static int raw_at(const jbyte *data, jsize offset) {
    return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
}

/* Decodes the 16-bit field at `field` of every record into out (a float array). */
static jfloatArray decode(JNIEnv *env, jbyteArray data, jfloat k, jfloat b, jint count, jint field, int fahrenheit) {
    jsize length = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    jsize records = count < field + 2 ? 0 : length / count;
    jfloatArray result = (*env)->NewFloatArray(env, records);
    if (result == NULL || records == 0) return result;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jfloat *values = (*env)->GetFloatArrayElements(env, result, NULL);
    for (jsize i = 0; i < records; i++) {
        jfloat value = (raw_at(bytes, i * count + field) + b) * k;
        values[i] = fahrenheit ? value * 9.0f / 5.0f + 32.0f : value;
    }
    (*env)->ReleaseFloatArrayElements(env, result, values, 0);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jfloatArray JNICALL Java_com_quadaria_label_driver_jni_THDecoder_decodeTemp(
        JNIEnv *env, jobject self, jbyteArray data, jfloat k, jfloat b, jint count) {
    return decode(env, data, k, b, count, 0, 0);
}

JNIEXPORT jfloatArray JNICALL Java_com_quadaria_label_driver_jni_THDecoder_decodeTempFahrenheit(
        JNIEnv *env, jobject self, jbyteArray data, jfloat k, jfloat b, jint count) {
    return decode(env, data, k, b, count, 0, 1);
}

JNIEXPORT jfloatArray JNICALL Java_com_quadaria_label_driver_jni_THDecoder_decodeHumidity(
        JNIEnv *env, jobject self, jbyteArray data, jfloat k, jfloat b, jint count) {
    return decode(env, data, k, b, count, 2, 0);
}

JNIEXPORT jintArray JNICALL Java_com_quadaria_label_driver_jni_THDecoder_decodeHumidityInt(
        JNIEnv *env, jobject self, jbyteArray data, jfloat k, jfloat b, jint count) {
    jfloatArray decoded = decode(env, data, k, b, count, 2, 0);
    if (decoded == NULL) return NULL;
    jsize records = (*env)->GetArrayLength(env, decoded);
    jintArray result = (*env)->NewIntArray(env, records);
    if (result == NULL || records == 0) return result;
    jfloat *values = (*env)->GetFloatArrayElements(env, decoded, NULL);
    jint *ints = (*env)->GetIntArrayElements(env, result, NULL);
    for (jsize i = 0; i < records; i++) {
        ints[i] = (jint) (values[i] < 0 ? values[i] - 0.5f : values[i] + 0.5f);
    }
    (*env)->ReleaseIntArrayElements(env, result, ints, 0);
    (*env)->ReleaseFloatArrayElements(env, decoded, values, JNI_ABORT);
    return result;
}
