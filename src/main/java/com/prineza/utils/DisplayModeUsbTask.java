/*
 * Worker thread that opens the stored USB device, finds the bulk endpoints on its second interface
 * and writes one 24-byte frame that sets the display mode to the byte given at construction. It
 * reads no answer, so the callback learns only whether the write went out. run() opens, claims,
 * releases and closes the connection around setDisplayMode; getDisplayMode builds the mode-read
 * request but is not called by run().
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

public class DisplayModeUsbTask extends Thread {

    public interface DisplayModeUsbCallBack {

        void onWriteSuccess(String log);

        void onWriteError(String errorMsg, int errorCode);

    }


    private UsbManager usbManager;
    private UsbDevice device;
    private UsbEndpoint writerEndpoint;
    private UsbEndpoint readEndPoint;
    private byte cmd;
    private DisplayModeUsbCallBack mCallBack;

    private boolean forceClaim = true;
    /**
     * Sequence number for byte 5; it is read when run() starts, so setNumber must come before
     * start().
     */
    byte number = 0x00;

    public DisplayModeUsbTask(byte cmd, UsbManager usbManager, UsbDevice device, DisplayModeUsbCallBack callBack) {
        this.usbManager = usbManager;
        this.device = device;
        this.mCallBack = callBack;
        this.cmd = cmd;
    }

    public byte getNumber() {
        return number;
    }

    public void setNumber(byte number) {
        this.number = number;
    }

    @Override
    public void run() {
        if (device == null) {
            if (mCallBack != null) {
                mCallBack.onWriteError("device is null", -2);
            }
            return;
        }
        // The callback is null-checked only for a missing device; later paths call it directly.
        UsbInterface intf = device.getInterface(1);
        UsbDeviceConnection connection = usbManager.openDevice(device);

        if (connection == null) {
            mCallBack.onWriteError("usb 权限没有确定", -889);
            return;
        }
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);

            // 130 (0x82) carries the USB IN direction bit and 2 is an OUT endpoint; both must be
            // found even though setting the mode only writes.
            if (endpoint.getAddress() == 130) {
                readEndPoint = endpoint;

            } else if (endpoint.getAddress() == 2) {
                writerEndpoint = endpoint;
            }

        }
        if (writerEndpoint == null || readEndPoint == null) {

            mCallBack.onWriteError("endpoint==null    " + s.toString(), -10);
            // Closes the opened connection before giving up, since this return skips run()'s
            // normal close.
            connection.close();
            return;
        }

        connection.claimInterface(intf, forceClaim);

        setDisplayMode(connection, number, cmd);

        connection.releaseInterface(intf);
        connection.close();


    }

    private boolean setDisplayMode(UsbDeviceConnection usbDeviceConnection, byte Sequence_Number, byte cmd) {
        int amWritten;
        // Frame: length 1 at byte 2, command 0x19 at byte 4 and the sequence number at byte 5,
        // then the mode byte at 6, 15 zeros filling bytes 7-21, a zero at 22 and the checksum of
        // bytes 0-22 at 23.
        ByteBuffer writeBuffer = ByteBuffer.allocate(24);
        int i = 0;
        writeBuffer.put((byte) 0x05);
        writeBuffer.put((byte) 0xAA);
        writeBuffer.put((byte) 0x01);
        writeBuffer.put((byte) 0x01);
        writeBuffer.put((byte) 0x19);
        writeBuffer.put(Sequence_Number);
        writeBuffer.put(cmd);
        while (i < 15) {
            writeBuffer.put((byte) 0);
            i++;
        }

        writeBuffer.put((byte) 0x00);

        writeBuffer.put(UsbUtils.ByteChecksum(writeBuffer, 23));

        byte[] useableArray = writeBuffer.array();

        if (useableArray.length < 0) {
            mCallBack.onWriteError(String.format("displaymode STATS    writeBuffer.length<=0"), -3);
            return false;
        }

        // Waits up to 1000 ms; bulkTransfer returns the bytes sent or a negative value, and zero
        // is also treated as failure.
        amWritten = usbDeviceConnection.bulkTransfer(writerEndpoint, writeBuffer.array(), writeBuffer.array().length, 1000);

        Log.v("zzz", Arrays.toString(writeBuffer.array()));

        if (amWritten > 0) {
            mCallBack.onWriteSuccess(String.format("DisplayMode STATS    amWritten %d", amWritten));
        } else {
            mCallBack.onWriteError(String.format("activate  amtWritten<0 amtWritten %d", amWritten), -4);
            return false;
        }
        return true;
    }

    /**
     * Writes the same mode-read request as DisplayModeHelper.getDisplayMode, with 16 zeros after
     * the header, but reads no reply; it needs writerEndpoint, which only run() assigns.
     */
    public boolean getDisplayMode(UsbDeviceConnection usbDeviceConnection, byte Sequence_Number, byte cmd) {
        int amWritten;
        ByteBuffer writeBuffer = ByteBuffer.allocate(24);
        int i = 0;
        writeBuffer.put((byte) 0x05);
        writeBuffer.put((byte) 0xAA);
        writeBuffer.put((byte) 0x00);
        writeBuffer.put((byte) 0x01);
        writeBuffer.put((byte) 0x08);//读取模式
        writeBuffer.put(Sequence_Number);
        while (i < 16) {
            writeBuffer.put((byte) 0);
            i++;
        }
        writeBuffer.put((byte) 0x00);
        writeBuffer.put(UsbUtils.ByteChecksum(writeBuffer, 23));

        byte[] useableArray = writeBuffer.array();

        if (useableArray.length < 0) {
            mCallBack.onWriteError(String.format("displaymode STATS    writeBuffer.length<=0"), -3);
            return false;
        }

        amWritten = usbDeviceConnection.bulkTransfer(writerEndpoint, writeBuffer.array(), writeBuffer.array().length, 1000);

        Log.v("zzz", Arrays.toString(writeBuffer.array()));

        if (amWritten > 0) {
            mCallBack.onWriteSuccess(String.format("DisplayMode STATS    amWritten %d", amWritten));
        } else {
            mCallBack.onWriteError(String.format("activate  amtWritten<0 amtWritten %d", amWritten), -4);
            return false;
        }
        return true;
    }

}
