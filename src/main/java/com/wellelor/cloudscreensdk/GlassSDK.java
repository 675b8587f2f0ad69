/*
 * Exposes a static-state client facade for an Android host app: init parses the account JSON,
 * encrypts the user id and exchanges it for a token stored in Server.token, reporting through the
 * saved SDKCallback. Most other methods copy fields from a caller JSON string into a map,
 * sometimes pass it through Digest.encryptAES, send it with a Server helper and forward the result
 * to the caller's ResultCallback. The pay methods also launch WebActivity with the returned page
 * using the Activity saved by init, so init must run before them. loadPay instead hands a payment
 * URL to whichever installed app handles it.
 */
package com.wellelor.cloudscreensdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wellelor.cloudscreensdk.auth.Digest;
import com.wellelor.cloudscreensdk.auth.Server;
import com.wellelor.cloudscreensdk.model.ResultCallback;
import com.wellelor.cloudscreensdk.model.SDKCallback;
import com.wellelor.cloudscreensdk.view.WebActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * All state lives in static fields, so every caller shares one user id, one init callback and one
 * Activity no matter which reference to the class it uses.
 */
public class GlassSDK {
    static String userId;
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static GlassSDK instance = new GlassSDK();
    /**
     * Set only by init and read by author, so a second init before the token response arrives
     * sends that earlier response to the newer callback.
     */
    static SDKCallback callback;
    /**
     * Only init assigns this Activity, and the pay methods use it both to build the WebActivity
     * intent and to start it.
     */
    static Activity ctx;
    public static String updateUrl = "http://203.0.113.11:8088/newmarket/index.php/api/AuthApi/sdkupdate/Version/";
    public static GlassSDK getInstance(){
        return instance;
    }

    /**
     * 初始化SDK
     * @param accountMsg 登录信息
     */
    public void init(Activity activity,String accountMsg,SDKCallback cb) {
        // Checked before ctx and callback are stored, so on this path the failure goes to cb
        // directly and any values from an earlier init stay in place.
        if(accountMsg==null){
            cb.onResult(1,"账号为空，请先登录");
            return;
        }
        ctx = activity;
        Server.init(ctx);
        callback = cb;
        JSONObject object = JSONObject.parseObject(accountMsg);
        userId = object.getString("user");

        // Rejects a missing key, an empty string and the literal text "null". The last case covers
        // a null that was serialized as text.
        if(userId==null||"".equals(userId)||"null".equals(userId)){
            callback.onResult(1,"账号为空，请先登录");
            return;
        }
        // The static userId is overwritten, so after init it holds the value returned by
        // Digest.encryptAES rather than the plain id.
        userId = Digest.encryptAES(userId);
        author(userId);

    }

    /**
     * Result codes sent to the saved callback are 0 when a non-empty token came back and 1 for a
     * failed request or an empty or missing token.
     */
    private void author(String userId){
        HashMap<String, Object> tempMap = new HashMap();
        tempMap.put("code", userId);
        Server.httpPost("sdk/getToken", tempMap,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                if(result){
                    JSONObject json = JSONObject.parseObject(response);
                    String token = json.getString("token");
                    if(token==null||token.equals("")){
                        callback.onResult(1,"获取token失败");
                    }else{
                        // Stored in the static Server.token field before success is reported, so
                        // the token is already set when the callback runs.
                        Server.token = token;
                        callback.onResult(0,"获取token成功");
                    }
                }else{
                    callback.onResult(1,"获取token失败");
                }
            }
        });
    }

    /**
     * The whole caller string is encrypted as one value under urlData. The caller's callback
     * receives the Server result unchanged, except that response is concatenated with an empty
     * string.
     */
    public void getVideoURL(String playVideoInfo, final ResultCallback callback){
        Log.e("test", "参数：" + playVideoInfo);
        String code = Digest.encryptAES(playVideoInfo);
        HashMap<String, Object> tempMap = new HashMap();
        tempMap.put("urlData", code);
        Server.httpPost("sdk/getVideoURL", tempMap,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                if(result){
                    // Appending "" turns a null response into the four-character string "null", so
                    // callers never receive a null here.
                    callback.onResult(result,msg,response+"");
                }else{
                    callback.onResult(result,msg,response+"");
                }
            }
        });
    }

    /***
     ** 获取观影权益
     * @param param
     * @param callback
     */
    public void getViewingRights(String param, final ResultCallback callback){
        // Copies exactly five keys as strings. A key absent from param still gets an entry, with a
        // null value.
        JSONObject jsonObject = JSONObject.parseObject(param);
        HashMap<String, Object> hashMap = new HashMap();
        hashMap.put("action", jsonObject.getString("action"));
        hashMap.put("appId", jsonObject.getString("appId"));
        hashMap.put("params", jsonObject.getString("params"));
        hashMap.put("sign", jsonObject.getString("sign"));
        hashMap.put("timestamp", jsonObject.getString("timestamp"));
        Log.e("test", "参数：" + param);
        // Sent through httpJSONPost rather than httpPost, and the caller's timestamp is forwarded
        // as given.
        Server.httpJSONPost("sdk/getViewingRights", hashMap,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                if(result){
                    callback.onResult(result,msg,response+"");
                }else{
                    callback.onResult(result,msg,response+"");
                }
            }
        });
    }
    /***
     ** 联偶返回套餐
     ** @param param 含 appId、action、sign
     ** @param callback
     */
    public void getEquityPackage(String param, final ResultCallback callback){
        JSONObject jsonObject = JSONObject.parseObject(param);
        HashMap<String, Object> hashMap = new HashMap();
        hashMap.put("appId",jsonObject.getString("appId"));
        hashMap.put("action",jsonObject.getString("action"));
        // Unlike getViewingRights, the timestamp is generated here as a Long of current
        // milliseconds, while sign is still taken unchanged from param.
        hashMap.put("timestamp",System.currentTimeMillis());
        hashMap.put("sign", jsonObject.getString("sign"));
        Log.e("test", "参数：" + param);
        Server.httpJSONPost("lianOu/getEquityPackage", hashMap,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                if(result){
                    callback.onResult(result,msg,response+"");
                }else{
                    callback.onResult(result,msg,response+"");
                }
            }
        });
    }
    /***
     ** 联偶版本
     ** 获取订单信息
     ** @param param
     ** @param callback
     */
    public void getOrder(String param, final ResultCallback callback){
        JSONObject jsonObject = JSONObject.parseObject(param);
        HashMap<String, Object> hashMap = new HashMap();
        hashMap.put("appId",jsonObject.getString("appId"));
        hashMap.put("action",jsonObject.getString("action"));
        hashMap.put("timestamp",System.currentTimeMillis());
        hashMap.put("sign", jsonObject.getString("sign"));
        // Same fields as getEquityPackage, but sent through httpPost instead of httpJSONPost.
        Server.httpPost("lianOu/getOrder", hashMap,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                if(result){
                    callback.onResult(result,msg,response+"");
                }else{
                    callback.onResult(result,msg,response+"");
                }
            }
        });
    }
    public void dataCollection(String param, final ResultCallback callback){
        HashMap<String, Object> hashMap = new HashMap();
        // The entire caller string is encrypted as a single dataJson value, with no parsing.
        hashMap.put("dataJson",Digest.encryptAES(param));
        Log.e("test", "参数：" + param);
        Server.httpPost("sdk/dataCollection", hashMap,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                if(result){
                    callback.onResult(result,msg,response+"");
                }else{
                    callback.onResult(result,msg,response+"");
                }
            }
        });
    }

    public void test(String test,final ResultCallback callback) {
        // The argument is appended right after code= with no encoding, so the caller must pass it
        // already in query-string form.
        Server.httpGet("sdk/test?code="+test,null,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                if(result){
                    callback.onResult(result,msg,response+"");
                }else{
                    callback.onResult(result,msg,response+"");
                }
            }
        });
    }

    public void getVideoUrl(JSONObject object,final ResultCallback callback) {
        // Issues a GET on the empty path with no parameters and forwards whatever result comes
        // back.
        Server.httpGet("",null,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                if(result){
                    callback.onResult(result,msg,response+"");
                }else{
                    callback.onResult(result,msg,response+"");
                }
            }
        });
    }

    public void startPay(String param,final ResultCallback callback) {
        // A TreeMap keeps keys sorted, so the JSON serialized below lists them in a fixed order:
        // amount, contentid, httpUserAgent, isPromotion, itv, pid, pname, price, ptype,
        // redirecturl. With fastjson's default settings, keys whose value is null are left out of
        // that JSON.
        Map<String, String> payParams = new TreeMap<String, String>();
        Log.e("test", "参数：" + param);
        JSONObject jsonObject = JSONObject.parseObject(param);
        payParams.put("contentid", jsonObject.getString("contentid"));
        payParams.put("amount", jsonObject.getString("amount"));
        payParams.put("httpUserAgent", jsonObject.getString("httpUserAgent"));
        payParams.put("itv", jsonObject.getString("itv"));
        payParams.put("pid", jsonObject.getString("pid"));
        payParams.put("pname", jsonObject.getString("pname"));
        payParams.put("ptype", jsonObject.getString("ptype"));
        payParams.put("redirecturl",jsonObject.getString("redirecturl"));
        payParams.put("isPromotion",jsonObject.getString("isPromotion"));
        payParams.put("price",jsonObject.getString("price"));
        Log.e("test", "开始支付了:" + JSON.toJSONString(payParams));


        HashMap<String, Object> tempMap = new HashMap();
        // The sorted JSON is encrypted and sent as one payStr field, so the server receives none
        // of the pay fields in plain form.
        tempMap.put("payStr",Digest.encryptAES(JSON.toJSONString(payParams)));
        Log.e("test", "开始支付了:" + Digest.encryptAES(JSON.toJSONString(payParams)));
        Server.payPost("sdk/pay", tempMap,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                Log.e("test", "支付post结果1：" + result + "--" + msg + "--" + response + "--" + Thread.currentThread().getName());
                if(result){
                    String html = null;

                    JSONObject object = null;
                    // A response that is not a JSON object leaves object null, and the call then
                    // falls through to the "获取支付地址失败" failure below.
                    try{
                        object = JSONObject.parseObject(response);
                    }catch(Exception e){

                    }
                    String orderNo = null;
                    if(object!=null){
                        orderNo = object.getString("orderNo");
                        html = object.getString("html");
                    }
                    if(html!=null){
                        // The caller's callback fires here, once, before the page opens, and
                        // carries the parsed object re-serialized, including orderNo. The
                        // WebActivity handler registered next only logs, so the page's outcome
                        // does not reach this caller. The orderNo can be passed to getPayResult to
                        // query the outcome.
                        callback.onResult(result,msg,object.toJSONString());
                        Intent in = new Intent(ctx, WebActivity.class);
                        // The handler is registered through a static setter on WebActivity before
                        // the activity is started, so it is in place when the page reports.
                        WebActivity.setCallBack(new WebActivity.CallBack() {
                            @Override
                            public void onResult(Boolean status, String messager, String response) {
                                Log.e("test", "支付回调：" + status + "--" + messager + "--" + response + "--"+Thread.currentThread().getName());
                            }
                        });
                        in.putExtra("data", html);
                        in.putExtra("orderNo",orderNo);
                        // Extras passed to WebActivity: the page content under data, the order
                        // number, and tag 1.
                        in.putExtra("tag", 1);
                        Log.e("test", "启动时线程：--" + android.os.Process.myPid() + "--" + android.os.Process.myTid()+ "--" + Thread.currentThread().getName());
                        ctx.startActivity(in);
                    }else{
                        // Reported as false even though the request itself succeeded, because no
                        // html field was found.
                        callback.onResult(false,msg,"获取支付地址失败");
                    }
                }else{
                    Log.e("test", "支付失败回调：" + result + "--" + msg + "--" + response+ "--" + Thread.currentThread().getName());
                    callback.onResult(result,msg,response+"");
                }
            }
        },5);
    }


    public void getPayResult(String param,final ResultCallback callback) {
        Map<String, String> payParams = new TreeMap<String, String>();
        JSONObject jsonObject = JSONObject.parseObject(param);
        // Only orderNo is copied, so the encrypted payload is a one-key JSON object such as
        // {"orderNo":"A1"}.
        payParams.put("orderNo", jsonObject.getString("orderNo"));
        Log.e("test", "订单信息：" + JSON.toJSONString(payParams));
        HashMap<String, Object> tempMap = new HashMap();
        tempMap.put("orderNoStr",Digest.encryptAES(JSON.toJSONString(payParams)));
        Server.httpPost("sdk/payStatus", tempMap,new ResultCallback() {
            @Override
            public void onResult(Boolean result, String msg, String response) {
                if(result){
                    callback.onResult(result,msg,response+"");
                }else{
                    callback.onResult(result,msg,response+"");
                }
            }
        });
    }
    /**
     * 新支付接口，返回内容以 "_" 分隔，前半部分为订单号
     */
    public void startNewPay(String param,final ResultCallback callback) {
        Map<String, String> payParams = new TreeMap<String, String>();
        JSONObject jsonObject = JSONObject.parseObject(param);
        Log.e("test", "参数：" + param);
        payParams.put("contentid", jsonObject.getString("contentid"));
        payParams.put("amount", jsonObject.getString("amount"));
        payParams.put("httpUserAgent", jsonObject.getString("httpUserAgent"));
        payParams.put("itv", jsonObject.getString("itv"));
        payParams.put("pid", jsonObject.getString("pid"));
        payParams.put("pname", jsonObject.getString("pname"));
        payParams.put("ptype", jsonObject.getString("ptype"));
        payParams.put("redirecturl",jsonObject.getString("redirecturl"));
        payParams.put("isPromotion",jsonObject.getString("isPromotion"));
        payParams.put("price",jsonObject.getString("price"));
        Log.e("test", "开始支付了" + "1");
        HashMap<String, Object> tempMap = new HashMap();
        tempMap.put("payStr",Digest.encryptAES(JSON.toJSONString(payParams)));

        Server.payPost("sdk/payNew", tempMap,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                if(result){
                    try{
                        JSONObject.parseObject(response);
                    }catch(Exception e){
                    }
                    // The order number and page are split at the first underscore. For example,
                    // "A123_<form>" gives orderNo "A123" and html "<form>". A response without an
                    // underscore, or a null response, fails instead.
                    int underscore = response == null ? -1 : response.indexOf('_');
                    if (underscore < 0) {
                        callback.onResult(false,msg,"获取支付地址失败");
                        return;
                    }
                    // An underscore at index 0 yields an empty orderNo. Everything after the first
                    // underscore, including further underscores, stays in html.
                    String orderNo = response.substring(0,underscore);
                    String html = response.substring(underscore+1,response.length());
                    Intent in = new Intent(ctx, WebActivity.class);
                    // Unlike startPay, the caller is told nothing on success until WebActivity
                    // reports. Its status, message and response are then forwarded, with the
                    // response turned into a string.
                    WebActivity.setCallBack(new WebActivity.CallBack() {
                        @Override
                        public void onResult(Boolean status, String messager, String response) {
                            callback.onResult(status,messager,response+"");
                        }
                    });
                    in.putExtra("data", html);
                    in.putExtra("orderNo",orderNo);
                    in.putExtra("tag", 1);
                    ctx.startActivity(in);
                }else{
                    callback.onResult(result,msg,response+"");
                }
            }
        },5);
    }

    public void wechat_pay(String param,final ResultCallback callback) {
        Map<String, String> payParams = new TreeMap<String, String>();
        Log.e("test", "参数：" + param);
        JSONObject jsonObject = JSONObject.parseObject(param);
        payParams.put("contentid", jsonObject.getString("contentid"));
        payParams.put("amount", jsonObject.getString("amount"));
        payParams.put("httpUserAgent", jsonObject.getString("httpUserAgent"));
        payParams.put("itv", jsonObject.getString("itv"));
        payParams.put("pid", jsonObject.getString("pid"));
        payParams.put("pname", jsonObject.getString("pname"));
        payParams.put("ptype", jsonObject.getString("ptype"));
        payParams.put("redirecturl",jsonObject.getString("redirecturl"));
        payParams.put("isPromotion",jsonObject.getString("isPromotion"));
        payParams.put("price",jsonObject.getString("price"));
        Log.e("test", "开始支付了" + "2");
        HashMap<String, Object> tempMap = new HashMap();
        tempMap.put("payStr",Digest.encryptAES(JSON.toJSONString(payParams)));
        // Uses httpPayGet. The whole successful response becomes the page content, and no orderNo
        // extra is added.
        Server.httpPayGet("wechat_pay", tempMap,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                if(result){
                    Intent in = new Intent(ctx, WebActivity.class);
                    WebActivity.setCallBack(new WebActivity.CallBack() {
                        @Override
                        public void onResult(Boolean status, String messager, String response) {
                            callback.onResult(status,messager,response+"");
                        }
                    });
                    // The raw response is passed as data, so a null response would open the page
                    // with a null extra.
                    in.putExtra("data", response);
                    in.putExtra("tag", 1);
                    ctx.startActivity(in);
                }else{
                    callback.onResult(result,msg,response+"");
                }
            }
        },5);
    }

    public void getPlayRecord(JSONObject object,final ResultCallback callback) {
        // Requests cloud/records/list with no parameters. The result is forwarded to the caller
        // with the response turned into a string.
        Server.httpGet("cloud/records/list", null,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                if(result){
                    callback.onResult(result,msg,response+"");
                }else{
                    callback.onResult(result,msg,response+"");
                }
            }
        });
    }

    public void postLog(JSONObject object,final ResultCallback callback) {
        // Like getVideoUrl, this is a GET on the empty path with no parameters.
        Server.httpGet("", null,new ResultCallback(){
            @Override
            public void onResult(Boolean result,String msg,String response) {
                if(result){
                    callback.onResult(result,msg,response+"");
                }else{
                    callback.onResult(result,msg,response+"");
                }
            }
        });
    }
    /**
     * 通过外部应用（微信、支付宝等）打开支付链接
     */
    public void loadPay(Activity activity, JSONObject object,final ResultCallback callback) {
        // Fails with a null response when no Activity is given. On the other path the callback is
        // called only if starting the view intent throws; a successful launch gives no callback at
        // all.
        if (activity == null) {
            callback.onResult(false,"上下文为空，无法调起微信支付",null);
        } else {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            String url;
            int tag = 0;
            url = object.getString("url");
            if(url.startsWith("alipay")){
                tag = 2;
            }else if(url.startsWith("weixin://wap/pay")||url.startsWith("http://weixin/wap/pay")){
                tag = 1;
            }
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            try{
                // Starting an ACTION_VIEW intent that no installed app can handle throws, and the
                // catch below turns that into a failure callback naming the expected app.
                activity.startActivity(intent);
            }catch(Exception e){
                if(tag==1){
                    callback.onResult(false,"调起微信支付失败,请检查微信是否已安装:"+e.getMessage(),null);
                }else if(tag==2){
                    callback.onResult(false,"调起支付宝支付失败，请检查支付宝是否已安装:"+e.getMessage(),null);
                }else{
                    callback.onResult(false,"调起支付失败:"+e.getMessage(),null);
                }
            }
        }
    }
}
