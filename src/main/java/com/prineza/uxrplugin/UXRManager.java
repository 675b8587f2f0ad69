/*
 * Unity-facing entry point that registers the app-change and USB receivers and exposes the shared
 * app list, app launching and the USB status. init must run first. It stores the context and
 * package manager, registers an AppReceiver and a USBBroadcastReceiver, and sets the activity
 * manager and this app's package name. Unlike LauncherManager.init it loads no apps, so getAppList
 * and openApp(int) read whatever GetAllApps.mAppModelList holds at call time. getUSBEventStatus
 * reads the value the USB receiver writes into GetAllApps.
 */
package com.prineza.uxrplugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UXRManager {
    /**
     * Set by init; most methods here read it, so they need init to have run first.
     */
    private static Context mContext;
    private static PackageManager mPackageManager;
    private static final String TAG = "UXRPlugin";

    static Gson mGson = new Gson();
    /**
     * The one list that GetAllApps and LauncherManager load and AppReceiver keeps up to date.
     */
    static List<AppModel> mAppModelList = GetAllApps.mAppModelList;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int DEFAULT_COMPRESS_QUALITY = 100;
    private static AppReceiver appReceiver;
    /**
     * Kept in static fields; each init call registers new receiver instances on the given context.
     */
    private static USBBroadcastReceiver usbReceiver;
    private static IntentFilter intentFilter;
    private static IntentFilter usbIntentFilter;

    private static final String ICON_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/Download/launcher_icon/";
    /**
     * Unlike in LauncherManager, both folders sit on external storage under Download.
     */
    private static final String RECENT_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/Download/launcher_recent/";

    static ActivityManager mAM;
    static String selfpkg;

    /**
     * Starts at -1. getUSBEventStatus reports the status USBBroadcastReceiver records in GetAllApps.
     */
    public static int mUSBDeviceStatus = -1;

    static String gameObjLC = "UXRManager";

    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Call once before any other method here; calling it again registers a second pair of
     * receivers on the given context.
     */
    public static void init(Context context) {
        Log.d(TAG, "plugin init..., usb status:" + mUSBDeviceStatus);
        mContext = context;
        mPackageManager = context.getPackageManager();


        appReceiver = new AppReceiver();
        intentFilter = AppReceiver.newIntentFilter();

        mContext.registerReceiver(appReceiver, intentFilter);

        usbReceiver = new USBBroadcastReceiver();
        usbIntentFilter = USBBroadcastReceiver.newIntentFilter();

        // Registered at run time, so USB events reach the receiver only after this call.
        mContext.registerReceiver(usbReceiver, usbIntentFilter);

        mAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        selfpkg = mContext.getPackageName();
        Log.d(TAG, "init: finish " + selfpkg);
    }

    private static boolean islanguageZh(){
        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;

        String language = locale.getLanguage();
        // True only when the language code ends in zh, so "zh" gives true and "en" gives false.
        if(language.endsWith("zh")){
            Log.d(TAG,"language: zh");
            return true;
        }else{
            return false;
        }
    }

    private static String getLocalLanguage(){
        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;

        // Only the language code, such as "en"; the country part of the locale is not included.
        String language = locale.getLanguage();

        Log.d(TAG,"local language: " + language);

        return language;
    }
    /**
     * A null dirPath means the app cache dir. Otherwise the directory is created. Null is returned
     * if that fails or the file can't be opened. PNG gets ".png" and every other format ".jpg". An
     * existing file with the same name is overwritten.
     */
    static File saveBitmap(Bitmap bitmap, String dirPath, String filename, Bitmap.CompressFormat bitmapFormat) {
        if (dirPath == null) {
            dirPath = mContext.getCacheDir().getAbsolutePath();
        } else {
            File file = new File(dirPath);
            if (!file.isDirectory()) {
                if(!file.mkdirs()){
                    return null;
                }
            }
        }

        FileOutputStream out = null;
        File imageFile = null;
        try {
            String filenameExt = filename + ".jpg";
            if (bitmapFormat == Bitmap.CompressFormat.PNG) {
                filenameExt = filename + ".png";
            }

            imageFile = new File(dirPath, filenameExt);
            out = new FileOutputStream(imageFile);

            // Quality 100 is the highest JPEG setting and PNG ignores it; only opening the stream
            // decides success, as compress's result is not read.
            bitmap.compress(bitmapFormat, DEFAULT_COMPRESS_QUALITY, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "save bitmap fail:" + e.getMessage());
            imageFile = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return imageFile;
    }

    /**
     * Sends the whole shared list as one JSON string to the Unity object and method named by the
     * arguments; an empty list gives "[]".
     */
    public static void getAppList(String gameobj, String unityCallBack) {
        Log.d(TAG, "getAppList: start!");
        
        String result = mGson.toJson(mAppModelList);

        UnityPlayer.UnitySendMessage(gameobj, unityCallBack, result);
    }

    public static void openApp(int appIndex) {
        // appIndex is a position in the shared list; an index outside it throws
        // IndexOutOfBoundsException.
        Intent intent = mPackageManager.getLaunchIntentForPackage(mAppModelList.get(appIndex).packageName);
        mContext.startActivity(intent);
    }

    public static void openApp(String pkgname) {
        Log.d(TAG, "-xr- java openApp:" + pkgname);
        // Null when the package is missing or has no launcher activity, and nothing is started
        // then.
        Intent intent = mPackageManager.getLaunchIntentForPackage(pkgname);
        if (intent != null)
            mContext.startActivity(intent);
    }

    public static void killProcessSelf(){
        Log.d(TAG, "-xr- java killProcessSelf");

        int myPid = android.os.Process.myPid();
        // Kills this process, including the Unity player it hosts, so the call does not return.
        android.os.Process.killProcess(myPid);
        System.exit(0);
    }

    private static boolean isHi3796() {
        // Exact model string, compared case-insensitively; every other model gives false.
        boolean ishi = "HiSTBAndroid Hi3796CV300".equalsIgnoreCase(Build.MODEL);
        Log.d(TAG, "-xr- java isHi3796:" + ishi);
        return ishi;
    }

    /**
     * Returns -1 until USBBroadcastReceiver records an attach (1) or a detach (0).
     */
    public static int getUSBEventStatus() {
        // The field is overwritten from GetAllApps on each call, so it only reflects the last
        // poll.
        mUSBDeviceStatus = GetAllApps.mUSBDeviceStatus;
        Log.d(TAG, "-xr- java getUSBEvent:" + mUSBDeviceStatus);
        return mUSBDeviceStatus;
    }

}
