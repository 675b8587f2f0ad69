/*
 * Reads sensor records from the glasses on a background thread and forwards each one to the
 * OnGlassEvent callback that matches its type. The constructor claims interface 0, picks its IN
 * endpoint and starts the thread. SetOnGlassEvent may be called before or after that. Release
 * stops the loop, waits for the thread, and only then frees the interface and the connection.
 * Callbacks run on the thread named GlassEvent, not on the caller's thread.
 */
package com.prineza.glasssdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Reads sensor records from interface 0's IN endpoint on a thread of its own and hands each one,
 * decoded with SH2Protocol, to the OnGlassEvent callback of its type.
 */
public class GlassEvent {
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mReadEndpoint;
    /**
     * Volatile because it is set from the caller's thread and read by the reading thread.
     */
    private volatile OnGlassEvent mListener;
    /**
     * Checked before every transfer. Release clears it to stop the loop.
     */
    private volatile boolean mRunning = true;
    private Thread mThread;

    public GlassEvent(Context context, UsbDevice dev) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mInterface = dev.getInterface(0);
        mConnection = usbManager.openDevice(dev);
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            // Bit 0x80 of an endpoint address marks the device-to-host direction. If several
            // endpoints match, the last one found is used.
            if ((mInterface.getEndpoint(i).getAddress() & 0x80) != 0) {
                mReadEndpoint = mInterface.getEndpoint(i);
            }
        }
        // Without a connection or an IN endpoint, no thread starts, and Release later does nothing
        // because mThread stays null.
        if (mConnection == null || mReadEndpoint == null) {
            return;
        }
        mConnection.claimInterface(mInterface, true);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRunning) {
                    // A new buffer is used for each transfer, so the callback's arrays never
                    // change under a listener that keeps them.
                    byte[] record = new byte[64];
                    // The 100 ms timeout bounds how long the loop can sit in a transfer after
                    // mRunning is cleared, which keeps Release's join short.
                    if (mConnection.bulkTransfer(mReadEndpoint, record, record.length, 100) > 0) {
                        dispatch(record);
                    }
                }
            }
        }, "GlassEvent");
        mThread.start();
    }

    public void SetOnGlassEvent(OnGlassEvent l) {
        mListener = l;
    }

    private void dispatch(byte[] record) {
        // Read once into a local, so a listener replaced mid-dispatch cannot change between the
        // null check and the call. Records that arrive with no listener set are dropped.
        OnGlassEvent l = mListener;
        if (l == null) {
            return;
        }
        long ts = SH2Protocol.getTimestamp(record);
        float[] data = SH2Protocol.getData(record);
        switch (SH2Protocol.getSensorType(record)) {
            case SH2Protocol.SH2_ACCELEROMETER:
                l.OnAcceleroMeterEvent(ts, data);
                break;
            case SH2Protocol.SH2_GYROSCOPE_CALIBRATED:
                l.OnGyroscopEvnet(ts, data);
                break;
            case SH2Protocol.SH2_MAGNETIC_FIELD_CALIBRATED:
                l.OnMagnetFieldEvent(ts, data);
                break;
            case SH2Protocol.SH2_ROTATION_VECTOR:
                l.OnRotationVectorUpdate(ts, data);
                break;
            case SH2Protocol.SH2_GAME_ROTATION_VECTOR:
                l.OnGameRotationVectorUpdate(ts, data);
                break;
            case SH2Protocol.SH2_AMBIENT_LIGHT:
                // The first value is truncated to an int, so a reading of 320.7 becomes 320.
                l.OnLsensorUpdate((int) data[0]);
                break;
            case SH2Protocol.SH2_PROXIMITY:
                // Any nonzero first value reports true.
                l.OnPsensorUpdate(data[0] != 0);
                break;
            // Records of any other type are dropped silently.
            default:
                break;
        }
    }

    /**
     * Ends the reading thread, then releases and closes the connection.
     */
    public void Release() {
        mRunning = false;
        if (mThread != null) {
            try {
                // Joined before the connection is touched, so the connection is not closed while a
                // transfer may still be running on it.
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            // Clearing the thread makes a second Release call do nothing.
            mThread = null;
        }
    }
}
