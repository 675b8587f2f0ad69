/*
 * Registers launcher-visible apps with Robolectric's package manager and fires package-change
 * broadcasts, so the plugin tests can build and update their app lists.
 */
package com.prineza.uxrplugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/** Installs launcher apps in Robolectric's package manager and sends the package broadcasts. */
public class Launchers {
    /**
     * The mode, when given, goes into application meta-data under one key, and null leaves
     * metaData unset. The activity is always named pkg plus ".Main". Its intent filter holds
     * ACTION_MAIN plus each given category, so a HOME or CARDBOARD category decides which queries
     * find it.
     */
    public static ComponentName install(Context context, String pkg, String label, int flags, String mode, String... categories) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        app.flags = flags;
        if (mode != null) {
            app.metaData = new Bundle();
            app.metaData.putString("com.samsung.android.vr.application.mode", mode);
        }
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.applicationInfo = app;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(info);
        packages.addOrUpdateActivity(activity);
        // A 48 by 48 BitmapDrawable serves as the icon, so code that needs a bitmap-backed icon
        // accepts the app.
        packages.setUnbadgedApplicationIcon(pkg, new BitmapDrawable(context.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        ComponentName component = new ComponentName(pkg, activity.name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) {
            filter.addCategory(category);
        }
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    public static void broadcast(Context context, String action, String pkg) {
        // The package name travels in a package: data URI, as in platform package broadcasts.
        // Idling delivers the broadcast before this returns.
        context.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
