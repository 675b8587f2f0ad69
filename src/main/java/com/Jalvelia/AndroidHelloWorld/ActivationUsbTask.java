/*
 * Sends one 24-byte activation frame to a USB device by bulk transfer and reads back one reply,
 * all on its own thread. run opens the device and takes interface 1. It finds the endpoints at
 * address 0x82 for reading and 0x02 for writing, then claims the interface. activateDevice then
 * builds the frame, writes it, reads up to 24 bytes and passes them on. Results and errors go out
 * through ActivationUsbCallBack.
 */
package com.Jalvelia.AndroidHelloWorld;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;

public class ActivationUsbTask extends Thread {

    /**
     * This sequence byte goes at frame index 5. run reads it once, so setNumber has to be called
     * before start to have any effect.
     */
    byte number = 0;
    private byte[] cmd;

    private UsbManager usbManager;
    private UsbDevice device;
    private UsbEndpoint writerEndpoint;
    private UsbEndpoint readEndPoint;
    private boolean forceClaim = true;
    private ActivationUsbCallBack mCallBack;

    public ActivationUsbTask(byte[] cmd,UsbManager usbManager, UsbDevice device, ActivationUsbCallBack mCallBack) {
        this.usbManager = usbManager;
        this.device = device;
        this.mCallBack = mCallBack;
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
        if (device == null){
            if (mCallBack != null) mCallBack.onActivateError("device is null",UsbUtils.USB_ACTIVATE_DEVICE);
            return;
        }
        if (device != null) {
            // The device needs at least two interfaces, because index 1 is used and not index 0.
            UsbInterface intface = device.getInterface(1);
            UsbDeviceConnection usbConnection = usbManager.openDevice(device);
            // openDevice returns null when the device cannot be opened, for example when
            // permission has not been granted.
            if (usbConnection == null) {
                mCallBack.onActivateError("usb 权限没有确定", UsbUtils.USB_ERROR);
                return;
            }
            StringBuffer endpointName = new StringBuffer();
            for (int i = 0; i < intface.getEndpointCount(); i++) {
                UsbEndpoint ep = intface.getEndpoint(i);
                if (ep.getAddress() == 0x82) {
                    readEndPoint = ep;
                } else if (ep.getAddress() == 0x02) {
                    writerEndpoint = ep;
                }
            }
            if (writerEndpoint == null || readEndPoint == null) {
                mCallBack.onActivateError("endpoint==null    " + endpointName.toString(), UsbUtils.USB_ACTIVATE_FRIST);
                return;
            }
            usbConnection.claimInterface(intface, forceClaim);
            activateDevice(usbConnection, number,cmd);
            usbConnection.releaseInterface(intface);
            usbConnection.close();
        }
    }

    private boolean activateDevice(UsbDeviceConnection usbConnection, byte number,byte[] cmd) {
        boolean activateState = false;

        // Activates the glasses.
        final int Activation_Length = 24;
        // The frame holds 6 header bytes, then cmd, then zero padding up to 16 payload bytes, then
        // one zero byte and the checksum, so 6 + 16 + 1 + 1 = 24. cmd must therefore be at most 16
        // bytes.
        ByteBuffer writeBuffer = ByteBuffer.allocate(Activation_Length);

        // This is the length byte. For the six-byte key sent by GlassUtils it is 6, and the loop
        // below adds 10 padding bytes.
        byte cmdLen = (byte)cmd.length;

        writeBuffer.put((byte)0x05);
        writeBuffer.put((byte)0xAA);
        writeBuffer.put(cmdLen);
        writeBuffer.put((byte)0x01);
        writeBuffer.put((byte)0xE0);
        writeBuffer.put(number);
        writeBuffer.put(cmd);
        
        for(int i=0;i<(16-cmdLen);i++){
        	writeBuffer.put((byte)0x00);
        }

        writeBuffer.put((byte) 0);
        // Bytes 0 through 22 are summed with absolute reads, so the position stays at 23 and the
        // checksum lands in the last byte.
        byte checksum = UsbUtils.ByteChecksum(writeBuffer, writeBuffer.capacity() - 1);
        writeBuffer.put(checksum);

        byte[] sendData = writeBuffer.array();

        if (sendData.length <= 0) {
            mCallBack.onActivateError(String.format("activate STATS    writeBuffer.length<=0"), UsbUtils.USB_ACTIVATE_STATS);
            return activateState;
        }
        int amWritten = usbConnection.bulkTransfer(writerEndpoint, sendData, sendData.length, UsbUtils.WRITE_ACTIVATE_TIMEOUT);
        if (amWritten > 0) {
            mCallBack.onWriteSuccess(String.format("activate STATS    amWritten %d", amWritten));
            // Read
            byte[] fdata = new byte[Activation_Length];
            // Any count that is not negative is taken as a reply. The whole 24-byte buffer goes to
            // onCallBack, and any bytes that were not read stay zero.
            final int readCount = usbConnection.bulkTransfer(readEndPoint, fdata, fdata.length, UsbUtils.WRITE_ACTIVATE_TIMEOUT);
            if (readCount < 0) {
                mCallBack.onActivateError("readCount<0", UsbUtils.USB_ACTIVATE_READ_ERROR);
                return activateState;
            }
            mCallBack.onCallBack(fdata);
            activateState = true;
        } else {
            mCallBack.onActivateError(String.format("activate  amtWritten<0 amtWritten %d", amWritten), UsbUtils.USB_ACTIVATE_WRITE_ERROR);
            return activateState;
        }

        return activateState;
    }



    public interface ActivationUsbCallBack {
        void onCallBack(byte[] data);

        void onActivateError(String message, int usb_activate_error);

        void onWriteSuccess(String message);
    }

}
