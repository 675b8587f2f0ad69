package com.wellelor.cloudscreensdk.auth;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wellelor.cloudscreensdk.model.ResultCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * All state is static, so every caller shares one address, one token and one client, and a change
 * to any of them affects every later request.
 */
public class Server {

    public static final String DefaultServerAddress = "http://203.0.113.10:28001";
    /**
     * Mutable so callers can point the SDK at another host. It is read on each request through
     * getAPIAddress, so a change applies only to requests built afterwards.
     */
    public static String ServerAddress = Server.DefaultServerAddress;
    public static String apiPath = "/";
    public static String STB_TOKEN;


    /**
     * When non-null, it is sent verbatim as the Authorization header value by httpGet, httpPost
     * and httpJSONPost. httpPayGet and payPost never send it.
     */
    public static String token;

    /**
     * A single client serves every request, so settings changed on it, such as the timeouts set in
     * the GET helpers, persist for all later requests, the POSTs included.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    // 返回 API 接口地址
    public static String getAPIAddress() {
        // No slash is inserted, so ServerAddress should have no trailing slash and method no
        // leading one. For example, the default address with apiPath "/" and method "user/login"
        // gives the address followed by "/user/login".
        return Server.ServerAddress + Server.apiPath;
    }
    public static String getAPIAddress(String method) {
        return Server.getAPIAddress() + method;
    }

    /* -- Context -- */
    public static Context appContext;
    public static Context getAppContext(){
        return appContext;
    }
    /**
     * 运行该类之前，必须先运行此方法
     * @param context
     */
    public static void init(Context context) {
        appContext = context;
        // PersistentCookieStore keeps cookies in the context's storage, so session cookies survive
        // across requests and app restarts. Before this runs, the client has no such store and
        // appContext is null.
        client.setCookieStore(new PersistentCookieStore(context));
    }

    // 判断字符串是否空
    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /* -- HTTP GET -- */

    public static void httpGet(String method, final Map<String, Object> params, final ResultCallback callback) {
        // Five is the attempt budget. A request can run at most five times before the "network too
        // poor" message is reported.
        httpGet(method, params, callback, 5);
    }

    public static void httpGet(final String method, final Map<String, Object> params, final ResultCallback callback, final int retry) {

        // The retry count falls by one on each resend, so this branch is where a chain of retries
        // ends with a failure callback.
        if (retry <= 0) {
            callback.onResult(false, "网络条件太差，请稍后再试", null);
            return;
        }

        String url = method.startsWith("http://") ? method : getAPIAddress(method);

        try
        {
            if (params != null)
            {
                StringBuilder requestString = new StringBuilder(url);
                // Each entry adds "/key/value" in the map's iteration order. For example, method
                // "info" with {id=7, type=a} yields ".../info/id/7/type/a" for a map that iterates
                // id first. A map with a different order gives different paths.
                Set set = params.entrySet();
                Iterator it = set.iterator();


                while (it.hasNext())
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    requestString.append("/"+entry.getKey());

                    // String concatenation turns a null value into the literal segment "/null", so
                    // null parameters still occupy a path position.
                    if(entry.getValue() == null)
                    {
                        requestString.append("/"+entry.getValue());
                    }
                    else
                    {
                        requestString.append("/"+entry.getValue().toString());
                    }
                }
                url = requestString.toString();
            }
        }
        catch (OutOfMemoryError outError)
        {
            Log.e("sdk_log", "Server httpGet OutOfMemoryError");
            callback.onResult(false, "网络数据解析错误:" , null);
            return;
        }

        Header[] header = null;
        if(Server.token != null)
        {
            header = new Header[]{
                    new BasicHeader("Authorization", Server.token)
            };
        }

        // These settings are applied to the shared client, not just this request, so they also
        // govern any POST issued afterwards.
        client.setTimeout(1000000000);
        client.setConnectTimeout(1000000000);

        Log.d("test", "httpGet:"+client+"--"+url);

        // The request runs asynchronously, so this method returns before any callback fires. The
        // handler below decides whether to report, retry or stay silent.
        client.get(appContext, url, header, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                try {
                    String text = new String(data);
                    if (text.length() == 0)
                        Log.d("Server Response", "no response");
                    else
                        Log.d("Server response", "--" + text);
                    // The body is decoded with the platform default charset. A body that is not a
                    // JSON object makes parsing or the following field access throw, which ends in
                    // the catch below as a parse-error message.
                    JSONObject json = JSONObject.parseObject(text);
                    // getIntValue yields 0 when "code" is absent, so a reply without a code falls
                    // through to the final branch and reports failure.
                    int code = json.getIntValue("code");

                    // These four codes cause a resend with one less retry instead of a callback.
                    // For example, starting at 5, four such replies in a row lead to calls at 4,
                    // 3, 2 and 1, and a fifth leads to the retry <= 0 failure. Code 4006 produces
                    // no callback at all, so a caller waiting on the callback gets nothing for it.
                    if (code == 4001 || code == 4002 || code == 4003 || code == 4005) {
                        httpGet(method, params, callback, retry - 1);
                    }
                    else if (code == 4006) {
                        // 4006: 不回调
                    }
                    else {
                        // Only code 200 counts as success. A missing msg becomes "", and data is
                        // returned as its string form, which is JSON text when it is an object or
                        // array.
                        boolean success = code == 200;
                        String msg = json.getString("msg");
                        callback.onResult(success, msg == null ? "" : msg, json.getString("data"));
                    }
                } catch (Exception ex) {
                    callback.onResult(false, "网络数据解析错误:" + ex.getMessage(), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                // Transport failures also retry, but with a one-second pause first. At retry 1 the
                // error is reported directly rather than making a call that would fail the retry
                // check.
                if (retry <= 1) {
                    callback.onResult(false, "网络请求失败:" + error.getMessage(), null);
                } else {
                    try {
                        // The sleep blocks whichever thread runs this handler for one second
                        // before the new request is issued.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    httpGet(method, params, callback, retry - 1);
                }
            }

            @Override
            public void onCancel() {
                callback.onResult(false, "网络请求已取消", null);
            }
        });
    }

    /**
     * This is the same URL building and retry rules as httpGet, but no Authorization header is
     * sent and the reply is not parsed. Any non-empty body counts as success and is handed over as
     * raw text.
     */
    public static void httpPayGet(final String method, final Map<String, Object> params, final ResultCallback callback, final int retry) {

        if (retry <= 0) {
            callback.onResult(false, "网络条件太差，请稍后再试", null);
            return;
        }

        String url = method.startsWith("http://") ? method : getAPIAddress(method);

        try
        {
            if (params != null)
            {
                StringBuilder requestString = new StringBuilder(url);
                Set set = params.entrySet();
                Iterator it = set.iterator();


                while (it.hasNext())
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    requestString.append("/"+entry.getKey());

                    if(entry.getValue() == null)
                    {
                        requestString.append("/"+entry.getValue());
                    }
                    else
                    {
                        // The client decodes the URL before it encodes it, so a "+" must go as %2B.
                        requestString.append("/"+entry.getValue().toString().replace("+", "%2B"));
                    }
                }
                url = requestString.toString();
            }
        }
        catch (OutOfMemoryError outError)
        {
            Log.e("sdk_log", "Server httpGet OutOfMemoryError");
            callback.onResult(false, "网络数据解析错误:" , null);
            return;
        }

        client.setTimeout(1000000000);
        client.setConnectTimeout(1000000000);

        Log.d("test", "httppayGet:"+client+"--"+url);

        // The casts pick the overload taking headers and RequestParams, since passing bare nulls
        // would be ambiguous between get overloads.
        client.get(appContext, url, (Header[])null, (RequestParams)null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                try {
                    String text = new String(data);
                    // An empty body is the only failure case on a successful response, and the
                    // empty text is still passed as the third argument.
                    if (text.length() == 0) {
                        Log.e("Server Response", "no response");
                        callback.onResult(false, "数据错误", text);
                    }
                    else {
                        // The callback runs before the log line, so if the callback throws, the
                        // exception reaches the catch below and the callback is invoked a second
                        // time with a parse error.
                        callback.onResult(true, "", text);
                        Log.d("Server response", "--" + text);
                    }
                } catch (Exception ex) {
                    callback.onResult(false, "网络数据解析错误:" + ex.getMessage(), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                if (retry <= 1) {
                    callback.onResult(false, "网络请求失败:" + error.getMessage(), null);
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    httpPayGet(method, params, callback, retry - 1);
                }
            }

            @Override
            public void onCancel() {
                callback.onResult(false, "网络请求已取消", null);
            }
        });
    }

    /* -- HTTP Post -- */

    // Puts each value in requestParams, a File as a multipart part, so RequestParams sets the type
    // and its boundary. A missing file is told to the callback and gives false.
    private static boolean putParams(RequestParams requestParams, Map<String, Object> params, ResultCallback callback) {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof File) {
                try {
                    requestParams.put(entry.getKey(), (File) entry.getValue());
                } catch (FileNotFoundException e) {
                    callback.onResult(false, "文件不存在:" + e.getMessage(), null);
                    return false;
                }
            } else {
                // Non-file values go through RequestParams.put with an Object, which the library
                // stores as form fields.
                requestParams.put(entry.getKey(), entry.getValue());
            }
        }
        return true;
    }

    /**
     * This form POST uses a budget of five, but only the retry codes in the reply consume it.
     * Transport failures are reported at once.
     */
    public static void httpPost(String method, final Map<String, Object> params, final ResultCallback callback) {
        httpPost(method, params, callback, 5);
    }

    public static void httpJSONPost(String method, final Map<String, Object> params, final ResultCallback callback) {
        httpJSONPost(method, params, callback, 5);
    }

    /**
     * A failed file lookup in putParams has already called the callback, so this method just
     * returns without sending anything.
     */
    public static void httpPost(final String method, final Map<String, Object> params, final ResultCallback callback, final int retry) {

        if (retry <= 0) {
            callback.onResult(false, "网络条件太差，请稍后再试", null);
            return;
        }
        String url = method.startsWith("http://") ? method : getAPIAddress(method);
        RequestParams requestParams = new RequestParams();
        if (params != null && !putParams(requestParams, params, callback)) {
            return;
        }

        Header[] header = null;
        if(Server.token != null)
        {
            header = new Header[]{
                    new BasicHeader("Authorization", Server.token)
            };
        }

        Log.d("test", "httpPost:--"+url+"--"+ (Server.token == null)+"--"+android.os.Process.myPid()+"--"+android.os.Process.myTid()+"--"+Thread.currentThread().getName());
        // The null content type lets RequestParams choose form or multipart encoding based on
        // whether any File was added.
        client.post(appContext, url, header, requestParams, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                try {
                    String text = new String(data);
                    if (text.length() == 0)
                        Log.d("Server response", "no response");
                    else
                        Log.d("Server response", "--" + text);
                    JSONObject json = JSONObject.parseObject(text);
                    int code = json.getIntValue("code");
                    if (code == 4001 || code == 4002 || code == 4003 || code == 4005) {
                        httpPost(method, params, callback, retry - 1);
                    }
                    else if (code == 4006) {
                        // 4006: 不回调
                    }
                    else {
                        boolean success = code == 200;
                        String msg = json.getString("msg");
                        callback.onResult(success, msg == null ? "" : msg, json.getString("data"));
                    }
                } catch (Exception ex) {
                    callback.onResult(false, "网络数据解析错误:" + ex.getMessage(), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                // Unlike the GET helpers, a transport failure here is reported immediately with no
                // retry or pause.
                callback.onResult(false, "网络请求失败:" + error.getMessage(), null);
            }

            @Override
            public void onCancel() {
                callback.onResult(false, "网络请求已取消", null);
            }
        });
    }


    /**
     * The whole params map is serialized as one JSON object and sent as the body. A null map
     * serializes to the text "null".
     */
    public static void httpJSONPost(final String method, final Map<String, Object> params, final ResultCallback callback, final int retry) {
        if (retry <= 0) {
            callback.onResult(false, "网络条件太差，请稍后再试", null);
            return;
        }

        String url = method.startsWith("http://") ? method : getAPIAddress(method);

        cz.msebera.android.httpclient.entity.ByteArrayEntity requestEntity = null;
        try {
            // If serialization throws, the exception is only printed, and requestEntity stays null
            // when it reaches client.post.
            requestEntity = new cz.msebera.android.httpclient.entity.ByteArrayEntity(JSON.toJSONString(params).getBytes("UTF-8")); // 直接转换
            requestEntity.setContentType(new BasicHeader("Content-Type", "application/json"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        Header[] header = null;
        if(Server.token != null)
        {
            header = new Header[]{
                    new BasicHeader("Authorization", Server.token)
            };
        }

        Log.d("test", "httpJSONPost:"+client+"--"+url);

        // The "application/json" argument is the content type passed to the client for the entity,
        // in addition to the type set on the entity itself.
        client.post(appContext, url, header, requestEntity, "application/json",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                        try {
                            String text = new String(data);
                            if (text.length() == 0)
                                Log.d("Server response", "no response");
                            else
                                Log.d("Server response", "--" + text);
                            JSONObject json = JSONObject.parseObject(text);
                            int code = json.getIntValue("code");
                            Log.e("Server response", json.toString() + "--" + code);
                            // Retry codes, the silent 4006 case and success mapping match httpPost
                            // exactly, so all three POST paths answer callers the same way.
                            if (code == 4001 || code == 4002 || code == 4003 || code == 4005) {
                                httpJSONPost(method, params, callback, retry - 1);
                            }
                            else if (code == 4006) {
                                // 4006: 不回调
                            }
                            else {
                                boolean success = code == 200;
                                String msg = json.getString("msg");
                                callback.onResult(success, msg == null ? "" : msg, json.getString("data"));
                            }
                        } catch (Exception ex) {
                            callback.onResult(false, "网络数据解析错误:" + ex.getMessage(), null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                        callback.onResult(false, "网络请求失败:" + error.getMessage(), null);
                    }

                    @Override
                    public void onCancel() {
                        callback.onResult(false, "网络请求已取消", null);
                    }
                });
    }

    /**
     * This form POST has no overload with a default budget, so callers must pass retry themselves.
     * No Authorization header is sent even when token is set.
     */
    public static void payPost(final String method, final Map<String, Object> params, final ResultCallback callback, final int retry) {

        Log.e("test", "payPost");

        if (retry <= 0) {
            callback.onResult(false, "网络条件太差，请稍后再试", null);
            return;
        }
        String url = method.startsWith("http://") ? method : getAPIAddress(method);
        RequestParams requestParams = new RequestParams();
        if (params != null && !putParams(requestParams, params, callback)) {
            return;
        }

        Log.e("test", "支付post发起");
        Log.d("test", "httpPayPost:"+client+"--"+url);

        // The header argument is null, so only the cookie store identifies the session for these
        // requests.
        client.post(appContext, url, null, requestParams, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {

                String text = "";
                try {
                    text = new String(data);
                    Log.e("test", "支付post结果：" + text);
                    if (text.length() == 0)
                        Log.d("Server response", "no response");
                    else
                        Log.d("Server response", "--" + text);
                    JSONObject json = JSONObject.parseObject(text);
                    int code = json.getIntValue("code");
                    if (code == 4001 || code == 4002 || code == 4003 || code == 4005) {
                        payPost(method, params, callback, retry - 1);
                    }
                    else if (code == 4006) {
                        // 4006: 不回调
                    }
                    else {
                        boolean success = code == 200;
                        String msg = json.getString("msg");
                        callback.onResult(success, msg == null ? "" : msg, json.getString("data"));
                    }
                } catch (Exception ex) {
                    // Unlike the other helpers, a parse failure passes the raw body text to the
                    // callback, so the caller can inspect what the server actually returned.
                    callback.onResult(false, "请求解析异常", text);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {

                Log.e("test", "支付请求失败:" + error);

                if(error != null) {
                    Log.e("test", "支付请求失败1:" + error.getMessage());
                    Log.e("test", "支付请求失败2:" + error.getLocalizedMessage());
                    Log.e("test", "支付请求失败3:" + error.toString());
                    Log.e("test", "支付请求失败4:" + error.getCause());

                    error.printStackTrace();

                    // Non-2xx statuses from the library arrive as HttpResponseException, and only
                    // in that case can the HTTP status code be logged.
                    if(error instanceof HttpResponseException)
                    {
                        HttpResponseException httpResponseException = (HttpResponseException)error;
                        Log.e("test", "支付请求失败5:" + httpResponseException.getStatusCode());
                    }
                }
                // Like the other POSTs, a transport failure is reported once with no retry,
                // regardless of the retry count passed in.
                callback.onResult(false, "网络请求失败:" + error.getMessage(), null);
            }

            @Override
            public void onCancel() {
                Log.e("test", "支付请求取消");
                callback.onResult(false, "网络请求已取消", null);
            }
        });
    }

}
