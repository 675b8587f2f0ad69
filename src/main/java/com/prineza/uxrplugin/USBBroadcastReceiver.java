/*
 * Forwards USB attach and detach broadcasts to Unity, but only for devices whose product name
 * starts with a fixed prefix. For such a device it sets GetAllApps.mUSBDeviceStatus to 1 on attach
 * or 0 on detach. It then sends the product name to the matching method of the UXRManager game
 * object. UXRManager.init registers it with the filter from newIntentFilter.
 */
package com.prineza.uxrplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class USBBroadcastReceiver extends BroadcastReceiver {

    /**
     * Unity object and method names that UnitySendMessage targets for each event.
     */
    String gameObj = "UXRManager";
    String unityCallbackAttached = "MessageUSBDeviceATTACHED";
    String unityCallbackDetached = "MessageUSBDeviceDETACHED";

    /**
     * The USB broadcasts this receiver handles.
     */
    public static IntentFilter newIntentFilter() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if(device != null){
            // The product name can be null, so each branch checks it before the prefix test; a
            // device without one is ignored.
            String pname = device.getProductName();

            // These literals equal UsbManager.ACTION_USB_DEVICE_ATTACHED and
            // ACTION_USB_DEVICE_DETACHED, the two actions the filter admits.
            if(intent.getAction().equals(
                    "android.hardware.usb.action.USB_DEVICE_ATTACHED")){

                if(pname != null && pname.startsWith("ROKIDCAM")) {

                    Log.d("sxr", "USBBroadcastReceiver:  ACTION_USB_DEVICE_ATTACHED: " + device.getProductName());
                    // The status is stored before Unity is messaged, so getUSBEventStatus already
                    // returns the new value by the time the message is sent.
                    GetAllApps.mUSBDeviceStatus = 1;
                    UnityPlayer.UnitySendMessage(gameObj, unityCallbackAttached, device.getProductName());
                }
            }
            else if(intent.getAction().equals(
                    "android.hardware.usb.action.USB_DEVICE_DETACHED")){
                if(pname != null && pname.startsWith("ROKIDCAM")) {

                    Log.d("sxr","USBBroadcastReceiver:  ACTION_USB_DEVICE_DETACHED: "+device.getProductName());
                    GetAllApps.mUSBDeviceStatus = 0;
                    UnityPlayer.UnitySendMessage(gameObj,unityCallbackDetached,device.getProductName());
                }
            }
        }
    }
}
