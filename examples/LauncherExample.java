/*
 * Acts as the caller of the launcher plug-in. It installs seven fake packages with launcher or
 * home categories, a system flag and a Cardboard category. It then initialises LauncherManager and
 * UXRManager, requests the app list and opens an entry by index. Next it follows an install, a
 * removal and a USB camera attach and detach. Finally it switches the home activity, stores the
 * default launcher in properties and sets display_mode in Settings.System. Every result is
 * printed, ending with how many entries UnityPlayer.messages holds.
 */
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;

import com.prineza.standin.Glasses;
import com.prineza.uxrplugin.Launchers;
import com.prineza.uxrplugin.LauncherManager;
import com.prineza.uxrplugin.UXRManager;
import com.prineza.uxrplugin.utils.PropertiesUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part for the launcher plug-in: loads the app list, opens an app, follows an install,
 * a removal and a USB camera, and switches the launcher and the box's display mode.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the managers initialise, so any code reading Build.MODEL during the run sees
        // this value.
        ShadowBuild.setModel("HiSTBAndroid Hi3796CV300");
        Launchers.install(app, "com.example.video", "Video", 0, null, Intent.CATEGORY_LAUNCHER);
        Launchers.install(app, "com.example.cardboard", "Cardboard", 0, null, Intent.CATEGORY_LAUNCHER, "com.google.intent.category.CARDBOARD");
        Launchers.install(app, "com.example.settings", "Settings", ApplicationInfo.FLAG_SYSTEM, null, Intent.CATEGORY_LAUNCHER);
        Launchers.install(app, "com.example.vr", "Arena", 0, "vr_only", Intent.CATEGORY_LAUNCHER);
        Launchers.install(app, "com.android.email", "Email", 0, null, Intent.CATEGORY_LAUNCHER);
        // Two packages answer CATEGORY_HOME with CATEGORY_DEFAULT, so switchLauncher has a choice
        // to make between them.
        Launchers.install(app, "com.example.home", "Home", 0, null, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        Launchers.install(app, "com.example.tvhome", "TV Home", 0, null, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);

        LauncherManager.init(app);
        UXRManager.init(app);
        // The two strings name the receiving object and method for the list message.
        LauncherManager.getAppList("Launcher Controller", "MessageAppList");
        LauncherManager.openApp(1);
        // openApp starts an activity from the application context, and the shadow hands back that
        // intent without launching it.
        System.out.println("openApp(1) started: " + shadowOf(app).getNextStartedActivity().getPackage());

        Launchers.install(app, "com.example.music", "Music", 0, null, Intent.CATEGORY_LAUNCHER);
        // Music is installed before the added broadcast so the package manager already knows it
        // when the plug-in reacts. Video is removed only by broadcast.
        Launchers.broadcast(app, Intent.ACTION_PACKAGE_ADDED, "com.example.music");
        Launchers.broadcast(app, Intent.ACTION_PACKAGE_REMOVED, "com.example.video");

        UsbDevice camera = Glasses.device("/dev/bus/usb/001/007", 0x2bc5, 0x0501, "ROKIDCAM USB", "C1");
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        // Idling the main looper runs the USB receivers before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getUSBEventStatus after attach: " + UXRManager.getUSBEventStatus());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getUSBEventStatus after detach: " + UXRManager.getUSBEventStatus());

        LauncherManager.switchLauncher("com.example.tvhome", ".Main");
        Intent home = shadowOf(app).getNextStartedActivity();
        System.out.println("switchLauncher opened: " + home.getAction() + " " + home.getCategories()
                + ", preferred home: " + app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
        LauncherManager.setDefLauncher("com.example.tvhome", "com.example.tvhome.Main");
        // Reads back the two system properties that setDefLauncher wrote.
        System.out.println("persist.boot.defaultlauncher: " + PropertiesUtils.get("persist.boot.defaultlauncher")
                + ", persist.boot.defaultactivity: " + PropertiesUtils.get("persist.boot.defaultactivity"));
        LauncherManager.setDispMode(2);
        // -1 is printed if setDispMode stored no display_mode value.
        System.out.println("Settings.System display_mode: " + Settings.System.getInt(app.getContentResolver(), "display_mode", -1));
        System.out.println("Unity received " + UnityPlayer.messages.size() + " messages");
    }
}
