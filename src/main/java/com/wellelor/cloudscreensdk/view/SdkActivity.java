/*
 * Error screen that shows a non-cancelable dialog with a message taken from the intent, or a
 * default text. Pressing the confirm button dismisses the dialog and hands exit handling to
 * AppManager.AppExit. exitApp is a separate exit path that starts a home screen or launcher and
 * then ends the process.
 */
package com.wellelor.cloudscreensdk.view;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.wellelor.cloudscreensdk.tools.AppManager;

public class SdkActivity extends DCGZBaseActivity {
	String message = "发生了错误";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default message is kept unless the caller supplies a "message" extra.
		if (getIntent().hasExtra("message"))
			message = getIntent().getStringExtra("message");
		// Because the dialog cannot be cancelled, the confirm button is the only way out of this
		// screen.
		new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						exitThroughAppManager();
					}
				}).show();
	}

	private void exitApp() {
		// Devices whose manufacturer string contains the marker go to the home screen or, on very
		// old API levels, restart the package; all other devices start a fixed launcher component.
		// Every branch ends with System.exit(0).
		if (Build.MANUFACTURER.toLowerCase().contains("bestv")) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				System.exit(0);
			} else {
				ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				manager.restartPackage(getPackageName());
				System.exit(0);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(new ComponentName("com.amt.launcher_gz",
					"com.amt.launcher_gz.MainActivity"));
			startActivity(intent);
			System.exit(0);
		}
	}

	private void exitThroughAppManager() {
		AppManager.getAppManager().AppExit(this);
	}
}
