/*
 * Drives the cloud-screen SDK end to end in Robolectric against a local CloudServer. It runs init,
 * the video URL, play record and payment calls, the payment page, wechat_pay and an update
 * download, and prints each result. Callbacks add to the shared answers list, and call() blocks
 * until that list grows, so each step runs only after the previous one has answered.
 */
import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.wellelor.cloudscreensdk.GlassSDK;
import com.wellelor.cloudscreensdk.R;
import com.wellelor.cloudscreensdk.auth.Server;
import com.wellelor.cloudscreensdk.tools.Update;
import com.wellelor.cloudscreensdk.view.UpdateActivity;
import com.wellelor.cloudscreensdk.view.WebActivity;
import com.wellelor.standin.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testutil.Wait;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app that uses the cloud-screen SDK, against the server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudScreenExample {
    /**
     * Filled by SDK callbacks. Its size is what call() and the init wait watch to learn that an
     * answer arrived.
     */
    final List<String> answers = new ArrayList<String>();

    void call(String name, java.util.function.Consumer<com.wellelor.cloudscreensdk.model.ResultCallback> call) throws Exception {
        // The size is taken before the call so the wait ends on this call's answer, not on an
        // earlier one. With 2 answers stored, it waits for a third.
        int before = answers.size();
        call.accept((success, msg, data) -> answers.add(name + ": " + success + " " + msg + " " + data));
        Wait.until(() -> answers.size() > before);
        System.out.println(answers.get(answers.size() - 1));
    }

    @Test
    public void run() throws Exception {
        CloudServer server = new CloudServer();
        // Set before init so every SDK request in this run reaches the local server.
        Server.ServerAddress = server.address();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GlassSDK sdk = GlassSDK.getInstance();

        sdk.init(host, "{\"user\":\"alice\"}", (code, info) -> answers.add("init: " + code + " " + info));
        Wait.until(() -> !answers.isEmpty());
        System.out.println(answers.get(0) + " (token " + Server.token + ")");
        call("getVideoURL", cb -> sdk.getVideoURL("{\"videoId\":\"v42\",\"episode\":3}", cb));
        call("getPlayRecord", cb -> sdk.getPlayRecord(new JSONObject(), cb));
        call("startPay", cb -> sdk.startPay("{\"contentid\":\"v42\",\"amount\":\"1\",\"pname\":\"Month pass\",\"price\":\"15.00\"}", cb));

        // startPay left the WebActivity intent on the host. Robolectric records started activities
        // without creating them, so the page is built here from that intent.
        Intent page = shadowOf(host).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        // Waits until the server has recorded an sdk/payStatus request made by the opened page.
        Wait.until(() -> server.requests.contains("sdk/payStatus"));
        System.out.println("WebActivity opened for order " + page.getStringExtra("orderNo") + " with "
                + shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
        call("its poll's pay status", cb -> sdk.getPayResult("{\"orderNo\":\"" + page.getStringExtra("orderNo") + "\"}", cb));
        // The callback is left empty because this step's result is read from the data extra of the
        // activity that wechat_pay starts.
        sdk.wechat_pay("{\"contentid\":\"mv-1999\",\"amount\":\"3\",\"pname\":\"Weekend bundle\",\"price\":\"9.99\"}", (success, msg, data) -> { });
        Wait.until(() -> shadowOf(host).peekNextStartedActivity() != null);
        System.out.println("wechat_pay page: " + shadowOf(host).getNextStartedActivity().getStringExtra("data"));

        Update update = new Update();
        update.version = "2.1.0";
        update.UpdateTime = "2026-12-17";
        update.detail = "Faster start";
        update.file = server.address() + "/apk/update.apk";
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(host, UpdateActivity.class).putExtra("data", update).putExtra("isMust", "0")).setup().get();
        // Pressing the agree button makes the screen fetch the APK from the server and then start
        // an installer intent, whose action, URI and type are printed.
        screen.findViewById(R.id.btn_agree_high_opion).performClick();
        Wait.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent installer = shadowOf(screen).getNextStartedActivity();
        System.out.println("download log: " + server.downloads);
        System.out.println("installer: " + installer.getAction() + " " + installer.getData() + " " + installer.getType());
        server.stop();
    }
}
