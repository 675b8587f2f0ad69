/*
 * Hosts a payment web page in a WebView, watches a payment order, and reports the result through
 * the static callBack before closing. onCreate sets up the views and the WebView first, then
 * starts polling when an orderNo extra is present, and finally loads either inline HTML or a URL
 * with auth headers. Polling goes getPayResult, then resultCallback, then a 3-second TimerTask
 * that calls getPayResult again, until a final status or a failure ends it. Back presses, page
 * close requests, the JavaScript bridge "app" and payment app links all finish the activity, and
 * most of them report "未支付" through callBack first.
 */
package com.wellelor.cloudscreensdk.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wellelor.cloudscreensdk.R;
import com.wellelor.cloudscreensdk.auth.Digest;
import com.wellelor.cloudscreensdk.auth.Server;
import com.wellelor.cloudscreensdk.model.ResultCallback;
import com.wellelor.cloudscreensdk.tools.WebJavascriptInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class WebActivity extends DCGZBaseActivity {
    View progressView;
    WebView webView;
    View cover;
    /**
     * Counts taps on the cover view. It resets to 0 after the seventh tap and whenever a page
     * finishes loading.
     */
    int coverClickCount;
    TextView textTitle;
    String defaultTitle;
    /**
     * Set to "payStr=" plus the params extra when a URL is loaded, so a missing extra gives
     * "payStr=null".
     */
    String params;
    String orderNo;
    long StartTime;
    long endLoadTime;
    /**
     * The pending re-query task. The previous task is cancelled before a new one is stored, so at
     * most one scheduled poll is tracked at a time.
     */
    TimerTask timerTask;
    boolean isActiviting = false;//当前界面引起的跳转对话框窗口在前方，而不是本界面在前方，要设为false
    /**
     * When true, back actions always close the page instead of stepping back through the WebView
     * history.
     */
    boolean report = false;
    /**
     * Defaults to 1 when the intent has no "tag" extra.
     */
    int tag = 0;
    /**
     * Holds {"orderNo": ...} for this activity; every poll, including the timer-driven ones,
     * serialises this same object.
     */
    JSONObject jsonObject = new JSONObject();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web);
        // Must run before Server.token is read for the request headers and before getPayResult
        // posts its query.
        Server.init(this);
        // 设置状态栏透明
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        Intent intent = getIntent();
        findViewById(R.id.btn_back).setOnClickListener(onBackClick);
        webView = findViewById(R.id.webview);
        textTitle = findViewById(R.id.text_title);
        progressView = findViewById(R.id.progress_loading);
        cover = findViewById(R.id.cover);
        // The settings, the JavaScript bridge and the clients have to be installed before any
        // loadUrl or loadData call below, or the first page would load without them.
        setupWebView();
        cover.setOnClickListener(onCoverClick);
        findViewById(R.id.btn_reload).setOnClickListener(onReloadClick);

        tag = intent.getIntExtra("tag", 1);
        orderNo = intent.getStringExtra("orderNo");
        if (orderNo != null) {
            // 有订单号时开始查询支付结果，未支付时 resultCallback 每3秒再查
            jsonObject.put("orderNo", orderNo);
            getPayResult(jsonObject.toJSONString(), resultCallback);
        }
        // Inline HTML takes priority: when "data" is present, any "url" extra is ignored.
        String data = intent.getStringExtra("data");
        if (data != null)
            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        else if (intent.hasExtra("url")) {
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("source", "ct_isale");
            // Every URL load from onCreate carries these two headers; loads requested through the
            // JavaScript bridge send none.
            extraHeaders.put("Authorization", Server.token);
            String url = intent.getStringExtra("url");
            params = "payStr=" + intent.getStringExtra("params");

            webView.loadUrl(url, extraHeaders);
        }
        if (intent.hasExtra("title"))
            defaultTitle = intent.getStringExtra("title");
        if (intent.getBooleanExtra("hideBanner", false))
            findViewById(R.id.group_banner).setVisibility(View.GONE);

        // 能否回退
        report = intent.getBooleanExtra("report",false);

        Log.e("test", "tag:"+tag+"--"+ orderNo);
        Log.e("test","WebAty所在线程："+"--"+ Process.myPid() +"--"+ Process.myTid()+"--"+ Thread.currentThread().getName());
    }

    /**
     * isPaySuccess receives the query's success flag, not the payment outcome: payStatus 1 and 2
     * both arrive as true, so a receiver must read payStatus from other to tell them apart.
     */
    public static interface CallBack {
        public void onResult(Boolean isPaySuccess, String message, String other);
    }

    /**
     * Static, so it is shared by every WebActivity instance and outlives any single one; it must
     * be set before a result arrives, or that result is silently dropped.
     */
    public static CallBack callBack;

    // 查询支付结果
    public void getPayResult(String param, ResultCallback callback) {
        // orderNo
        JSONObject jsonObject = JSONObject.parseObject(param);
        // param must be a JSON string containing orderNo; only that one key is forwarded to the
        // server.
        String payOrderNo = jsonObject.getString("orderNo");

        // 传过来的应该是个json字符串，需要拿出来orderNo

        Map treeMap = new TreeMap();
        treeMap.put("orderNo",payOrderNo);

        HashMap<String, Object> hashMap = new HashMap<>();
        // For orderNo "A1", the map serialises to {"orderNo":"A1"}, and that string is encrypted
        // with Digest.encryptAES and sent as orderNoStr.
        hashMap.put("orderNoStr", Digest.encryptAES(JSON.toJSONString(treeMap)));

        Log.e("test","getPayResult:"+param);
        // Both branches forward the server result to callback unchanged, so the caller decides
        // what success and failure mean.
        Server.httpPost("sdk/payStatus", hashMap , new ResultCallback() {
            @Override
            public void onResult(Boolean isSuccess, String msg, String extra) {
                if (isSuccess) {
                    callback.onResult(isSuccess, msg, extra);
                } else {
                    callback.onResult(isSuccess, msg, extra);
                }
            }
        });
    }

    public static void setCallBack(CallBack call) {
        Log.e("test","WebAty设置回调线程："+"--"+ Process.myPid() +"--"+ Process.myTid()+"--"+ Thread.currentThread().getName());
        callBack = call;
    }

    /**
     * Drives the polling loop: a status of 0 re-queries after 3 s, 1 or 2 reports and closes, and
     * a failed query reports and closes as well.
     */
    public ResultCallback resultCallback = new ResultCallback() {
        @Override
        public void onResult(Boolean isSuccess, String msg, String extra) {
            Log.e("test", "getPayResult:" + isSuccess + "--" + msg + "--" + extra);
            if (isSuccess) {
                // 查询成功了，判断是什么状态，未支付的话，3秒后再查

                // 解析获得支付状态
                int payStatus = JSONObject.parseObject(extra).getInteger("payStatus");

                Log.e("test", "getPayResult:payStatus:" + payStatus + "--" + callBack);
                switch (payStatus) {
                    // Status 0 is treated as not yet paid, so the next query is scheduled.
                    case 0:
                        if(timerTask != null)
                            timerTask.cancel();
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // TimerTask runs on the Timer's own thread, so the next query is
                                // posted back to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getPayResult(jsonObject.toJSONString(), resultCallback);
                                    }
                                });
                            }
                        };
                        // A fresh Timer is created for each poll; with a 3000 ms delay, a payment
                        // that settles after 7 s is seen on roughly the third follow-up query.
                        new Timer().schedule(timerTask, 3000);
                        break;
                    case 1:
                        if (callBack != null) {
                            callBack.onResult(isSuccess, msg, extra);
                        }
                        finish();
                        break;

                    case 2:
                        if (callBack != null) {
                            callBack.onResult(isSuccess, msg, extra);
                        }
                        finish();
                        break;

                    // Any other status schedules nothing, so polling stops while the page stays
                    // open.
                    default:
                        break;
                }
            } else {
                if (callBack != null) {
                    callBack.onResult(isSuccess, msg, extra);
                }
                finish();
            }
        }
    };

    View.OnClickListener onReloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.reload();
        }
    };

    View.OnClickListener onCoverClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            coverClickCount++;
            // On the seventh tap, before the page finishes loading, a modal hint dialog is shown
            // and counting restarts from zero.
            if (coverClickCount >= 7) {
                coverClickCount = 0;
                new AlertDialog.Builder(WebActivity.this).setMessage("加载过程中请耐心等候，不要乱戳屏幕。实在太慢的话请检查下你的网络。")
                        .setCancelable(false).setPositiveButton("我知道了", null)
                        .show();
            }
        }
    };
    View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 没有网页可以回退或不允许回退时关闭页面
            if (!webView.canGoBack()  || report ) {
                if (callBack != null) {
                    callBack.onResult(false, "未支付", "未支付");
                }
                finish();
            } else {
                webView.goBack();
            }
        }
    };

    // 设定WebSettings
    void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Combined with the clearCache and clearHistory calls below, every visit starts without
        // cached content or back history.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 滑动无连影
        // MIXED_CONTENT_COMPATIBILITY_MODE exists only from Lollipop onward, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setBlockNetworkImage(false);
        webView.clearCache(true);
        webView.clearHistory();

        WebJavascriptInterface js = new WebJavascriptInterface(this);
        js.setOnRequestDismissListener(new WebJavascriptInterface.RequestDismissListener() {
            @Override
            public void onRequestDismiss(String data) {
                // The JavaScript bridge can end the page: its data is returned as RESULT_OK with a
                // "data" extra, while callBack still receives "未支付".
                Intent intent = new Intent();
                intent.putExtra("data", data);
                setResult(RESULT_OK, intent);
                if (callBack != null) {
                    callBack.onResult(false, "未支付", "未支付");
                }
                finish();
            }
        });
        js.setOnRequestLoadUrlListener(new WebJavascriptInterface.RequestLoadUrlListener() {
            @Override
            public void onRequestLoadUrl(final String url) {
                // JavascriptInterface calls arrive off the UI thread, so the load is posted to the
                // WebView.
                webView.post(new Runnable() {// 在子线程中加载UI会抛异常
                    @Override
                    public void run() {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        webView.loadUrl(url, extraHeaders);
                    }
                });
            }
        });
        // Pages reach the bridge as the global object "app".
        webView.addJavascriptInterface(js, "app");
        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.e("test","shouldOverrideUrlLoading1:");
                return super.shouldOverrideUrlLoading(view, request);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("test","shouldOverrideUrlLoading:");
                // 支付宝链接交给支付宝应用打开
                if (url != null && (url.startsWith("alipays:") || url.startsWith("alipay"))) {

                    try {
                        Log.e("test","shouldOverrideUrlLoading:尝试启动支付宝");
                        WebActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        finish();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("test","shouldOverrideUrlLoading:启动支付宝失败");
                        Toast.makeText(WebActivity.this, "启动支付宝异常", Toast.LENGTH_SHORT).show();
                    }
                }
                // Weixin pay URLs are also handed to an external app, and the page closes once the
                // intent is started. Unlike the branch above, a launch failure returns false right
                // away.
                if (url != null && (url.startsWith("weixin://wap/pay") || url.startsWith("http://weixin/wap/pay"))) {
                    try {
                        Log.e("test","shouldOverrideUrlLoading:尝试启动微信");
                        WebActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        finish();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("test","shouldOverrideUrlLoading:启动微信失败");
                        Toast.makeText(WebActivity.this, "启动微信异常", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("test","WebView page started:");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("test","onPageFinished:");
                coverClickCount = 0;
                String title = webView.getTitle();
                // Pages launched with isSeatListWeb always keep the caller's title, whatever the
                // document title is.
                if (getIntent().getBooleanExtra("isSeatListWeb", false)) {
                    textTitle.setText(defaultTitle);
                    return;
                }
                // A document title is used only when it is non-empty, differs from the URL and has
                // at most 20 characters; a 21-character title keeps defaultTitle.
                if (title == null || title.length() == 0 || title.equals(url) || title.length() > 20) {
                    textTitle.setText(defaultTitle);
                } else {
                    // An accepted title replaces defaultTitle, so later pages with unusable titles
                    // keep showing the last good one.
                    defaultTitle = webView.getTitle();
                    textTitle.setText(defaultTitle);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("test","onReceivedError:");
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e("test","onReceivedSslError:");
                // 证书无效时不继续加载
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.e("test","shouldInterceptRequest111111111111111111:");
                return super.shouldInterceptRequest(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String msg, int line, String id) {
                Log.e("test", "console:" + msg + "--" + id);
                super.onConsoleMessage(msg, line, id);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; below that it is shown at a width proportional to the
                // progress.
                if (newProgress == 100) {
                    progressView.setVisibility(View.GONE);
                } else {
                    progressView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = progressView.getLayoutParams();
                    // For a WebView 1080 px wide at 40 % progress, the bar is 1080 × 0.40 = 432 px
                    // wide.
                    params.width = (int) (webView.getWidth() * (newProgress / 100f));
                    progressView.setLayoutParams(params);
                }
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("js console message", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            /**
             * Request that the host application close the given WebView and
             * remove it from the view system if necessary. At this point, WebCore
             * has stopped any loading in this window and has removed any cross-scripting ability
             * in javascript. <br>
             * The client should handle cleaning up the WebView.
             * <br>关闭页面,如 网页中通过window.close
             * @param window The WebView that needs to be closed.
             */
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // A page calling window.close ends the activity and is reported as unpaid.
                if (callBack != null) {
                    callBack.onResult(false, "未支付", "未支付");
                }
                finish();
            }
        });

    }

    /**
     * 返回键监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Steps back through the WebView history unless report is set or there is no history.
            // Otherwise it reports "未支付" and closes.
            if (webView.canGoBack() && !report) {
                webView.goBack();
            } else {
                if (callBack != null) {
                    callBack.onResult(false, "未支付", "未支付");
                }
                finish();
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isActiviting is true between onResume and onPause, that is, while this screen is in the
        // foreground.
        isActiviting = true ;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the task keeps a pending 3-second query from firing after the activity is
        // destroyed.
        if(timerTask != null)
            timerTask.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActiviting = false ;
    }
}
