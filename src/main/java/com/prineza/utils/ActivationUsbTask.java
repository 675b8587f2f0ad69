/*
 * Worker thread that opens the stored USB device, picks the bulk endpoints on its second
 * interface, writes one 24-byte activation frame with the caller's payload and reads one 24-byte
 * answer. run() opens, claims, releases and closes the connection around activateDevice, which
 * builds the frame and reports each step through the callback.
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

public class ActivationUsbTask extends Thread {

    public interface ActivationUsbCallBack {

        void onWriteSuccess(String log);

        void onCallBack(byte[] data);

        void onActivateError(String errorMsg, int errorCode);


    }


    private UsbManager usbManager;
    private UsbDevice device;
    private UsbEndpoint writerEndpoint;
    private UsbEndpoint readEndPoint;
    private ActivationUsbCallBack mCallBack;
    private byte[] cmd;


    private boolean forceClaim = true;
    /**
     * Sequence number placed at byte 5 of the frame; it is read only when run() starts, so
     * setNumber must come before start().
     */
    byte number = 0x00;

    public ActivationUsbTask(byte[] cmd, UsbManager usbMr, UsbDevice de, ActivationUsbCallBack callBack) {
        this.usbManager = usbMr;
        this.device = de;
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
        if(device==null){
            if(mCallBack!=null){
                mCallBack.onActivateError("device is null",-2);
            }
            return;
        }
        UsbInterface intf = device.getInterface(1);
        UsbDeviceConnection connection = usbManager.openDevice(device);

        // Past this point the callback is called without a null check, so it must be non-null
        // whenever a device is present.
        if (connection == null) {
            mCallBack.onActivateError("usb 权限没有确定", -889);
            return;
        }
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);

            // 130 (0x82) has the USB direction bit set, making it an IN endpoint for reads; 2 is
            // an OUT endpoint for writes.
            if (endpoint.getAddress() == 130) {
                readEndPoint = endpoint;

            } else if (endpoint.getAddress() == 2) {
                writerEndpoint = endpoint;
            }

        }
        if (writerEndpoint == null || readEndPoint == null) {

            mCallBack.onActivateError("endpoint==null    " + s.toString(), -10);
            return;
        }

        connection.claimInterface(intf, forceClaim);

        activateDevice(connection, number, cmd);

        connection.releaseInterface(intf);
        connection.close();


    }

    private boolean activateDevice(UsbDeviceConnection usbDeviceConnection, byte Sequence_Number, byte[] cmd) {
        int amWritten;
        // Frame layout: bytes 0-5 are the header, with the payload length at byte 2 and the
        // sequence number at byte 5; bytes 6-21 hold the payload padded with zeros, byte 22 is
        // zero, and byte 23 is the checksum of bytes 0-22.
        ByteBuffer writeBuffer = ByteBuffer.allocate(24);
        byte Length = (byte) cmd.length;

        writeBuffer.put((byte) 0x05);
        writeBuffer.put((byte) 0xAA);
        writeBuffer.put(Length);
        writeBuffer.put(((byte) 1));
        writeBuffer.put(((byte) 0xE0));
        writeBuffer.put(Sequence_Number);
        writeBuffer.put(cmd);
        // Pads the payload to 16 bytes, so a 13-byte payload gets 3 zeros; a payload longer than
        // 16 bytes overflows the 24-byte buffer and throws BufferOverflowException on this thread.
        for (int i = 0; i < 16 - Length; i++) {
            writeBuffer.put((byte) 0);
        }

        writeBuffer.put((byte) 0x00);
        writeBuffer.put(UsbUtils.ByteChecksum(writeBuffer, 23));

        byte[] useableArray = writeBuffer.array();

        if (useableArray.length < 0) {

            mCallBack.onActivateError(String.format("activate STATS    writeBuffer.length<=0"), -3);
            return false;
        }
        amWritten = usbDeviceConnection.bulkTransfer(writerEndpoint, writeBuffer.array(), writeBuffer.array().length, 3000);

        if (amWritten > 0) {
            mCallBack.onWriteSuccess(String.format("activate STATS    amWritten %d",amWritten));
        } else {
            mCallBack.onActivateError(String.format("activate  amtWritten<0 amtWritten %d",amWritten), -4);
            return false;
        }

        byte[] usbInStr = new byte[24];
        // A short read leaves the rest of usbInStr as zeros, and the whole 24-byte array is passed
        // on whatever readCount is, as long as it is not negative.
        int readCount = usbDeviceConnection.bulkTransfer(readEndPoint, usbInStr, 24, 3000);
        Log.v("IMU","write = "+Arrays.toString(useableArray));
        Log.v("IMU","read2 = "+Arrays.toString(usbInStr));
        if (readCount < 0) {
            mCallBack.onActivateError("readCount<0", -88);
            return false;
        }
        mCallBack.onCallBack(usbInStr);
        return true;

    }
}
