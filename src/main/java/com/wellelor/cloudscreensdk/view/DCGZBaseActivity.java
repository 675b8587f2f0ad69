package com.wellelor.cloudscreensdk.view;

import android.app.Activity;
import android.os.Bundle;

import com.wellelor.cloudscreensdk.tools.AppManager;

/**
 * Base of the SDK's screens: each one is held by AppManager while it is open.
 */
public class DCGZBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().removeActivity(this);
    }
}
