/*
 * Finds the target USB device, asks the user for access to it, and starts activation once access
 * is granted. The calls must run in order. initUSBDevices stores the system UsbManager in App and
 * selects the device. registerUsbReceiver then registers for the permission reply and requests
 * permission. The receiver calls autoActivate, which sends a fixed key through ActivationHelper.
 */
package com.Jalvelia.AndroidHelloWorld;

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

    private final Context mcontext;
    private UsbManager mUsbManager;
    private static final String ACTION_USB_PERMISSION = "com.android.jalvelia.ar.USB_PERMISSION";

    public GlassUtils(Context context) {
        this.mcontext = context;
    }

    public void initUSBDevices() {

        // mUsbManager is set only here, so registerUsbReceiver depends on this method having run
        // first.
        App.getInstance().setUsbmanager((UsbManager) mcontext.getSystemService(Context.USB_SERVICE));
        mUsbManager = App.getInstance().getUsbManager();

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            // Picks the first device whose vendor and product IDs match those in UsbUtils. If none
            // matches, the stored device stays as it was.
            if (UsbUtils.VID == device.getVendorId() && UsbUtils.PID == device.getProductId()) {
                App.getInstance().setUsbDevice(device);
                break;
            }
        }

    }

    public void registerUsbReceiver() {
        // With no matched device, no receiver is registered and no permission is requested.
        if (App.getInstance().getUsbDevice() != null) {
            // The grant result comes back in a broadcast of this intent, which usbReceiver gets
            // because it listens for the same action.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mcontext, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            mcontext.registerReceiver(usbReceiver, filter);
            mUsbManager.requestPermission(App.getInstance().getUsbDevice(), mPermissionIntent);
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A denied or missing grant flag leaves everything unchanged. On a grant, the
                    // device from the intent replaces the stored one before activation starts.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            //call method to set up device communication
                            if (App.getInstance().getUsbDevice() != null) {
                                App.getInstance().setUsbDevice(device);
                                autoActivate();
                            }
                        }
                    }
                }
            }
        }
    };

    private void autoActivate() {
        // UTF-8 encoding gives six bytes here, which fits within the 16-byte payload limit of the
        // activation frame.
        String key = "123456";
        byte[] keyBytes = null;
        try {
            keyBytes = key.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ActivationHelper.activateDevice(keyBytes, new ActivationHelper.ActivationListener() {
            @Override
            public void onError(String message, int usb_activate_error) {
                Log.e("TAG", String.format("errorMsg %s errorCode %d",message,usb_activate_error));
            }

            @Override
            public void activateSuccess(boolean activateState) {

            }
        });
    }
}
