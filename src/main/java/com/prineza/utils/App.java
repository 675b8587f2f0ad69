/*
 * Application subclass holding the shared USB state that the helper and task classes read: the
 * UsbManager on the instance and the chosen device in a static field.
 */
package com.prineza.utils;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    /**
     * Filled at class load, so getInstance returns this object and onCreate only replaces it when
     * it is null.
     */
    private static App application = new App();

    private UsbManager usbManager;
    public static UsbDevice usbDevice;
    public  List<ImageItem> imageItems = new ArrayList<>();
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


    /**
     * Path and name pair kept in imageItems.
     */
    public static class ImageItem {
        public String path;
        public String name;
    }
}
