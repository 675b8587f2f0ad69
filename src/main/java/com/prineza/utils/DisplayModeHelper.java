/*
 * Sets the device's display mode on a background DisplayModeUsbTask, or reads it synchronously on
 * the caller's thread. Setting reports only whether the write went out: success is logged and
 * errors go to the listener; no answer is read. Reading sends a request frame with no payload and
 * returns the mode byte from the reply.
 */
package com.prineza.utils;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DisplayModeHelper {

    public interface DisplayModeListener {

        void activateSuccess(boolean is_displayMode_enter);

        void onError(String errorMsg, int errorCode);
    }


    public static void setDisplayMode(final byte cmd, final DisplayModeListener activateListener) {
        DisplayModeUsbTask d = new DisplayModeUsbTask(cmd, App.getInstance().getUsbManager(), App.usbDevice, new DisplayModeUsbTask.DisplayModeUsbCallBack() {
            @Override
            public void onWriteSuccess(String log) {
                Log.v("DS", log);
            }

            @Override
            public void onWriteError(String errorMsg, int errorCode) {
                if (activateListener != null) {
                    activateListener.onError(errorMsg, errorCode);
                }

            }
        });
        d.start();

    }

    /**
     * Runs on the caller's thread and may block up to 1000 ms each for the write and the answer.
     * App.usbDevice and the UsbManager must be set and permission granted first.
     */
    public static int getDisplayMode() {
        UsbManager usbManager = App.getInstance().getUsbManager();
        UsbDevice device = App.usbDevice;
        UsbInterface intf = device.getInterface(1);
        UsbDeviceConnection connection = usbManager.openDevice(device);
        UsbEndpoint writerEndpoint = null;
        UsbEndpoint readEndPoint = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);

            // Address 2 is the OUT endpoint for the request and 130 (0x82) the IN endpoint for the
            // reply.
            if (endpoint.getAddress() == 2) {
                writerEndpoint = endpoint;
            } else if (endpoint.getAddress() == 130) {
                readEndPoint = endpoint;
            }
        }

        boolean forceClaim = true;
        byte number = 0x00;
        connection.claimInterface(intf, forceClaim);
        // Same 24-byte frame as the activation request, with length 0, command byte 0x08 and 16
        // zero bytes in place of a payload, then a zero and the checksum of bytes 0-22.
        ByteBuffer writeBuffer = ByteBuffer.allocate(24);
        int i = 0;
        writeBuffer.put((byte) 0x05);
        writeBuffer.put((byte) 0xAA);
        writeBuffer.put((byte) 0x00);
        writeBuffer.put((byte) 0x01);
        writeBuffer.put((byte) 0x08);
        writeBuffer.put(number);
        while (i < 16) {
            writeBuffer.put((byte) 0);
            i++;
        }
        writeBuffer.put((byte) 0x00);
        writeBuffer.put(UsbUtils.ByteChecksum(writeBuffer, 23));


        // The transfer results are not checked; if the read fails or is short, the unread bytes
        // stay zero.
        connection.bulkTransfer(writerEndpoint, writeBuffer.array(), writeBuffer.array().length, 1000);

        Log.v("DS", Arrays.toString(writeBuffer.array()));
        // The 24-byte answer carries the mode at byte 6.
        byte[] usbInStr = new byte[24];
        connection.bulkTransfer(readEndPoint, usbInStr, 24, 1000);
        connection.releaseInterface(intf);
        connection.close();
        // The byte is sign-extended, so a reply byte 0x01 returns 1 and 0xFF would return -1; a
        // failed read returns 0.
        return usbInStr[6];

    }
}
