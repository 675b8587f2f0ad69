/*
 * Robolectric tests for the glasses SDK, run against a USB device from Glasses that each test
 * attaches afresh in setUp. They check that UsbConnectHelper reports connects and disconnects only
 * for the registered device after a granted permission. They also check the device description
 * text, SH2Protocol decoding of a hand-built record, and GlassEvent delivery of each record type
 * until Release. The last test checks the 24-byte IMU mode frame that GlassControl writes. The
 * events list collects what the listeners report and is compared as a whole.
 */
package com.prineza.glasssdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.prineza.standin.Glasses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testutil.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GlassSdkTest {
    Context context;
    UsbDevice glasses;
    /**
     * Shared by the recorder and by GlassEvent's listener. Tests compare it whole, so its order
     * matters.
     */
    final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        glasses = Glasses.attach(context, true, true);
    }

    UsbConnectHelper.onConnectListener recorder = new UsbConnectHelper.onConnectListener() {
        @Override
        public void onConnect(UsbDevice dev) {
            // Only the product id is recorded, so 22337 (0x5741) identifies the glasses in the
            // expected list.
            events.add("connect " + dev.getProductId());
        }

        @Override
        public void onDisConnect(UsbDevice dev) {
            events.add("disconnect " + dev.getProductId());
        }
    };

    void send(String action, UsbDevice device, boolean granted) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Idling runs the registered receivers before send returns, so assertions see their effect
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectHelperRoutesPermissionAttachAndDetach() {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The device is removed first so that Regiest finds nothing to ask permission for. The
        // FLAG_NO_CREATE lookup below then returns null.
        shadowOf(usb).removeUsbDevice(glasses);
        UsbConnectHelper helper = new UsbConnectHelper(context);
        helper.Regiest(Glasses.VID, Glasses.PID, recorder);
        Intent ask = new Intent(UsbConnectHelper.ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        assertNull(PendingIntent.getBroadcast(context, 0, ask, PendingIntent.FLAG_NO_CREATE));
        shadowOf(usb).addOrUpdateUsbDevice(glasses, true);
        // A device that is present when the attach broadcast arrives makes the helper ask for
        // permission, through a PendingIntent that must carry FLAG_MUTABLE.
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, glasses, false);
        PendingIntent asked = PendingIntent.getBroadcast(context, 0, ask, PendingIntent.FLAG_NO_CREATE);
        assertTrue((shadowOf(asked).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        // A denied permission must produce no connect event.
        send(UsbConnectHelper.ACTION_USB_PERMISSION, glasses, false);
        assertEquals(new ArrayList<String>(), events);
        send(UsbConnectHelper.ACTION_USB_PERMISSION, glasses, true);
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, glasses, false);
        // A device with other vendor and product ids, 1 and 2, is granted and detached, but it
        // must add no events.
        UsbDevice other = Glasses.device("/dev/bus/usb/001/009", 1, 2, "other", "S2");
        send(UsbConnectHelper.ACTION_USB_PERMISSION, other, true);
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, other, false);
        assertEquals(Arrays.asList("connect 22337", "disconnect 22337"), events);
    }

    @Test
    public void deviceInfoDescribesTheGlassesOrNone() {
        UsbConnectHelper helper = new UsbConnectHelper(context);
        // A null device yields the fixed "No device found." text.
        assertEquals("No device found.", helper.getDeviceInfo(null));
        String info = helper.getDeviceInfo(glasses);
        assertTrue(info, info.contains("Vendor ID 1155 (0x483)\nProduct ID: 22337 (0x5741)\nInterface count: 2\n"));
        // Counting the pieces after splitting on "Endpoint: " gives the number of endpoint
        // entries, 3 across the two interfaces.
        assertEquals(3, info.split("Endpoint: ").length - 1);
    }

    /**
     * Builds a 40-byte little-endian record with the type at byte 0, the timestamp at bytes 8 to
     * 15 and floats from byte 20 in 4-byte steps. Five floats reach byte 39.
     */
    static byte[] record(int type, long timestamp, float... values) {
        ByteBuffer record = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        record.put(0, (byte) type).putLong(8, timestamp);
        for (int i = 0; i < values.length; i++) {
            record.putFloat(20 + 4 * i, values[i]);
        }
        return record.array();
    }

    @Test
    public void sh2DecodesTypeTimestampAndValues() {
        // 0x1_8000_0002 is wider than 32 bits and has the top bit of its low word set, so only a
        // full 64-bit little-endian read returns it unchanged.
        byte[] record = record(SH2Protocol.SH2_GAME_ROTATION_VECTOR, 0x1_8000_0002L, 0.5f, -1.25f, 3f, 0.75f, -0f);
        assertEquals(8, SH2Protocol.getSensorType(record));
        assertEquals(0x1_8000_0002L, SH2Protocol.getTimestamp(record));
        assertArrayEquals(new float[]{0.5f, -1.25f, 3f, 0.75f, -0f}, SH2Protocol.getData(record), 0f);
    }

    @Test
    public void glassEventDispatchesEachRecordTypeUntilReleased() throws Exception {
        GlassEvent event = new GlassEvent(context, glasses);
        event.SetOnGlassEvent(new OnGlassEvent() {
            public void OnTochEvent(int x, int y) { events.add("touch"); }
            public void OnKeyPress(int key, boolean press) { events.add("key"); }
            public void OnTouchPress(int slide) { events.add("slide"); }
            public void OnGyroscopEvnet(long ts, float[] v) { events.add("gyro " + ts + " " + v[0]); }
            public void OnAcceleroMeterEvent(long ts, float[] v) { events.add("accel " + ts + " " + v[0]); }
            public void OnMagnetFieldEvent(long ts, float[] v) { events.add("magnet " + ts + " " + v[0]); }
            public void OnRotationVectorUpdate(long ts, float[] v) { events.add("rv " + ts + " " + v[3]); }
            public void OnGameRotationVectorUpdate(long ts, float[] v) { events.add("grv " + ts + " " + v[3]); }
            public void OnLsensorUpdate(int lux) { events.add("light " + lux); }
            public void OnPsensorUpdate(boolean state) { events.add("proximity " + state); }
        });
        // Ten records are queued but nine events are expected, because the record of type 0x11
        // must produce none.
        Glasses.queueRecord(0x01, 1, 9.8f);
        Glasses.queueRecord(0x02, 2, 0.5f);
        Glasses.queueRecord(0x03, 3, 40f);
        Glasses.queueRecord(0x05, 4, 0f, 0f, 0f, 0.5f);
        Glasses.queueRecord(0x08, 5, 0f, 0f, 0f, 1f);
        // 320.7 is expected back as "light 320", because the light value is cut to an int.
        Glasses.queueRecord(0x0B, 6, 320.7f);
        Glasses.queueRecord(0x0D, 7, 1f);
        Glasses.queueRecord(0x0D, 8, 0f);
        Glasses.queueRecord(0x11, 9, 5f);
        Glasses.queueRecord(0x01, 10, 1f);
        assertTrue(Wait.until(() -> events.size() == 9));
        // After Release, the record with timestamp 11 must never reach the listener. The 250 ms
        // pause gives it time to show up if reading had continued.
        event.Release();
        Glasses.queueRecord(0x01, 11, 2f);
        Thread.sleep(250);
        assertEquals(Arrays.asList("accel 1 9.8", "gyro 2 0.5", "magnet 3 40.0", "rv 4 0.5", "grv 5 1.0",
                "light 320", "proximity true", "proximity false", "accel 10 1.0"), events);
    }

    @Test
    public void glassControlWritesTheImuModeFrame() {
        // A rate of 200 fits in the low byte, so the two rate bytes are 200 and 0.
        new GlassControl(context, glasses).SwitchIMUMode(GlassControl.ImuMode.GAME_ROTATION_VECTOR, 200);
        byte[] frame = Glasses.frames().get(0);
        assertArrayEquals(new byte[]{0x05, (byte) 0xAA, 0x03, 0x01, GlassControl.CMD_IMU_MODE, 0x00, 0x08, (byte) 200, 0x00},
                Arrays.copyOf(frame, 9));
        // Bytes 9 to 22, 14 in all, are expected to stay zero between the payload and the
        // checksum.
        assertArrayEquals(new byte[14], Arrays.copyOfRange(frame, 9, 23));
        // The checksum byte is the sum of the nonzero header and payload bytes truncated to 8
        // bits, the same as summing all of bytes 0 to 22.
        assertEquals((byte) (0x05 + 0xAA + 0x03 + 0x01 + 0x1A + 0x08 + 200), frame[23]);
    }
}
