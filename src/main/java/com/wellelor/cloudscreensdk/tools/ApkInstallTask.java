/*
 * Downloads an APK from a URL into the app cache as update.apk on a background thread, shows a
 * horizontal progress dialog during the download, then hands the file to the system package
 * installer. onPreExecute clears any old file and shows the dialog. doInBackground streams the
 * bytes and reports percentages through onProgressUpdate. onPostExecute checks the outcome and
 * either shows an alert or starts the install. The filepath field is shared state: setting it to
 * null in an earlier step marks the run as failed.
 */
package com.wellelor.cloudscreensdk.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;

import com.wellelor.cloudscreensdk.auth.Server;
import com.wellelor.cloudscreensdk.model.ResultCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载Apk文件到缓存目录，安装apk
 * 
 */
public class ApkInstallTask extends AsyncTask<Void, Integer, Void> {

	/**
	 * Created in onPreExecute, then updated and dismissed in later callbacks, which rely on it
	 * having been shown.
	 */
	private ProgressDialog progress;

	private	String filepath;

	private boolean force; //是否为强制升级
	private String url; //下载的apk url
	private Context context;

	public ApkInstallTask(Context context, String url,boolean force) {
		this.context = context;
		this.url = url;
		this.force = force;

		// Every task writes to this same fixed file in the cache directory, overwriting any
		// earlier download.
		filepath = new File(context.getCacheDir(), "update.apk").getAbsolutePath();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A leftover file must be deleted first because onPostExecute treats any existing file as
		// a successful download.
		try {
			File file = new File(filepath);
			if (file.exists()) {
				file.delete();
			}
			progress = new ProgressDialog(context);
			progress.setTitle("正在下载，请稍候");
			progress.setMax(100);
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
			progress.setIndeterminate(false);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.show();
		} catch (Exception ex) {
			ex.printStackTrace();
			filepath = null;
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no install is
			// attempted.
			cancel(true);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progress.dismiss();

		// A null path comes from an exception in onPreExecute or doInBackground; a missing file
		// means nothing was written.
		if (filepath == null || !new File(filepath).exists()) {
			alertDownloadFailed();
		} else {
			// Records the finished download with type "2" before installing; the server reply is
			// ignored.
			uploadDownLog(Update.getPackageName(context)+"","2");
			try {
				// Makes the cached file readable by the installer; this catch only runs if the
				// command cannot be started.
				String chmod = "chmod 755 " + filepath;
				Runtime.getRuntime().exec(chmod);
			} catch (Exception ex) {
				ex.printStackTrace();
				alertChangePermissionFailed();
				return;
			}

			Intent intent = new Intent();
			// NEW_TASK is set because the stored context is not required to be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);

			intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// values[0] is the percentage computed in doInBackground, in the range 0 to 100.
		progress.setProgress(values[0]);
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			URL downloadUrl = new URL(url);
			URLConnection connection = downloadUrl.openConnection();
			connection.connect();

			// This is -1 when the server sends no length, and then no progress is published.
			int lengthOfFile = connection.getContentLength();
			// download the file
			InputStream input = new BufferedInputStream(downloadUrl.openStream());
			OutputStream output = new FileOutputStream(filepath);

			byte data[] = new byte[1024];
			long total = 0;
			int count;

			while ((count = input.read(data)) != -1) {
				// total is a long, so total * 100 does not overflow; for example, 1024 of 2048
				// bytes gives 50.
				total += count;
				// publishing the progress, when the length is known....
				if (lengthOfFile > 0)
					publishProgress((int) (total * 100 / lengthOfFile));
				// writing data to file
				output.write(data, 0, count);
			}

			// flushing output
			output.flush();
			// closing streams
			output.close();
			input.close();

		} catch (Exception ex) {
			// Clearing the path makes onPostExecute show the download-failed dialog even if a
			// partial file exists.
			filepath = null;
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Non-cancelable alert shown when no downloaded file is found after the task.
	 */
	private void alertDownloadFailed() {
		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle("下载失败")
				.setMessage("无法完成下载，请稍后再试").setCancelable(false)
				.setNeutralButton("确定", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (force) {
								}
							}
						})
				.create().show();
	}

	private void alertChangePermissionFailed() {
		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle("安装失败")
				.setMessage("修改权限失败，无法启动安装过程").setCancelable(false)
				.setNeutralButton("确定", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (force) {
								}
							}
						})
				.show();
	}

	/**
	 * Offers to open the application settings screen, or to dismiss the prompt.
	 */
	private void alertLimitedBySecurePermission() {
		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle("权限受限")
				.setCancelable(false)
				.setMessage("需要在设置中开启“安装非电子市场提供的应用程序”")
				.setNeutralButton("现在设置", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
								context.startActivity(intent);
								dialog.dismiss();
							}
						})
				.setNegativeButton("暂不设置", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (force) {
								}
							}
						})
				.create().show();
	}

	/**
	 * The second argument becomes the download URL, and force is set to true.
	 */
	public static ApkInstallTask createInstallApkTast(Activity act, String filepath) {
		return new ApkInstallTask(act, filepath,true);
	}


	/**
	 * Sends the package name and event type to the "recordappdown" endpoint with an empty
	 * callback, so any failure is not reported.
	 */
	private void uploadDownLog(String packagename,String type){
		Map<String, Object> params = new HashMap<>();
		params.put("PackageName", packagename);
		params.put("type",type);
		Server.httpGet("recordappdown", params, new ResultCallback() {
			@Override
			public void onResult(final Boolean success, String msg, final String data) {

			}
		});
	}
}
