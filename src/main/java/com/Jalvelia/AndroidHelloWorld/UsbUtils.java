/*
 * Holds the shared error codes, the timeout and the target device IDs for the USB activation code,
 * plus the frame checksum.
 */
package com.Jalvelia.AndroidHelloWorld;

import java.nio.ByteBuffer;

public class UsbUtils {

    public static final int USB_ACTIVATE_DEVICE = -2;
    public static final int USB_ERROR = -889;

    public static final int USB_ACTIVATE_STATS = -3;
    public static final int USB_ACTIVATE_READ_ERROR = -88;
    public static final int USB_ACTIVATE_WRITE_ERROR = -4;
    public static final int USB_ACTIVATE_FRIST = -10;

    public static final int WRITE_ACTIVATE_TIMEOUT = 3000;//r激活usb的超时时间

    public static int VID = 1155;
    public static int PID = 22337;

    /**
     * Adds the first length bytes as unsigned values. Byte addition wraps modulo 256, so bytes
     * that sum to 300 give 44. The absolute get leaves the buffer position unchanged.
     */
    public static byte ByteChecksum(ByteBuffer buffer, int length) {
        byte sum = 0x00;
        for (int i = 0; i < length; i++) {
            sum += (buffer.get(i) & 0xFF);
        }
        return sum;
    }
}
