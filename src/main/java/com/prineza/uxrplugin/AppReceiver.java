/*
 * Handles package broadcasts and keeps the shared GetAllApps.mAppModelList in step, notifying a
 * Unity game object with each entry as JSON. On install of an unlisted package it builds an
 * AppModel with label, saved icon path, icon size and family, appends it, and sends
 * MessageAppInstalled. On removal it finds the first entry with that package, removes it and sends
 * MessageAppUnInstalled; replacement is only logged. The static pm, icon and removeAppModel carry
 * state from one helper call to the next, so the helpers depend on the order in which onReceive
 * calls them.
 */
package com.prineza.uxrplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class AppReceiver extends BroadcastReceiver {
    private static final String TAG = "SVRLauncherPlugin";
    /**
     * Set as a side effect of getIconUri and getAppIcon; onReceive reads its size after getIconUri
     * has loaded it.
     */
    private static Drawable icon = null; //应用图标
    private static PackageManager pm = null;
    private static AppModel newAppModel = null;
    private static AppModel removeAppModel = null;
    /**
     * Computed once, when the class loads.
     */
    private static final String ICON_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/launcher_icon/";

    /**
     * Receiver object and method names for UnitySendMessage.
     */
    String gameObj  = "Launcher Controller";
    String unityCallbackInstalled = "MessageAppInstalled";
    String unityCallbackUnInstalled = "MessageAppUnInstalled";

    /**
     * The package broadcasts this receiver handles.
     */
    public static IntentFilter newIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry package: URIs, so without this scheme the filter matches none
        // of them.
        filter.addDataScheme("package");
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Refreshed on each broadcast because the helper methods read the static pm.
        pm = context.getPackageManager();
        AppFamily appFamily =new AppFamily(context);
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)) {
            // For a URI "package:com.example.app" this yields "com.example.app".
            String installSuc = intent.getData().getSchemeSpecificPart();
            Log.d(TAG, "AppReceiver: install succeed " + installSuc);
            if(isNewAppByPkName(installSuc)) {
                // This log line also calls getAppName and getIconUri, so the icon is loaded and
                // saved once here and again below.
                Log.d(TAG, "AppReceiver:ACTION_PACKAGE_ADDED appname "+getAppName(installSuc)+"iconuri "+getIconUri(installSuc));
                int family = appFamily.getAppFamilyByPkName(installSuc);
                // Java evaluates arguments left to right, so getIconUri sets icon before
                // icon.getMinimumHeight() and getMinimumWidth() read it.
                newAppModel = new AppModel(installSuc, getAppName(installSuc), getIconUri(installSuc), icon.getMinimumHeight(), icon.getMinimumWidth(),family);
                GetAllApps.mAppModelList.add(newAppModel);
                Log.d(TAG, "load  apps new size: " + GetAllApps.mAppModelList.size());
                String json_str = GetAllApps.mGson.toJson(newAppModel);
                Log.d(TAG, "AppReceiver: json ACTION_PACKAGE_ADDED"+json_str);
                UnityPlayer.UnitySendMessage(gameObj, unityCallbackInstalled, json_str);
                Log.d(TAG, "AppReceiver: json ACTION_PACKAGE_ADDED UnitySendMessage over");

            }

        } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REMOVED)) {
            String unSuc = intent.getData().getSchemeSpecificPart();
            Log.d(TAG, "AppReceiver: uninstall succeed " + unSuc);
            // Only logs; the list is changed by the branch below.
            if(!isNewAppByPkName(unSuc)) {
                Log.d(TAG, "AppReceiver: !isNewAppByPkName ");
            }
            // Sets removeAppModel as a side effect, and the following lines remove and send that
            // entry.
            if(isRemoveAppByPkName(unSuc)) {
                // AppModel does not override equals, so this removes the same instance the search
                // found.
                GetAllApps.mAppModelList.remove(removeAppModel);
                Log.d(TAG, "load  apps new size: " + GetAllApps.mAppModelList.size());
                String json_str = GetAllApps.mGson.toJson(removeAppModel);
                Log.d(TAG, "AppReceiver: json ACTION_PACKAGE_REMOVED"+json_str);
                UnityPlayer.UnitySendMessage(gameObj, unityCallbackUnInstalled, json_str);

            }


        } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REPLACED)) {
            // The list is left unchanged on replacement.
            String replaceSuc = intent.getData().getSchemeSpecificPart();
            Log.d(TAG, "AppReceiver: repleace succeed " + replaceSuc);

        }

    }

    /**
     * Returns "defaultLabelName" if the package cannot be found.
     */
    public String getAppName(String packname) {

        String appName = "defaultLabelName"; //应用名
        try {
            ApplicationInfo info = pm.getApplicationInfo(packname, 0);
            appName = info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appName;
    }


    /**
     * If the lookup fails, returns whatever the static icon already held.
     */
    public Drawable getAppIcon(String packname) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packname, 0);
            icon = info.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }


     /**
      * Saves the icon as PNG under ICON_FOLDER via GetAllApps.saveBitmap and returns the file's
      * absolute path; it returns null when there is no icon, when the drawable is not a
      * BitmapDrawable, or when saving returns null.
      */
     public String getIconUri(String packname) {

        try {
            ApplicationInfo info = pm.getApplicationInfo(packname, 0);
            icon = info.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(icon == null) {
            Log.d(TAG, "icon == null:" + packname);
            return null;
        }
        if(icon instanceof BitmapDrawable) {
            Bitmap iconBitmap =((BitmapDrawable)icon).getBitmap();
            File iconFile =GetAllApps.saveBitmap(iconBitmap, ICON_FOLDER, packname, Bitmap.CompressFormat.PNG);
            return iconFile == null ? null : iconFile.getAbsolutePath();
        }else {
            Log.d(TAG, "not BitmapDrawable:" + packname);
            return null;
        }
    }

    /**
     * Linear scan; returns false at the first entry with the same package name.
     */
    public static boolean isNewAppByPkName(String pkName){

        for (AppModel appModel : GetAllApps.mAppModelList) {
            if (appModel.packageName.equals(pkName)) {
                Log.d(TAG, "already exists:" + appModel.packageName);
                return false;
            }
        }
        Log.d(TAG, "isNewAppByPkName: "+pkName);
        return true;
    }

    public static boolean isRemoveAppByPkName(String pkName){
        // Cleared first so that a miss leaves it null rather than holding an earlier match.
        removeAppModel = null;
        int index = -1;
        int size = GetAllApps.mAppModelList.size();
        Log.d(TAG, "removeAppByPkName:  current size " + size);
        for (int i = 0; i < size; i++) {
            if (pkName.equals(GetAllApps.mAppModelList.get(i).packageName)) {
                index = i;
                removeAppModel = GetAllApps.mAppModelList.get(index);
                Log.d(TAG, "app to remove:" + removeAppModel.packageName);
                return true;
            }
        }
        return false;
    }


}
