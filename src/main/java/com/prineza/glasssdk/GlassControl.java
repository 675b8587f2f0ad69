package com.prineza.glasssdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.prineza.utils.UsbUtils;

import java.nio.ByteBuffer;

/**
 * Sends control frames to the glasses on interface 1's OUT endpoint (address 2), in the 24-byte
 * layout of the activation and display-mode frames.
 */
public class GlassControl {
    static final String TAG = "GlassControl";
    static final byte CMD_IMU_MODE = (byte) 0x1A;

    public enum ImuMode {
        GAME_ROTATION_VECTOR(SH2Protocol.SH2_GAME_ROTATION_VECTOR);

        final int reportId;

        ImuMode(int reportId) {
            this.reportId = reportId;
        }
    }

    private UsbManager mUsbManager;
    private UsbDevice mDevice;

    public GlassControl(Context context, UsbDevice dev) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mDevice = dev;
    }

    /**
     * Asks the glasses to send the mode's report every rate units; the payload is the SH2 report
     * id followed by the rate as two little-endian bytes.
     */
    public boolean SwitchIMUMode(ImuMode mode, int rate) {
        UsbInterface intf = mDevice.getInterface(1);
        UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);
        if (connection == null) {
            Log.e(TAG, "SwitchIMUMode: no connection");
            return false;
        }
        UsbEndpoint writerEndpoint = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            if (intf.getEndpoint(i).getAddress() == 2) {
                writerEndpoint = intf.getEndpoint(i);
            }
        }
        connection.claimInterface(intf, true);
        ByteBuffer writeBuffer = ByteBuffer.allocate(24);
        writeBuffer.put((byte) 0x05);
        writeBuffer.put((byte) 0xAA);
        writeBuffer.put((byte) 0x03);
        writeBuffer.put((byte) 0x01);
        writeBuffer.put(CMD_IMU_MODE);
        writeBuffer.put((byte) 0x00);
        writeBuffer.put((byte) mode.reportId);
        writeBuffer.put((byte) (rate & 0xFF));
        writeBuffer.put((byte) ((rate >> 8) & 0xFF));
        writeBuffer.position(23);
        writeBuffer.put(UsbUtils.ByteChecksum(writeBuffer, 23));
        int amWritten = connection.bulkTransfer(writerEndpoint, writeBuffer.array(), 24, 1000);
        connection.releaseInterface(intf);
        connection.close();
        return amWritten > 0;
    }
}
