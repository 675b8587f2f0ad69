/*
 * Simulates a USB device for Robolectric tests through static state shared by two shadows. attach
 * clears the recorded frames, the queued input and the flags, then registers a device with a
 * sensor interface and a control interface. Connection sends each bulk transfer by the direction
 * bit of its endpoint address. An OUT transfer goes to write, which copies and records the frame
 * and reacts to the command byte at index 4 when the frame has at least 7 bytes. An IN transfer
 * goes to read, which polls that address's queue for up to the timeout and returns -1 when nothing
 * arrives. Each answer is a 24-byte frame whose last byte is the low byte of the sum of the first
 * 23.
 */
package com.prineza.standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB AR glasses, which can't be had here. Its Connection shadow plays the
 * glasses behind every UsbDeviceConnection: it records each frame written to an OUT endpoint,
 * answers the display-mode query and the activation frame on IN 0x82 (refused, unless a test has
 * queued an accepting answer) and hands out the sensor records queued for IN 0x81. Its Manager
 * shadow gives no connection for a device without permission. Both are listed in
 * robolectric.properties.
 */
public class Glasses {
    public static final int VID = 1155;
    public static final int PID = 22337;

    private static final List<byte[]> frames = new ArrayList<byte[]>();
    private static final Map<Integer, LinkedBlockingQueue<byte[]>> incoming = new HashMap<Integer, LinkedBlockingQueue<byte[]>>();
    private static volatile int mode;
    private static int acceptKeys;
    private static volatile boolean failWrites;
    private static volatile boolean mute;

    /**
     * Forgets every frame, record and setting, then builds the glasses and attaches them, with or
     * without permission.
     */
    public static UsbDevice attach(Context context, boolean grant, boolean withEndpoints) {
        synchronized (Glasses.class) {
            frames.clear();
            incoming.clear();
        }
        mode = 0;
        acceptKeys = 0;
        failWrites = false;
        mute = false;
        UsbInterface sensors = new UsbInterface(0, 0, "sensors", 255, 0, 0);
        sensors.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0)});
        UsbInterface control = new UsbInterface(1, 0, "control", 255, 0, 0);
        control.setEndpoints(withEndpoints
                ? new Parcelable[]{new UsbEndpoint(0x82, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)}
                : new Parcelable[0]);
        UsbDevice glasses = device("/dev/bus/usb/001/002", VID, PID, "AR Glasses", "GL0001", sensors, control);
        ShadowUsbManager usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
        usb.addOrUpdateUsbDevice(glasses, grant);
        if (!grant) {
            usb.revokePermission(glasses, context.getPackageName());
        }
        return glasses;
    }

    public static UsbDevice device(String name, int vid, int pid, String product, final String serial, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "maker", product, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /**
     * Queues one SH2 record on IN 0x81: byte 0 type, bytes 8-15 timestamp, bytes 20-39 the values.
     */
    public static void queueRecord(int type, long timestamp, float... values) {
        ByteBuffer record = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        record.put(0, (byte) type);
        record.putLong(8, timestamp);
        for (int i = 0; i < values.length; i++) {
            record.putFloat(20 + 4 * i, values[i]);
        }
        queue(0x81).add(record.array());
    }

    /** The next activation frame is answered accepted; only a test's own call queues this. */
    public static synchronized void acceptNextKey() {
        acceptKeys++;
    }

    /** Every write fails from now on. */
    public static void failWrites() {
        failWrites = true;
    }

    /** The glasses take frames but answer none. */
    public static void mute() {
        mute = true;
    }

    public static int mode() {
        return mode;
    }

    public static synchronized List<byte[]> frames() {
        return new ArrayList<byte[]>(frames);
    }

    private static synchronized LinkedBlockingQueue<byte[]> queue(int address) {
        LinkedBlockingQueue<byte[]> queue = incoming.get(address);
        if (queue == null) {
            queue = new LinkedBlockingQueue<byte[]>();
            incoming.put(address, queue);
        }
        return queue;
    }

    private static void answer(byte command, byte value) {
        byte[] frame = new byte[24];
        frame[0] = 0x05;
        frame[1] = (byte) 0xAA;
        frame[2] = 1;
        frame[3] = 1;
        frame[4] = command;
        frame[6] = value;
        int sum = 0;
        for (int i = 0; i < 23; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[23] = (byte) sum;
        queue(0x82).add(frame);
    }

    private static int write(byte[] buffer, int offset, int length) {
        if (failWrites) {
            return -1;
        }
        byte[] frame = new byte[length];
        System.arraycopy(buffer, offset, frame, 0, length);
        synchronized (Glasses.class) {
            frames.add(frame);
        }
        if (mute || length < 7) {
            return length;
        }
        if (frame[4] == 0x19) {
            mode = frame[6];
        } else if (frame[4] == 0x08) {
            answer((byte) 0x08, (byte) mode);
        } else if (frame[4] == (byte) 0xE0) {
            synchronized (Glasses.class) {
                answer((byte) 0xE0, (byte) (acceptKeys > 0 ? 1 : 0));
                acceptKeys = Math.max(acceptKeys - 1, 0);
            }
        }
        return length;
    }

    private static int read(int address, byte[] buffer, int offset, int length, int timeout) {
        try {
            byte[] data = queue(address).poll(timeout, TimeUnit.MILLISECONDS);
            if (data == null) {
                return -1;
            }
            int count = Math.min(length, data.length);
            System.arraycopy(data, 0, buffer, offset, count);
            return count;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if ((endpoint.getAddress() & 0x80) == 0) {
                return write(buffer, offset, length);
            }
            return read(endpoint.getAddress(), buffer, offset, length, timeout);
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return hasPermission(device) ? super.openDevice(device) : null;
        }
    }
}
