/*
 * Update prompt that reads a callback tag, an isMust flag and a serialized Update from its intent
 * and fills in the version, time, description and icon. isMust "1" means forced: the secondary
 * button, the back-press path and onDestroy all exit through AppManager. "-1" hides the layout and
 * shows a non-cancelable offline notice. Any other value, including null, is treated as optional.
 * The update button starts an ApkInstallTask with force set to false.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelor.cloudscreensdk.R;
import com.wellelor.cloudscreensdk.tools.ApkInstallTask;
import com.wellelor.cloudscreensdk.tools.AppManager;
import com.wellelor.cloudscreensdk.tools.Update;

public class UpdateActivity extends DCGZBaseActivity {
	TextView textDetail; // 更新内容
	TextView appVersion; // app版本号
	TextView appTime; // app更新时间

	ImageView appIcon; // app图标

	Button nowUpdate; // 立即更新
	Button delayUpdate; // 延后更新

	String callback;
	/**
	 * The values "1", "0" and "-1" change the behavior; anything else acts like "0".
	 */
	String isMust; // 是否强制更新
	Update update;
	LinearLayout updateLy; // 根控件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_activity_main);
		callback = getIntent().getStringExtra("callback");
		isMust = getIntent().getStringExtra("isMust");
		// This may be null, in which case the text fields stay empty and the update button does
		// nothing.
		update = (Update) getIntent().getSerializableExtra("data");
		textDetail = findViewById(R.id.app_version_des);
		appTime = findViewById(R.id.app_time);
		appVersion = findViewById(R.id.app_version);
		appIcon = findViewById(R.id.app_icon);
		nowUpdate = findViewById(R.id.btn_agree_high_opion);
		delayUpdate = findViewById(R.id.btn_cancle_high_opion);
		updateLy = findViewById(R.id.update_ly);

		if (isMust != null) { //根据是否强制升级,设置按钮初始文字
			if (isMust.equals("1")) {
				delayUpdate.setText("退出");
			} else if (isMust.equals("0")) {
				delayUpdate.setText("稍后再说");
			} else if (isMust.equals("-1")) {// 应用被下线
				// The layout is hidden so that only the offline dialog is visible; its button
				// exits the app.
				updateLy.setVisibility(View.GONE);
				new AlertDialog.Builder(this)
						.setMessage("应用已被下线").setTitle("通知")
						.setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								exitThroughAppManager();
							}
						}).show();
			} else {
				delayUpdate.setText("稍后再说");
			}
		} else {
			delayUpdate.setText("稍后再说");
		}

		// Starting with focus on the update button makes it the default choice for key navigation.
		nowUpdate.requestFocus();
		appIcon.setImageBitmap(Update.getBitmap(this));
		if (update != null) {
			textDetail.setText(update.detail + "");
			appTime.setText("时间：" + update.UpdateTime);
			appVersion.setText("版本：" + update.version);
		}
		delayUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For a forced update, declining ends the app instead of returning to the caller.
				if (isMust != null && isMust.equals("1")) {// 强制更新
					exitThroughAppManager();
				} else {
					// For an optional update, RESULT_OK is returned so the caller can continue.
					setResult(RESULT_OK);
					finish();
				}

			}
		});
		nowUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// force false means the install alerts close without any further action.
				if (update != null)
					new ApkInstallTask(UpdateActivity.this, update.file, false).execute();
			}
		});
	}

	@Override
	public void onBackPressed() { //设置返回按钮 响应事件
		// When callback is "start", back press returns RESULT_OK, which is the same as declining
		// an optional update.
		if (callback != null && callback.equals("start")) {
			setResult(RESULT_OK);
			finish();
		} else {
			if (isMust != null && isMust.equals("-1")) {
				updateLy.setVisibility(View.GONE);
				exitThroughAppManager();
			} else {
				// Any other back press reports RESULT_CANCELED to the caller.
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A forced update also exits when the activity is destroyed, so finishing the screen
		// cannot bypass the update.
		if (isMust != null && isMust.equals("1")) {
			exitThroughAppManager();
		}
	}

	@SuppressWarnings("deprecation")
	private void exitApp() {
		// This is the same exit path as in SdkActivity: a home screen or restart for the marked
		// manufacturer, a fixed launcher otherwise, then System.exit(0).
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
