/*
 * Finds the USB device whose vendor and product ids match UsbUtils, asks the user for USB
 * permission and, once it is granted, sends the activation payload and keeps the outcome in
 * activeEnable. initUSBDevices must run before registerUsbReceiver, because the receiver setup
 * needs the device and UsbManager that the first step stores in App. Display-mode setting and
 * reading are passed through to DisplayModeHelper.
 */
package com.prineza.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

public class GlassUtils {

    private static final String ACTION_USB_PERMISSION = "com.android.jalvelia.ar.USB_PERMISSION";
    private UsbManager mUsbManager;
    private final Context mcontext;
    /**
     * Set from the activation and display-mode callbacks, which run on the USB worker thread; it
     * stays false until an activation succeeds.
     */
    private boolean activeEnable = false;

    public GlassUtils(Context context) {
        this.mcontext = context;
    }

    public void initUSBDevices() {
        UsbDevice device1;
        App.getInstance().setUsbmanager((UsbManager) mcontext.getSystemService(Context.USB_SERVICE));
        mUsbManager = App.getInstance().getUsbManager();
        // Keeps the first matching device; when none matches, App's device is left as it was.
        HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
        Iterator<UsbDevice> device = devices.values().iterator();
        while (device.hasNext()) {
            device1 = device.next();
            if (UsbUtils.VID == device1.getVendorId() && UsbUtils.PID == device1.getProductId()) {
                App.getInstance().setUsbDevice(device1);
                break;
            }
        }
    }

    public void registerUsbReceiver() {
        if (App.getInstance().getUsbDevice() != null) {
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mcontext, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // The receiver is registered before requestPermission so it is in place when the
            // permission broadcast comes.
            mcontext.registerReceiver(usbReceiver, filter);
            mUsbManager.requestPermission(App.getInstance().getUsbDevice(), mPermissionIntent);
        }

    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denied request, a missing device extra or no stored device does nothing;
                    // otherwise the granted device replaces the stored one and activation starts.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null && App.getInstance().getUsbDevice() != null) {
                            App.getInstance().setUsbDevice(device);
                            autoActivate();
                        }
                    }
                }

            }

        }
    };

    private void autoActivate() {
        String abc = "comlinkondcyp";
        byte[] stringData = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run.
            stringData = abc.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ActivationHelper.activateDevice(stringData, new ActivationHelper.ActivationListener() {
            @Override
            public void activateSuccess(final boolean isActivate) {
                // Keeps what the device answered; it also goes false when the exchange fails.
                activeEnable = isActivate;
            }

            @Override
            public void onError(String errorMsg, int errorCode) {
                // Any USB failure during activation counts as not activated.
                activeEnable = false;
                Log.e("TAG", String.format("errorMsg %s errorCode %d", errorMsg, errorCode));

            }
        });
    }

    public boolean getActivate() {
        return activeEnable;
    }

    public void setDisplayMode(int mode) {

        // Mode 1 sends 0x01 and every other value sends 0x00, so mode 2 also sends 0x00.
        DisplayModeHelper.setDisplayMode(mode == 1 ? (byte) 0x01 : (byte) 0x00, new DisplayModeHelper.DisplayModeListener() {

            @Override
            public void activateSuccess(final boolean is2D) {
                activeEnable = true;
            }

            @Override
            public void onError(String errorMsg, int errorCode) {
                // A display-mode failure clears activeEnable too, so getActivate then reports
                // false even after a successful activation.
                activeEnable = false;
                Log.e("TAG", String.format("errorMsg %s errorCode %d", errorMsg, errorCode));

            }
        });
    }

    public int getDisplayMode() {
        // Blocks the calling thread for up to two 1000 ms transfers.
        return DisplayModeHelper.getDisplayMode();
    }


}
