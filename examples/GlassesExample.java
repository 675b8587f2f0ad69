/*
 * Acts as the Android side for UXRMobileUPActivity with a USB glasses device attached through
 * Glasses. Granting USB permission makes the activity write its IMU mode frame. Queued rotation
 * records then feed getRotationVector. Battery, network and cell signal values are faked through
 * Robolectric shadows before the activity's getters are read. A second permission action after
 * activeGlass produces the activation frame. A display-mode change follows, and a detach must
 * leave the last rotation vector unchanged. Glasses.frames() keeps the written frames in order, so
 * index 0 is the IMU frame and index 1 is the activation frame.
 */
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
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
import com.prineza.utils.GlassUtils;
import com.prineza.uxrmobile.UXRMobileUPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's and Unity's part for the glasses activity, with the glasses stand-in attached.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesExample {

    @Test
    public void run() throws Exception {
        UXRMobileUPActivity activity = Robolectric.buildActivity(UXRMobileUPActivity.class).setup().get();
        UsbDevice glasses = Glasses.attach(activity, true, true);
        System.out.println("glasses attached: " + glasses.getProductName() + " " + glasses.getVendorId() + "/" + glasses.getProductId());
        // Broadcasts the grant that the system would send. The receiver only runs once the main
        // looper is idled below.
        activity.sendBroadcast(new Intent(UsbConnectHelper.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, glasses).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("IMU mode frame: " + hex(Glasses.frames().get(0)));

        Glasses.queueRecord(0x08, 1000, 0.0f, 0.0f, 0.0f, 1.0f);
        Glasses.queueRecord(0x08, 2000, 0.1f, 0.2f, 0.3f, 0.927f);
        // Records are read on a background thread, so the test polls until the second record's
        // fourth value, 0.927, appears.
        waitFor(() -> activity.getRotationVector()[3] == 0.927f);
        System.out.println("getRotationVector: " + Arrays.toString(activity.getRotationVector()));
        System.out.println("isRKUSBGlass3Connected: " + UXRMobileUPActivity.isRKUSBGlass3Connected());

        shadowOf((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        System.out.println("getBattery: " + activity.getBattery());
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow's NetworkInfo has no type name of its own, so it is set to WIFI for
        // getNetWorkType to report.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        System.out.println("getNetWorkType: " + activity.getNetWorkType());
        System.out.println("getnetWorkSignal before: " + activity.getnetWorkSignal());
        // RSSI -73 dBm is ASU 20; the activity turns it back into -113 + 2 * 20 dBm.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(new SignalStrength(
                new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-73, 0, 0), new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        // Idling delivers the signal-strength change to the listener before the value is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getnetWorkSignal after a signal change: " + activity.getnetWorkSignal());

        activity.activeGlass();
        // Activation uses its own permission action, distinct from
        // UsbConnectHelper.ACTION_USB_PERMISSION used earlier.
        activity.sendBroadcast(new Intent("com.android.jalvelia.ar.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, glasses).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the second frame written to the glasses, which is the activation frame.
        waitFor(() -> Glasses.frames().size() == 2);
        Thread.sleep(300);
        System.out.println("activation frame: " + hex(Glasses.frames().get(1)));
        System.out.println("SecurityGlass: " + activity.SecurityGlass());

        activity.setDisplayMode(1);
        waitFor(() -> Glasses.mode() == 1);
        System.out.println("display mode read back: " + new GlassUtils(activity).getDisplayMode());

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, glasses));
        shadowOf(Looper.getMainLooper()).idle();
        // Queued after the detach. If reading had continued, the vector would change to all 0.5
        // within the 300 ms pause.
        Glasses.queueRecord(0x08, 3000, 0.5f, 0.5f, 0.5f, 0.5f);
        Thread.sleep(300);
        System.out.println("after detach, getRotationVector stays: " + Arrays.toString(activity.getRotationVector()));
    }

    /**
     * Polls every 20 ms for at most 100 rounds, about 2 seconds. It returns quietly on timeout, so
     * the printed lines then show whatever state was reached.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Two uppercase hex digits per byte, separated by spaces, with the trailing space trimmed.
     * Bytes 0x05 and 0xAA give "05 AA", because %X prints a negative byte as its unsigned value.
     */
    static String hex(byte[] frame) {
        StringBuilder text = new StringBuilder();
        for (byte b : frame) {
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }
}
