/*
 * Bridge object exposed to WebView JavaScript that forwards page requests to listeners registered
 * by the host. dismiss is posted to the thread that built the object, through a Handler, while
 * setTabbarVisible calls its listener directly on the JavaScript bridge thread.
 */
package com.wellelor.cloudscreensdk.tools;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Handler;
import android.webkit.JavascriptInterface;

public class WebJavascriptInterface {

	public interface onToggleTabbarVisibilityListener {
		void setTabbarVisible(boolean isVisible);
	};

	onToggleTabbarVisibilityListener _onToggleTabbarVisibilityListener;

	Activity context;
	Handler mainThreadHandler;
	public WebJavascriptInterface(Activity activity) {
		this.context = activity;
		// A Handler with no arguments binds to the constructing thread's Looper, so this object
		// has to be created on the main thread for dismiss to reach the UI.
		mainThreadHandler = new Handler();
	}

	public Activity getActivity() {
		return context;
	}

	public FragmentManager getFragmentManager() {
		return context.getFragmentManager();
	}

	String cameraCallback;
	int allUpload = 0;
	boolean firstUploading, secondUploading;
	
	public static interface RequestDismissListener {
		void onRequestDismiss(String args);
	}
	public static interface RequestLoadUrlListener {
		void onRequestLoadUrl(String url);
	}
	RequestDismissListener onRequestDismissListener;
	RequestLoadUrlListener onRequestLoadUrl;
	public void setOnRequestDismissListener(RequestDismissListener l) {
		onRequestDismissListener = l;
	}
	public void setOnRequestLoadUrlListener(RequestLoadUrlListener l) {
		onRequestLoadUrl = l;
	}
	/**
	 * Does nothing when no load-URL listener is registered.
	 */
	void requestLoadUrl(String url){
		if (onRequestLoadUrl != null) {
			onRequestLoadUrl.onRequestLoadUrl(url);
		}
	}
	@JavascriptInterface
	public void dismiss(final String result){
		// Without a registered listener, the dismiss call from JavaScript is dropped.
		if (onRequestDismissListener != null) {
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					onRequestDismissListener.onRequestDismiss(result);
				}
			});

		}
	}


	public void setToggleTabbarVisibilityListener(onToggleTabbarVisibilityListener l) {
		_onToggleTabbarVisibilityListener = l;
	}

	/**
	 * This runs on the JavaScript bridge thread, so a listener that touches views must switch to
	 * the main thread itself.
	 */
	@JavascriptInterface
	public void setTabbarVisible(boolean isVisible) {
		if (_onToggleTabbarVisibilityListener != null)
			_onToggleTabbarVisibilityListener.setTabbarVisible(isVisible);
	}
	
}
