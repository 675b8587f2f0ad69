/*
 * Watches USB permission, attach and detach broadcasts and routes each event to the callback
 * registered for the device's vendor and product id. Regiest stores a listener and, if a matching
 * device is already attached, asks for permission; an attach of a matching device also asks. A
 * granted permission reply then triggers onConnect, while detach triggers onDisConnect with no
 * permission step. The constructor registers the receiver, and Release must undo that
 * registration.
 */
package com.prineza.glasssdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;

public class UsbConnectHelper {
    static final String TAG = "UsbConnectHelper:";
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Listeners in registration order; GetListener returns the first match, so a second listener
     * for the same ids is never called.
     */
    ArrayList<Listener> ListenerList = new ArrayList<Listener>();
    private UsbManager mUsbManager;
    private Context mContext;

    public interface onConnectListener {
        void onConnect(UsbDevice dev);
        void onDisConnect(UsbDevice dev);
    }

    public class Listener {
        private int mVID;
        private int mPID;
        public onConnectListener l;

        public Listener(int vid, int pid, onConnectListener ll) {
            mVID = vid;
            mPID = pid;
            l = ll;
        }

        /**
         * Both ids must be equal exactly; there is no wildcard.
         */
        public boolean Match(UsbDevice dev) {
            if ((dev.getVendorId() == mVID) && (dev.getProductId() == mPID)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Linear scan; null means no listener claims the device, and every receiver branch then
     * ignores it.
     */
    private onConnectListener GetListener(UsbDevice dev) {
        for (Listener lis : ListenerList) {
            if (lis.Match(dev)) {
                return lis.l;
            }
        }
        return null;
    }





    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the anonymous receiver object itself, not the helper.
                synchronized (this) {
                        UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A missing grant extra counts as denied; a grant is then rechecked with
                        // hasPermission before onConnect runs.
                        if (intent.getBooleanExtra(UsbManager. EXTRA_PERMISSION_GRANTED, false)) {
                        if ((dev != null) && mUsbManager.hasPermission(dev)) {
                            onConnectListener l = GetListener(dev);
                            if (l != null) {
                                l.onConnect(dev);
                            }
                        }
                    }
                    else {
                        Log.d(TAG, "permission denied for device " + dev);
                    }
                }
            }else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Unclaimed devices get no permission request. requestPermission looks the
                    // device up again by ids, so with two identical devices attached the request
                    // may go to the other one.
                    if ((dev != null) && (GetListener(dev) != null)) {
                        requestPermission(mContext, dev.getVendorId(), dev.getProductId());
                    }
                }
            }else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    // Detach needs no permission, so onDisConnect can fire for a device that never
                    // got onConnect.
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (dev != null) {
                        onConnectListener l = GetListener(dev);
                        if (l != null) {
                            l.onDisConnect(dev);
                        }
                    }
                }
            }
        }
    };

    public UsbConnectHelper(Context context) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // One receiver under three filters; the single unregisterReceiver call in Release removes
        // all three.
        mContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }



    /**
     * Unregisters the receiver; call it when the context that created the helper is destroyed.
     */
    public void Release() {
        mContext.unregisterReceiver(mUsbReceiver);
    }

    /**
     * Requesting at once covers a device plugged in before registration, which would otherwise not
     * reach onConnect until it was reattached.
     */
    public void Regiest(int vid, int pid, onConnectListener l) {
        ListenerList.add(new Listener(vid, pid, l));
        if (getUsbDevice(vid, pid) != null){
            requestPermission(mContext, vid, pid);
        }
    }

    public void requestPermission(Context context, int vendorId, int productId) {
        PendingIntent mPermissionIntent;
        Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
        // Limiting the intent to this package keeps the permission reply inside this app;
        // UsbManager adds the device and grant extras to it, so it must be mutable.
        permissionIntent.setPackage(context.getPackageName());
        // Request code 0 and an equal intent give every call the same PendingIntent identity.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
        UsbDevice device = getUsbDevice(vendorId, productId);

        // When no attached device matches, nothing is requested and no callback follows.
        if (device != null) {
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }


    private UsbDevice getUsbDevice(int vendorId, int productId) {

        // Returns the first device in UsbManager's list that has both ids, or null.
        for(UsbDevice device  : mUsbManager.getDeviceList().values()){
            if ((device.getVendorId() == vendorId) && (device.getProductId() == productId)){
                return(device);
            }
        }

        return null;
    }


    /**
     * Builds a newline-separated text dump of the device and, for each interface, its endpoints;
     * null yields a fixed message instead of throwing.
     */
    public String  getDeviceInfo(UsbDevice device) {

        if(device==null)
            return "No device found.";

        StringBuilder builder = new StringBuilder();

        builder.append("Model: " + device.getDeviceName() + "\n");
        builder.append("ID: " + device.getDeviceId() + " (0x" + Integer.toHexString(device.getDeviceId()) + ")\n");
        builder.append("Class: " + device.getDeviceClass() + "\n");
        builder.append("Subclass: " + device.getDeviceSubclass() + "\n");
        builder.append("Protocol: " + device.getDeviceProtocol() + "\n");
        builder.append("Vendor ID " + device.getVendorId() + " (0x" + Integer.toHexString(device.getVendorId()) + ")\n");
        builder.append("Product ID: " + device.getProductId() + " (0x" + Integer.toHexString(device.getProductId()) + ")\n");
        builder.append("Interface count: " + device.getInterfaceCount() + "\n");

        for (int i =0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            builder.append("Interface: " + iface.toString() + "\n");
            builder.append("Endpoint Count: " + iface.getEndpointCount() + "\n");

            for (int j = 0; j < iface.getEndpointCount(); j++) {
                builder.append("Endpoint: " + iface.getEndpoint(j).toString() + "\n");
            }
        }

        return(builder.toString());
    }


}
