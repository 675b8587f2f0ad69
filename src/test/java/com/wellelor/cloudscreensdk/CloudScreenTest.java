/*
 * Tests the cloud-screen SDK against a CloudServer started for each test. It covers sign-in,
 * content and pay calls, the pay, update and error screens, and how the Server client handles
 * retry codes and bad answers. setUp points Server.ServerAddress at that server before
 * Server.init, builds a host activity and clears recorded process kills; tearDown stops the
 * server. Callbacks arrive asynchronously, so await and init clear answers, start a call and wait
 * for the first callback, flattened to success|msg|data or to code and info. server.answerNext
 * overrides upcoming answers to reach failure paths.
 */
package com.wellelor.cloudscreensdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.wellelor.cloudscreensdk.auth.Digest;
import com.wellelor.cloudscreensdk.auth.Server;
import com.wellelor.cloudscreensdk.model.ResultCallback;
import com.wellelor.cloudscreensdk.tools.Update;
import com.wellelor.cloudscreensdk.tools.WebJavascriptInterface;
import com.wellelor.cloudscreensdk.view.SdkActivity;
import com.wellelor.cloudscreensdk.view.UpdateActivity;
import com.wellelor.cloudscreensdk.view.WebActivity;
import com.wellelor.standin.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudScreenTest {
    /**
     * A pay order whose pname and price appear together, as "Pass 9.90", in the pay page HTML.
     */
    static final String PAY = "{\"contentid\":\"v1\",\"amount\":\"1\",\"pname\":\"Pass\",\"price\":\"9.90\"}";
    CloudServer server;
    Activity host;
    GlassSDK sdk = GlassSDK.getInstance();
    /**
     * Filled from callbacks and read after Wait.until. await and init clear it first, so the
     * answer read belongs to the current call.
     */
    final List<String> answers = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        Server.ServerAddress = server.address();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        Server.init(host);
        ShadowProcess.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    ResultCallback recorder() {
        // Joins the three callback values with '|', so an empty message or data shows as an empty
        // part and a missing one as null, as in true||.
        return (success, msg, data) -> answers.add(success + "|" + msg + "|" + data);
    }

    String await(Consumer<ResultCallback> call) throws Exception {
        answers.clear();
        call.accept(recorder());
        assertTrue(Wait.until(() -> !answers.isEmpty()));
        return answers.get(0);
    }

    String init(String account) throws Exception {
        answers.clear();
        sdk.init(host, account, (code, info) -> answers.add(code + " " + info));
        assertTrue(Wait.until(() -> !answers.isEmpty()));
        return answers.get(0);
    }

    @Test
    public void initSignsInOrRefuses() throws Exception {
        // An empty user, a null account and the literal string null all count as no account and
        // give code 1 with the same message.
        assertEquals("0 获取token成功", init("{\"user\":\"bob\"}"));
        assertEquals("1 账号为空，请先登录", init(null));
        assertEquals("1 账号为空，请先登录", init("{\"user\":\"\"}"));
        assertEquals("1 账号为空，请先登录", init("{\"user\":\"null\"}"));
        // A 200 answer with an empty data object still fails sign-in, and so does a 500.
        server.answerNext(1, "{\"code\":200,\"msg\":\"ok\",\"data\":{}}");
        assertEquals("1 获取token失败", init("{\"user\":\"bob\"}"));
        server.answerNext(1, "{\"code\":500,\"msg\":\"down\"}");
        assertEquals("1 获取token失败", init("{\"user\":\"bob\"}"));
    }

    @Test
    public void contentCallsAnswerTheCaller() throws Exception {
        init("{\"user\":\"carol\"}");
        String play = await(cb -> sdk.getVideoURL("movie-7", cb));
        // The play URL points at the server's /play path, with the content id as info.
        assertTrue(play, play.startsWith("true|ok|") && play.contains("\"url\":\"" + server.address() + "/play?info=movie-7\""));
        String records = await(cb -> sdk.getPlayRecord(new JSONObject(), cb));
        // The play record includes the signed-in user and the movie-7 played just before.
        assertTrue(records, records.startsWith("true|ok|[{") && records.contains("\"user\":\"carol\"") && records.contains("movie-7"));
        assertEquals("true|ok|null", await(cb -> sdk.dataCollection("{\"watched\":12}", cb)));
        File upload = new File(host.getCacheDir(), "collect.txt");
        // The upload file holds the payload already encrypted by Digest.encryptAES, yet the server
        // records both uploads as plain JSON.
        Files.write(upload.toPath(), Digest.encryptAES("{\"watched\":3}").getBytes(StandardCharsets.UTF_8));
        assertEquals("true|ok|null", await(cb -> Server.httpPost("sdk/dataCollection", Collections.singletonMap("dataJson", upload), cb)));
        assertEquals(Arrays.asList("{\"watched\":12}", "{\"watched\":3}"), server.collected);
        assertEquals("true|ok|echo", await(cb -> sdk.test("echo", cb)));
        // Both calls answer with an empty message and empty data, shown as true||.
        assertEquals("true||", await(cb -> sdk.getVideoUrl(new JSONObject(), cb)));
        assertEquals("true||", await(cb -> sdk.postLog(new JSONObject(), cb)));
        // One JSON carries the appId, action, sign, params and timestamp fields that the next
        // three calls take.
        String sign = "{\"appId\":\"a\",\"action\":\"b\",\"sign\":\"c\",\"params\":\"d\",\"timestamp\":\"1\"}";
        assertEquals("true|ok|{\"rights\":[]}", await(cb -> sdk.getViewingRights(sign, cb)));
        assertEquals("true|ok|{\"packages\":[]}", await(cb -> sdk.getEquityPackage(sign, cb)));
        assertEquals("true|ok|{\"orders\":[]}", await(cb -> sdk.getOrder(sign, cb)));
    }

    @Test
    public void payCallsOpenThePayPage() throws Exception {
        init("{\"user\":\"dan\"}");
        String pay = await(cb -> sdk.startPay(PAY, cb));
        // The order number comes from the data part of the answer, and the pay page started next
        // must carry the same one.
        String orderNo = JSONObject.parseObject(pay.split("\\|")[2]).getString("orderNo");
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(orderNo, page.getStringExtra("orderNo"));
        assertTrue(page.getStringExtra("data").contains("Pass 9.90"));
        // Right after ordering, the status is 0.
        assertEquals("true|ok|{\"orderNo\":\"" + orderNo + "\",\"payStatus\":0}",
                await(cb -> sdk.getPayResult("{\"orderNo\":\"" + orderNo + "\"}", cb)));

        answers.clear();
        sdk.startNewPay(PAY, recorder());
        // startNewPay opens the page asynchronously, so the test waits for the start intent before
        // taking it.
        assertTrue(Wait.until(() -> shadowOf(host).peekNextStartedActivity() != null));
        page = shadowOf(host).getNextStartedActivity();
        assertTrue(page.getStringExtra("data").contains("Pass 9.90"));
        // The status is set before the page is built, so its first poll already sees 1.
        server.setPayStatus(page.getStringExtra("orderNo"), 1);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        View bar = web.getWindow().getDecorView().findViewById(
                web.getResources().getIdentifier("action_bar_container", "id", "android"));
        int[] barAt = new int[2], backAt = new int[2];
        bar.getLocationInWindow(barAt);
        web.findViewById(R.id.btn_back).getLocationInWindow(backAt);
        // The back button must sit below the action bar, not under it.
        assertTrue(bar.getHeight() > 0 && backAt[1] >= barAt[1] + bar.getHeight());
        assertTrue(Wait.until(() -> !answers.isEmpty()));
        // A paid status of 1 reaches the caller and closes the page.
        assertTrue(answers.get(0).endsWith("\"payStatus\":1}") && web.isFinishing());

        answers.clear();
        // This order's Base64 holds a "+", which has to reach the server as a "+".
        sdk.wechat_pay("{\"contentid\":\"mv-1999\",\"amount\":\"3\",\"pname\":\"Weekend bundle\",\"price\":\"9.99\"}", recorder());
        assertTrue(Wait.until(() -> shadowOf(host).peekNextStartedActivity() != null));
        assertTrue(shadowOf(host).getNextStartedActivity().getStringExtra("data").contains("Weekend bundle 9.99 NO"));

        // When the pay-address answer's data is a plain string, startNewPay fails with the
        // pay-address error and opens no page.
        server.answerNext(1, "{\"code\":200,\"msg\":\"ok\",\"data\":\"closed\"}");
        assertEquals("false|ok|获取支付地址失败", await(cb -> sdk.startNewPay(PAY, cb)));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    WebActivity page(String orderNo, boolean report) {
        // The callback is set statically on WebActivity, so it is set again for each page built.
        WebActivity.setCallBack((paid, msg, other) -> answers.add(paid + "|" + msg + "|" + other));
        Intent intent = new Intent().putExtra("data", "<p>pay</p>").putExtra("report", report);
        if (orderNo != null) {
            intent.putExtra("orderNo", orderNo);
        }
        // Cleared before the page is built, so answers holds only what this page reports.
        answers.clear();
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void payPagePollsUntilPaidOrFailed() throws Exception {
        WebActivity web = page("NO-A", false);
        // With an order number, the page asks for the status at once. The 3.2 s sleep then brings
        // exactly one more request, so it polls about every 3 s.
        assertTrue(Wait.until(() -> server.requests.size() == 1));
        Thread.sleep(3200);
        assertTrue(Wait.until(() -> server.requests.size() == 2));
        assertFalse(web.isFinishing());
        // Status 2 ends polling just as 1 does: the next poll reports it, and the page closes
        // after three payStatus requests in all.
        server.setPayStatus("NO-A", 2);
        Thread.sleep(3000);
        assertTrue(Wait.until(() -> !answers.isEmpty()));
        assertEquals("true|ok|{\"orderNo\":\"NO-A\",\"payStatus\":2}", answers.get(0));
        assertTrue(web.isFinishing());
        assertEquals(Arrays.asList("sdk/payStatus", "sdk/payStatus", "sdk/payStatus"), server.requests);
        // A 500 answer to the first poll reports its message with null data and closes the page.
        server.answerNext(1, "{\"code\":500,\"msg\":\"no order\"}");
        web = page("NO-B", false);
        assertTrue(Wait.until(() -> !answers.isEmpty()));
        assertEquals("false|no order|null", answers.get(0));
        assertTrue(web.isFinishing());
    }

    @Test
    public void payPageControlsCloseUnpaidOrHandOnLinks() throws Exception {
        WebActivity web = page(null, false);
        WebView view = web.findViewById(R.id.webview);
        // Without an order number nothing is polled, and the HTML extra is loaded as page data.
        assertEquals("<p>pay</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        web.findViewById(R.id.btn_reload).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        shadowOf(view).setCanGoBack(true);
        web.findViewById(R.id.btn_back).performClick();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        View cover = web.findViewById(R.id.cover);
        // Seven taps on the cover open an alert dialog.
        for (int i = 0; i < 7; i++) {
            cover.performClick();
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // While the view can go back, both the back key and the back button step back in history
        // and report nothing.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(2, shadowOf(view).getGoBackInvocations());
        assertTrue(answers.isEmpty());
        web.findViewById(R.id.btn_back).performClick();
        assertTrue(answers.isEmpty());
        // With report true and no history, back reports the unpaid answer and finishes the page.
        web = page(null, true);
        web.findViewById(R.id.btn_back).performClick();
        assertEquals(Arrays.asList("false|未支付|未支付"), answers);
        assertTrue(web.isFinishing());

        // The page registers this object under the JavaScript name app. dismiss puts its argument
        // in the result intent as data and closes the page.
        web = page(null, false);
        ((WebJavascriptInterface) shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("app")).dismiss("closed");
        assertTrue(Wait.until(() -> !answers.isEmpty()));
        assertEquals("closed", shadowOf(web).getResultIntent().getStringExtra("data"));
        assertTrue(web.isFinishing());

        web = page(null, false);
        view = web.findViewById(R.id.webview);
        // Closing the window reports unpaid even with report false.
        shadowOf(view).getWebChromeClient().onCloseWindow(view);
        assertEquals(Arrays.asList("false|未支付|未支付"), answers);

        web = page(null, false);
        view = web.findViewById(R.id.webview);
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://pay.example/"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?prepay=1"));
        assertEquals("weixin://wap/pay?prepay=1", shadowOf(web).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "alipays://platformapi/startapp"));
        assertEquals("alipays://platformapi/startapp", shadowOf(web).getNextStartedActivity().getDataString());
    }

    @Test
    public void loadPayHandsTheLinkOnOrSaysWhy() throws Exception {
        // With a null context the call fails at once, with null data.
        assertEquals("false|上下文为空，无法调起微信支付|null", await(cb -> sdk.loadPay(null, JSONObject.parseObject("{\"url\":\"weixin://wap/pay?a=1\"}"), cb)));
        shadowOf(host.getApplication()).checkActivities(true);
        String[] answersFor = {"weixin://wap/pay?a=1", "alipays://x", "foo://bar"};
        String[] starts = {"false|调起微信支付失败,请检查微信是否已安装:", "false|调起支付宝支付失败，请检查支付宝是否已安装:", "false|调起支付失败:"};
        for (int i = 0; i < answersFor.length; i++) {
            String url = answersFor[i];
            assertTrue(await(cb -> sdk.loadPay(host, JSONObject.parseObject("{\"url\":\"" + url + "\"}"), cb)).startsWith(starts[i]));
        }
        shadowOf(host.getApplication()).checkActivities(false);
        answers.clear();
        // Once the start succeeds, the link intent is started and no callback is made.
        sdk.loadPay(host, JSONObject.parseObject("{\"url\":\"weixin://wap/pay?a=2\"}"), recorder());
        assertEquals("weixin://wap/pay?a=2", shadowOf(host).getNextStartedActivity().getDataString());
        assertTrue(answers.isEmpty());
    }

    UpdateActivity update(String isMust, String file) {
        Update update = new Update();
        update.version = "2.0";
        update.UpdateTime = "2026-12-01";
        update.detail = "fixes";
        update.file = file;
        // isMust travels as a string: the later test shows "0" lets the user postpone, "1" exits,
        // and "-1" shows an offline notice.
        return Robolectric.buildActivity(UpdateActivity.class, new Intent().putExtra("data", update).putExtra("isMust", isMust)).setup().get();
    }

    @Test
    public void updateScreenDownloadsLogsAndOpensTheInstaller() throws Exception {
        UpdateActivity screen = update("0", server.address() + "/apk/update.apk");
        assertEquals("版本：2.0", ((TextView) screen.findViewById(R.id.app_version)).getText().toString());
        assertNotNull(shadowOf(((android.widget.ImageView) screen.findViewById(R.id.app_icon)).getDrawable()));
        // The agree button downloads from the file URL. Once the download finishes, an installer
        // intent with the APK MIME type is started.
        screen.findViewById(R.id.btn_agree_high_opion).performClick();
        assertTrue(Wait.until(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent installer = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The saved file matches the server's APK length, and the progress dialog ends at 100.
        assertEquals(CloudServer.APK.length, new File(installer.getData().getPath()).length());
        assertEquals(100, ((ProgressDialog) ShadowAlertDialog.getLatestDialog()).getProgress());
        assertTrue(Wait.until(() -> !server.downloads.isEmpty()));
        // The server also records a download report. The pattern accepts the package and type 2
        // segments in either order.
        assertTrue(server.downloads.get(0).matches("recordappdown/(PackageName/com.wellelor.cloudscreensdk/type/2|type/2/PackageName/com.wellelor.cloudscreensdk)"));

        UpdateActivity failing = update("0", server.address() + "/apk/missing.apk");
        failing.findViewById(R.id.btn_agree_high_opion).performClick();
        // A failed download shows a plain alert. ProgressDialog is also an AlertDialog, so the
        // wait excludes it explicitly.
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog)));
        assertEquals("无法完成下载，请稍后再试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        UpdateActivity empty = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // Without the update extra, the agree button starts nothing.
        empty.findViewById(R.id.btn_agree_high_opion).performClick();
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void updateScreenLaterClosesOrExitsByIsMust() {
        UpdateActivity later = update("0", "x");
        assertEquals("稍后再说", ((TextView) later.findViewById(R.id.btn_cancle_high_opion)).getText().toString());
        later.findViewById(R.id.btn_cancle_high_opion).performClick();
        // With isMust 0, the cancel button reads as later, finishes with RESULT_OK and leaves the
        // process alive.
        assertEquals(Activity.RESULT_OK, shadowOf(later).getResultCode());
        assertTrue(later.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        UpdateActivity must = update("1", "x");
        assertEquals("退出", ((TextView) must.findViewById(R.id.btn_cancle_high_opion)).getText().toString());
        // With isMust 1, the same button reads as exit and kills the process.
        must.findViewById(R.id.btn_cancle_high_opion).performClick();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(must.isFinishing());

        // Clears the earlier kill, so the next check proves that the offline notice kills the
        // process on its own.
        ShadowProcess.reset();
        UpdateActivity offline = update("-1", "x");
        assertEquals(View.GONE, offline.findViewById(R.id.update_ly).getVisibility());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用已被下线", shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks are delivered through a handler, so the main looper is drained
        // before the kill is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void errorScreenShowsTheMessageAndOkEndsTheApp() {
        SdkActivity screen = Robolectric.buildActivity(SdkActivity.class, new Intent().putExtra("message", "服务不可用")).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message extra becomes the dialog text, and OK kills the process and finishes the
        // screen.
        assertEquals("服务不可用", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serverRetriesFailsAndReportsBadAnswers() throws Exception {
        // Four 4001 answers are retried, and the fifth request succeeds, five requests in all.
        server.answerNext(4, "{\"code\":4001}");
        assertEquals("true|ok|echo", await(cb -> Server.httpGet("sdk/test?code=echo", null, cb)));
        assertEquals(5, server.requests.size());
        // Five 4005 answers in a row end in the poor-network failure.
        server.answerNext(5, "{\"code\":4005}");
        assertEquals("false|网络条件太差，请稍后再试|null", await(cb -> Server.httpPost("sdk/dataCollection", null, cb)));
        // A 4003 followed by a 4002 is also retried through to the real answer.
        server.answerNext(1, "{\"code\":4003}");
        server.answerNext(1, "{\"code\":4002}");
        assertEquals("true|ok|{\"rights\":[]}", await(cb -> Server.httpJSONPost("sdk/getViewingRights", null, cb)));
        // A 4006 answer calls back nothing: after the request arrives and the looper drains,
        // answers is still empty.
        server.answerNext(1, "{\"code\":4006}");
        answers.clear();
        int before = server.requests.size();
        Server.httpPost("sdk/test", null, recorder());
        assertTrue(Wait.until(() -> server.requests.size() == before + 1));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
        // A 401 passes the server's msg and data straight to the caller.
        server.answerNext(1, "{\"code\":401,\"msg\":\"expired\",\"data\":\"x\"}");
        assertEquals("false|expired|x", await(cb -> Server.httpPost("sdk/test", null, cb)));
        // A non-JSON body fails with the parse-error prefix. payPost reports the same body with
        // its own message and the raw body as data.
        server.answerNext(1, "not json");
        assertTrue(await(cb -> Server.httpPost("sdk/test", null, cb)).startsWith("false|网络数据解析错误:"));
        server.answerNext(1, "not json");
        assertEquals("false|请求解析异常|not json", await(cb -> Server.payPost("sdk/pay", null, cb, 5)));
        // With the server stopped, the request fails with the network-failure prefix.
        server.stop();
        assertTrue(await(cb -> Server.httpPost("sdk/test", null, cb)).startsWith("false|网络请求失败:"));
    }
}
