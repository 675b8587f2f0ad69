/*
 * USB ids matched when choosing the device, and the frame checksum.
 */
package com.prineza.utils;

import java.nio.ByteBuffer;

public class UsbUtils {
    public static int VID = 0x0483;
    public static int PID = 0x5741;

    public static byte ByteChecksum(ByteBuffer writeBuffer, int i) {
        byte SumData = 0;
        for (int j = 0; j < i; j++) {
            // Sum kept modulo 256: 0x05 plus 0xAA is 175, returned as byte -81 (0xAF).
            SumData += writeBuffer.get(j) & 0xFF;
        }
        return SumData;
    }

}
