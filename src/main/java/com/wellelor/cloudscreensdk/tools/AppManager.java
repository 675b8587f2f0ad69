/*
 * Keeps one process-wide stack of SDK activities, filled and emptied by their create and destroy.
 * AppExit finishes each one and then kills the current process.
 */
package com.wellelor.cloudscreensdk.tools;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Holds the SDK's open activities, so that AppExit can close them all and end the process.
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final Stack<Activity> activityStack = new Stack<Activity>();

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public void AppExit(Context context) {
        // The loop runs over a copy, so removals made from a finishing activity's onDestroy cannot
        // disturb it.
        for (Activity activity : new ArrayList<Activity>(activityStack)) {
            activity.finish();
        }
        activityStack.clear();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
