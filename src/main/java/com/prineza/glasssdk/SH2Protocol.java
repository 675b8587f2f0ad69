/*
 * Decodes raw sensor report byte arrays: the first byte gives the sensor type, bytes 8 to 15 a
 * little-endian 64-bit timestamp, and bytes 20 to 39 five little-endian IEEE-754 floats. Each
 * public getter reads one field on its own through the two private assemblers, so callers may use
 * them in any order on the same array.
 */
package com.prineza.glasssdk;

import java.util.Arrays;

public class SH2Protocol {

    /**
     * Sensor type codes; 0x1D and 0x24 to 0x27 have no constant, and every value is below 0x80, so
     * each fits the signed byte that getSensorType returns.
     */
    static final int SH2_ACCELEROMETER = 0x01;
    static final int SH2_GYROSCOPE_CALIBRATED = 0x02;
    static final int SH2_MAGNETIC_FIELD_CALIBRATED = 0x03;
    static final int SH2_LINEAR_ACCELERATION = 0x04;
    static final int SH2_ROTATION_VECTOR = 0x05;
    static final int SH2_GRAVITY = 0x06;
    static final int SH2_GYROSCOPE_UNCALIBRATED = 0x07;
    static final int SH2_GAME_ROTATION_VECTOR = 0x08;
    static final int SH2_GEOMAGNETIC_ROTATION_VECTOR = 0x09;
    static final int SH2_PRESSURE = 0x0A;
    static final int SH2_AMBIENT_LIGHT = 0x0B;
    static final int SH2_HUMIDITY = 0x0C;
    static final int SH2_PROXIMITY = 0x0D;
    static final int SH2_TEMPERATURE = 0x0E;
    static final int SH2_MAGNETIC_FIELD_UNCALIBRATED = 0x0F;
    static final int SH2_TAP_DETECTOR = 0x10;
    static final int SH2_STEP_COUNTER = 0x11;
    static final int SH2_SIGNIFICANT_MOTION = 0x12;
    static final int SH2_STABILITY_CLASSIFIER = 0x13;
    static final int SH2_RAW_ACCELEROMETER = 0x14;
    static final int SH2_RAW_GYROSCOPE = 0x15;
    static final int SH2_RAW_MAGNETOMETER = 0x16;
    static final int SH2_RESERVED = 0x17;
    static final int SH2_STEP_DETECTOR = 0x18;
    static final int SH2_SHAKE_DETECTOR = 0x19;
    static final int SH2_FLIP_DETECTOR = 0x1A;
    static final int SH2_PICKUP_DETECTOR = 0x1B;
    static final int SH2_STABILITY_DETECTOR = 0x1C;
    static final int SH2_PERSONAL_ACTIVITY_CLASSIFIER = 0x1E;
    static final int SH2_SLEEP_DETECTOR = 0x1F;
    static final int SH2_TILT_DETECTOR = 0x20;
    static final int SH2_POCKET_DETECTOR = 0x21;
    static final int SH2_CIRCLE_DETECTOR = 0x22;
    static final int SH2_HEART_RATE_MONITOR = 0x23;
    static final int SH2_ARVR_STABILIZED_RV = 0x28;
    static final int SH2_ARVR_STABILIZED_GRV = 0x29;
    static final int SH2_GYRO_INTEGRATED_RV = 0x2A;


    /**
     * Assembles the first four bytes least significant first; masking with 0xff stops sign
     * extension, so bytes {0x01,0x02,0x03,0xFF} give 0xFF030201, a negative int.
     */
    private static int ByteStream2int32(byte[] data) {
        int l;

        l = (0xff & data[0]);
        l += (0xff & data[1]) << 8;
        l += (0xff & data[2]) << 16;
        l += (0xff & data[3]) << 24;
        return l;
    }

    /**
     * Builds two unsigned 32-bit halves in longs, then adds the high half times 2^32; high bytes
     * {1,0,0,0} with a zero low half give 4294967296, and a high half at or above 2^31 wraps to a
     * negative long.
     */
    private static long ByteStream2int64(byte[] data) {

        long l;

        l = (0xff & (long) data[0]);
        l += (0xff & (long) data[1]) << 8;
        l += (0xff & (long) data[2]) << 16;
        l += (0xff & (long) data[3]) << 24;

        long h;
        h = (0xff & (long) data[4]);
        h += (0xff & (long) data[5]) << 8;
        h += (0xff & (long) data[6]) << 16;
        h += (0xff & (long) data[7]) << 24;

        return l + (h * 4294967296L);
    }


    public static int getSensorType(byte[] SensorValue)
    {
        return SensorValue[0];
    }

    /**
     * Arrays.copyOfRange pads with zeros past the array end, so a report of 20 to 39 bytes yields
     * trailing zero floats, while one shorter than 20 bytes throws.
     */
    public static float[] getData(byte[] SensorValue)
    {
        float[] data = new float[5];

        data[0] = Float.intBitsToFloat(ByteStream2int32(Arrays.copyOfRange(SensorValue,20, 24)));
        data[1] = Float.intBitsToFloat(ByteStream2int32(Arrays.copyOfRange(SensorValue,24, 28)));
        data[2] = Float.intBitsToFloat(ByteStream2int32(Arrays.copyOfRange(SensorValue,28, 32)));
        data[3] = Float.intBitsToFloat(ByteStream2int32(Arrays.copyOfRange(SensorValue,32, 36)));
        data[4] = Float.intBitsToFloat(ByteStream2int32(Arrays.copyOfRange(SensorValue,36, 40)));
        return data;
    }

    /**
     * The array needs at least 8 bytes; any of bytes 8 to 15 past its end read as zero.
     */
    public static long getTimestamp(byte[] SensorValue)
    {
        return ByteStream2int64(Arrays.copyOfRange(SensorValue,8, 16));
    }

}
