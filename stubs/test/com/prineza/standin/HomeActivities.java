/*
 * Adds every activity that resolves MAIN with category HOME to outActivities. It then returns the
 * component of the first preferred-activity filter that carries HOME, or null when no filter does.
 */
package com.prineza.standin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android system's home-activity lookup, which Robolectric leaves empty: lists
 * the installed MAIN/HOME activities and answers the preferred one, as the system does. Listed in
 * robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HomeActivities extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected ComponentName getHomeActivities(List<ResolveInfo> outActivities) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        outActivities.addAll(pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0));
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        List<ComponentName> names = new ArrayList<ComponentName>();
        pm.getPreferredActivities(filters, names, null);
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).hasCategory(Intent.CATEGORY_HOME)) {
                return names.get(i);
            }
        }
        return null;
    }
}
