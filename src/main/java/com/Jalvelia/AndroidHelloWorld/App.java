/*
 * Holds, for the whole process, the UsbManager and the matched UsbDevice, which GlassUtils fills
 * in and ActivationHelper reads. It also keeps an image list and a presentation flag. getInstance
 * returns the static instance and creates one if none exists.
 */
package com.Jalvelia.AndroidHelloWorld;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    private UsbManager usbManager;
    /**
     * The field is static, so the device is shared by all instances, and setUsbDevice called
     * through any instance writes this single field.
     */
    public static UsbDevice usbDevice;
    public List<ImageItem> imageItems = new ArrayList<>();
    private static App application = new App();
    public boolean isPresentationReady;


    @Override
    public void onCreate() {
        super.onCreate();
        if (application == null) {
            application = this;
        }
    }

    public static App getInstance() {
        if (application == null) {
            application = new App();
        }
        return application;
    }

    public void setUsbmanager(UsbManager usbmanager) {
        this.usbManager = usbmanager;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public static UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public static void setUsbDevice(UsbDevice usbDevice) {
        App.usbDevice = usbDevice;
    }

    public static class ImageItem {
        public String path;
        public String name;
    }

}
