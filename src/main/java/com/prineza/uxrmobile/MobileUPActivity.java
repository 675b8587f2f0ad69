package com.prineza.uxrmobile;

import android.app.Activity;

/**
 * Base of the glasses activity that a Unity app runs.
 */
public abstract class MobileUPActivity extends Activity {

    protected abstract void showMainActivity(String deviceKey);
}
