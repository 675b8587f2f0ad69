/*
 * Changes which activity handles the home intent by calling hidden PackageManager methods through
 * reflection, and records a default launcher in persistent system properties. switchLauncher asks
 * listHomeActivitys for every home activity, registers them all as candidates with the chosen
 * component preferred, then fires a home intent so the new launcher comes up. Failures are logged
 * and swallowed, so callers get no error signal.
 */
package com.prineza.uxrplugin.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class LauncherUtil {

    private static final String TAG = "LauncherUtil";

    public static void switchLauncher(Context ctx, final ComponentName mDefLauncher) {
        PackageManager pm = ctx.getPackageManager();
        Log.d(TAG, "switch launcher " + mDefLauncher);
        try {
            Class clazz = Class.forName("android.content.pm.PackageManager");
            // The hidden method is looked up by its exact four-parameter signature; if the
            // platform lacks it, getMethod throws and the whole switch is skipped.
            Method replacePreferredActivity = clazz.getMethod("replacePreferredActivity",
                    IntentFilter.class, int.class, ComponentName[].class, ComponentName.class);
            // The filter matches MAIN with HOME and DEFAULT, the same shape the home intent fired
            // below resolves against.
            IntentFilter ift = new IntentFilter(Intent.ACTION_MAIN);
            ift.addCategory(Intent.CATEGORY_HOME);
            ift.addCategory(Intent.CATEGORY_DEFAULT);
            List<ResolveInfo> infos = new ArrayList<>();
            listHomeActivitys(ctx, infos);
            if (infos.size() > 0) {
                // Every home candidate goes into the set so the preference covers all of them; a
                // ResolveInfo without activityInfo leaves a null slot in the array.
                ComponentName[] mHomes = new ComponentName[infos.size()];
                for (int i = 0; i < infos.size(); i++) {
                    ResolveInfo info = infos.get(i);
                    ActivityInfo ai = info.activityInfo;
                    if (ai != null) {
                        mHomes[i] = new ComponentName(ai.packageName, ai.name);
                        Log.d(TAG, "launcher:" + mHomes[i]);
                    }
                }
                replacePreferredActivity.setAccessible(true);
                replacePreferredActivity.invoke(pm, ift, IntentFilter.MATCH_CATEGORY_EMPTY, mHomes, mDefLauncher);

                // switch to new home
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK is needed because ctx may not be an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } else {
                Log.e(TAG, "get home resolve info empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            e.printStackTrace();
        }
    }

    /**
     * Fills outs with the installed home activities and returns the hidden call's result cast to
     * ComponentName, or null when reflection fails.
     */
    public static ComponentName listHomeActivitys(Context ctx, List<ResolveInfo> outs) {
        PackageManager pm = ctx.getPackageManager();
        Object mDefLauncher = null;
        try {
            Class clazz = Class.forName("android.content.pm.PackageManager");
            Method getHomeActivities = clazz.getMethod("getHomeActivities", List.class);
            getHomeActivities.setAccessible(true);
            mDefLauncher = getHomeActivities.invoke(pm, outs);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            e.printStackTrace();
        }

        return (ComponentName) mDefLauncher;
    }

    public static void setDefLauncher(final String activity, final String packageName) {
        // Persist keys survive reboot; a rejected write is silently dropped by
        // PropertiesUtils.set.
        PropertiesUtils.set("persist.boot.defaultactivity", activity);
        PropertiesUtils.set("persist.boot.defaultlauncher", packageName);
    }

    public static boolean isInfinityLauncher() {
        String def = PropertiesUtils.get("persist.boot.defaultlauncher");
        // A missing property gives null, and calling equals on the literal turns that into false
        // instead of throwing.
        return "com.rokid.glass.infinitylauncher".equals(def);
    }

}
