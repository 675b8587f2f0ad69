/*
 * Sorts an installed package into a family code by asking PackageManager about it. The Context
 * constructor stores the context and package manager in static fields that every static check
 * reads. So one instance must be built with a Context before those checks run, and each later
 * construction replaces them for all callers. getAppFamilyByPkName tests VR-only meta-data first,
 * then a cardboard-category launcher activity, then the system flag, and falls back to
 * appFamily_other; it never returns appFamily_unknown or appFamily_max.
 */
package com.prineza.uxrplugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class AppFamily {

    private static final String TAG = "SVRLauncherPlugin";
    public static final int appFamily_unknown = 0;
    public static final int appFamily_system = 1;
    public static final int appFamily_ovr = 2;
    public static final int appFamily_gvr = 3;
    public static final int appFamily_other = 4;
    public static final int appFamily_max = 5;

    /**
     * Shared by all instances; only readMetaDataFromApplication uses mPackageManager directly.
     */
    private static PackageManager mPackageManager;
    private static Context mContext;


    public AppFamily(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
    }

    /**
     * Leaves the static fields as an earlier Context construction set them, or null if none
     * happened.
     */
    public AppFamily() {
    }

    public  int getAppFamilyByPkName(String packagename) {

        // Order decides ties: a VR-only package that is also a system app is reported as
        // appFamily_ovr.
        if (isOvrAppByPkName(packagename)) return appFamily_ovr;
        else if (isGvrAppByPkName(packagename)) return appFamily_gvr;
        else if (isSystemAppByPkName(packagename)) return appFamily_system;
        else return appFamily_other;

    }

    /**
     * Resolves the package's launcher MAIN activities and returns true only if the first match
     * belongs to it and carries FLAG_SYSTEM, so a system package without a launcher activity gives
     * false.
     */
    static public boolean isSystemAppByPkName(String appPackageName) {

        final PackageManager packageManager = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(appPackageName);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list.size() > 0) {
            ResolveInfo info = list.get(0);
            if (info.activityInfo.packageName.equals(appPackageName)) {
                if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    static  public boolean isOvrAppByPkName(String appPackageName) {

        String mode = readMetaDataFromApplication(appPackageName, "com.samsung.android.vr.application.mode");
        // Only the exact value "vr_only" counts; a missing key gives null and false.
        if ((mode != null) && (mode.equals("vr_only"))) {
            // This is a samsung VR app
            return true;
        } else {
            // This is not a samsung VR app
            return false;
        }
    }

    static  public boolean isGvrAppByPkName(String appPackageName) {

        final PackageManager packageManager = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A match needs both the launcher and the cardboard category on the same activity.
        intent.addCategory("com.google.intent.category.CARDBOARD");
        intent.setPackage(appPackageName);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list != null && list.size() > 0) {
            ResolveInfo resolveInfo = list.get(0);
            if (resolveInfo.activityInfo.packageName.equals(appPackageName)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns null when the package is not installed (logged), has no meta-data bundle, or lacks
     * the key.
     */
    static private String readMetaDataFromApplication(String appPackageName, String name) {
        try {
            ApplicationInfo ai = mPackageManager.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
            if (ai != null) {
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    String value = bundle.getString(name);
                    return value;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "meta-data exception");
        }
        return null;
    }
}
