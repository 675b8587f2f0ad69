/*
 * Drives UXRMobileUPActivity under Robolectric with USB glasses from the Glasses helper. It checks
 * permission requests, rotation-vector streaming and its stop on detach, glasses-id lookup,
 * phone-state readings and display-mode switching. Each test starts from setUp, which builds a
 * resumed activity, attaches glasses and clears the device stored in App. USB events go through
 * send, which broadcasts and then drains the main looper so the activity's receivers have run
 * before the next assertion. The network and signal helpers set shadow system-service state, and
 * the activity's getters then read it back.
 */
package com.prineza.uxrmobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.prineza.glasssdk.UsbConnectHelper;
import com.prineza.standin.Glasses;
import com.prineza.utils.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import testutil.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UXRMobileUPActivityTest {
    UXRMobileUPActivity activity;
    UsbDevice glasses;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UXRMobileUPActivity.class).setup().get();
        glasses = Glasses.attach(activity, true, true);
        App.setUsbDevice(null);
    }

    /**
     * Puts the attached glasses and the grant flag on every action, even detach. Idling the main
     * looper delivers the queued broadcast, so receivers have run by the time this returns.
     */
    void send(String action, boolean granted) {
        activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, glasses)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startConnectsStreamsAndReleasesTheGlasses() throws Exception {
        // Launching alone requested both permissions, in this order. The order matters because
        // assertArrayEquals compares position by position.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Before any glasses data the vector reads as four zeros, but after streaming it has five
        // entries, so the array's length itself changes once records arrive.
        assertArrayEquals(new float[4], activity.getRotationVector(), 0f);
        send(UsbConnectHelper.ACTION_USB_PERMISSION, true);
        // The first frame written after permission is granted carries 0x08 at index 6, the same
        // value passed as the first argument of queueRecord below.
        assertEquals(0x08, Glasses.frames().get(0)[6]);
        Glasses.queueRecord(0x08, 7, 0.1f, 0.2f, 0.3f, 0.9f);
        // The vector is polled rather than read once, since the queued record reaches the activity
        // asynchronously.
        assertTrue(Wait.until(() -> activity.getRotationVector()[3] == 0.9f));
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, false);
        Glasses.queueRecord(0x08, 8, 0f, 0f, 0f, 1f);
        // The sleep gives a reader that is still running time to take record 8. The values are
        // unchanged afterwards, which shows detach stopped the reading; the fifth entry stays 0.
        Thread.sleep(300);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f, 0.9f, 0f}, activity.getRotationVector(), 0f);
    }

    @Test
    public void presenceLooksForItsOwnGlassIds() {
        // The check is false even though setUp attached glasses: it matches only the vendor and
        // product ids later given to Glasses.device.
        assertFalse(UXRMobileUPActivity.isGlassExists(activity));
        send(UsbConnectHelper.ACTION_USB_PERMISSION, true);
        assertFalse(UXRMobileUPActivity.isRKUSBGlass3Connected());
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, false);
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(Glasses.device("/dev/bus/usb/001/005", 0x4D2, 0x162E, "glass3", "G3"), true);
        assertTrue(UXRMobileUPActivity.isGlassExists(activity));
    }

    int networkType(int type, String name, boolean connected) {
        // newInstance takes no type-name argument, so mTypeName is set by reflection.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        return activity.getNetWorkType();
    }

    /**
     * Only the GSM part carries the rssi, and the other technologies keep their defaults. Idling
     * runs any callback the change posts before the next read.
     */
    void signal(int rssi) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(new SignalStrength(
                new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, 0, 0), new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneStateIsReported() {
        shadowOf((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        assertEquals(42, activity.getBattery());
        // Worked mapping: connected WIFI gives 1, connected MOBILE gives 2, ETHERNET gives -1, and
        // a WIFI network that is not connected gives 0.
        assertEquals(Arrays.asList(1, 2, -1, 0), Arrays.asList(networkType(ConnectivityManager.TYPE_WIFI, "WIFI", true),
                networkType(ConnectivityManager.TYPE_MOBILE, "MOBILE", true),
                networkType(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", true),
                networkType(ConnectivityManager.TYPE_WIFI, "WIFI", false)));
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // No active network reads as 0, the same as a disconnected one.
        assertEquals(0, activity.getNetWorkType());
        // With no signal set, and again with UNAVAILABLE, the reading is -1. A real rssi such as
        // -85 passes through unchanged.
        assertEquals(-1, activity.getnetWorkSignal());
        signal(android.telephony.CellInfo.UNAVAILABLE);
        assertEquals(-1, activity.getnetWorkSignal());
        signal(-85);
        assertEquals(-85, activity.getnetWorkSignal());
        activity.createVibration();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // createVibration asks for a 100 ms vibration.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void glassesAreActivatedAndSwitched() throws Exception {
        // acceptNextKey is called before activeGlass so the acceptance is already in place when
        // activation runs.
        Glasses.acceptNextKey();
        activity.activeGlass();
        // Activation is granted through this action string, not through
        // UsbConnectHelper.ACTION_USB_PERMISSION as in the streaming test.
        send("com.android.jalvelia.ar.USB_PERMISSION", true);
        assertTrue(Wait.until(activity::SecurityGlass));
        activity.setDisplayMode(1);
        // Each mode change reaches the glasses asynchronously, so the test polls Glasses.mode for
        // 1 and then for 0 again.
        assertTrue(Wait.until(() -> Glasses.mode() == 1));
        activity.setDisplayMode(0);
        assertTrue(Wait.until(() -> Glasses.mode() == 0));
    }
}
