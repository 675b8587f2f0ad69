/*
 * Exercises the launcher plugin's entry classes LauncherManager, UXRManager and GetAllApps against
 * apps installed through Launchers. The tests cover the shared app list, family ranking,
 * launching, package and USB broadcasts, and several device utilities. setUp clears the static
 * list, the USB status and the UnityPlayer message log, then installs five apps. Several tests
 * call one class's init and then another class's methods, relying on GetAllApps.mAppModelList
 * being a single shared static list. Messages sent to Unity are read back from
 * UnityPlayer.messages as space-joined object, method and payload strings.
 */
package com.prineza.uxrplugin;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;
import com.prineza.standin.Glasses;
import com.prineza.uxrplugin.utils.LauncherUtil;
import com.prineza.uxrplugin.utils.PropertiesUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a single test, so they are reset before each one. -1 is the USB
        // status before any camera event.
        GetAllApps.mAppModelList.clear();
        GetAllApps.mUSBDeviceStatus = -1;
        UnityPlayer.messages.clear();
        // Five apps: a plain one, com.android.email (left out of lists later), a system app in the
        // CARDBOARD category, a plain system app, and a system app whose mode meta-data is
        // vr_only.
        Launchers.install(app, "com.example.video", "Video", 0, null, Intent.CATEGORY_LAUNCHER);
        Launchers.install(app, "com.android.email", "Email", 0, null, Intent.CATEGORY_LAUNCHER);
        Launchers.install(app, "com.example.cardboard", "Cardboard", ApplicationInfo.FLAG_SYSTEM, null, Intent.CATEGORY_LAUNCHER, "com.google.intent.category.CARDBOARD");
        Launchers.install(app, "com.example.settings", "settings", ApplicationInfo.FLAG_SYSTEM, null, Intent.CATEGORY_LAUNCHER);
        Launchers.install(app, "com.example.vr", "Arena", ApplicationInfo.FLAG_SYSTEM, "vr_only", Intent.CATEGORY_LAUNCHER, "com.google.intent.category.CARDBOARD");
    }

    /**
     * Reduces each model to "package family", such as "com.example.vr 2", so lists compare as
     * plain strings.
     */
    static List<String> names(String json) {
        List<String> names = new ArrayList<String>();
        for (AppModel model : new Gson().fromJson(json, AppModel[].class)) {
            names.add(model.packageName + " " + model.appFamily);
        }
        return names;
    }

    @Test
    public void initLoadsSortedAppsWithoutTheBlacklistAndSendsThem() {
        LauncherManager.init(app);
        // The message joins object, method and payload, so the JSON array starts at the first '['.
        LauncherManager.getAppList("Launcher Controller", "MessageAppList");
        String message = UnityPlayer.messages.get(0);
        assertTrue(message.startsWith("Launcher Controller MessageAppList ["));
        // Order traced: vr_only meta-data gives family 2, the CARDBOARD category gives 3, a system
        // app gives 1, and the rest get 4. com.android.email is absent, while
        // com.wellelor.cloudscreensdk, not installed by setUp, appears with family 4.
        assertEquals(Arrays.asList("com.example.vr 2", "com.example.cardboard 3", "com.example.settings 1",
                "com.wellelor.cloudscreensdk 4", "com.example.video 4"), names(message.substring(message.indexOf('['))));
        // Each app's icon is written to a launcher_icon folder as <package>.png, and the model
        // keeps that path.
        assertTrue(new File(GetAllApps.mAppModelList.get(0).iconUri).isFile());
        assertTrue(GetAllApps.mAppModelList.get(0).iconUri.endsWith("/launcher_icon/com.example.vr.png"));
    }

    @Test
    public void familyPrefersOvrThenGvrThenSystem() {
        Launchers.install(app, "com.example.other", "Other", 0, "vr_optional", Intent.CATEGORY_LAUNCHER);
        AppFamily family = new AppFamily(app);
        // vr_only meta-data outranks the CARDBOARD category on the same app. vr_optional counts
        // for nothing, and an unknown package falls back to 4.
        assertEquals(Arrays.asList(2, 3, 1, 4, 4), Arrays.asList(family.getAppFamilyByPkName("com.example.vr"),
                family.getAppFamilyByPkName("com.example.cardboard"), family.getAppFamilyByPkName("com.example.settings"),
                family.getAppFamilyByPkName("com.example.other"), family.getAppFamilyByPkName("com.example.missing")));
    }

    @Test
    public void everyEntryClassOpensFromTheOneList() {
        LauncherManager.init(app);
        UXRManager.init(app);
        // Indexes are positions in the shared list, whichever class loaded it.
        // getNextStartedActivity consumes each intent, so each check sees only the latest launch.
        UXRManager.openApp(1);
        assertEquals(GetAllApps.mAppModelList.get(1).packageName, shadowOf(app).getNextStartedActivity().getPackage());
        LauncherManager.openApp(0);
        assertEquals(GetAllApps.mAppModelList.get(0).packageName, shadowOf(app).getNextStartedActivity().getPackage());
        UXRManager.openApp("com.example.video");
        // Opening by package name starts the exact component, not just the package.
        assertEquals(new ComponentName("com.example.video", "com.example.video.Main"), shadowOf(app).getNextStartedActivity().getComponent());
        UXRManager.getAppList("Launcher Controller", "MessageAppList");
        LauncherManager.getAppList("Launcher Controller", "MessageAppList");
        // Both classes send the same message for the same list.
        assertEquals(UnityPlayer.messages.get(0), UnityPlayer.messages.get(1));
        assertTrue(UnityPlayer.messages.get(0).contains("com.example.video"));
        GetAllApps.init(app);
        for (Runnable open : Arrays.<Runnable>asList(() -> LauncherManager.openApp("com.example.gone"),
                () -> GetAllApps.openApp("com.example.gone"), () -> UXRManager.openApp("com.example.gone"))) {
            open.run();
        }
        // All three calls for an unknown package start nothing, so no intent is left queued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appsWhoseIconIsNoBitmapAreLeftOut() {
        // An InsetDrawable wraps a bitmap but is not itself a BitmapDrawable, and that alone drops
        // com.example.settings from the list.
        shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon("com.example.settings",
                new InsetDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)), 4));
        LauncherManager.init(app);
        assertEquals(Arrays.asList("com.example.vr 2", "com.example.cardboard 3", "com.wellelor.cloudscreensdk 4", "com.example.video 4"),
                names(new Gson().toJson(GetAllApps.mAppModelList)));
    }

    @Test
    public void installsAndRemovalsKeepTheListAndTellUnity() {
        GetAllApps.init(app);
        GetAllApps.openApp(0);
        // Index 0 is com.example.vr, first in the sorted list.
        assertEquals("com.example.vr", shadowOf(app).getNextStartedActivity().getPackage());
        int size = GetAllApps.mAppModelList.size();
        Launchers.install(app, "com.example.music", "Music", 0, null, Intent.CATEGORY_LAUNCHER);
        // Five broadcasts yield only two messages. Adding a new app announces it; adding or
        // replacing an app already listed, or removing an unknown one, sends nothing.
        Launchers.broadcast(app, Intent.ACTION_PACKAGE_ADDED, "com.example.music");
        Launchers.broadcast(app, Intent.ACTION_PACKAGE_ADDED, "com.example.video");
        Launchers.broadcast(app, Intent.ACTION_PACKAGE_REPLACED, "com.example.video");
        Launchers.broadcast(app, Intent.ACTION_PACKAGE_REMOVED, "com.example.unknown");
        Launchers.broadcast(app, Intent.ACTION_PACKAGE_REMOVED, "com.example.video");
        assertEquals(2, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).startsWith("Launcher Controller MessageAppInstalled {\"packageName\":\"com.example.music\",\"appName\":\"Music\""));
        assertTrue(UnityPlayer.messages.get(1).startsWith("Launcher Controller MessageAppUnInstalled {\"packageName\":\"com.example.video\""));
        // One add and one removal leave the size unchanged.
        assertEquals(size, GetAllApps.mAppModelList.size());
        UXRManager.getAppList("Launcher Controller", "MessageAppList");
        assertTrue(UnityPlayer.messages.get(2).contains("com.example.music") && !UnityPlayer.messages.get(2).contains("com.example.video"));
        for (Runnable init : Arrays.<Runnable>asList(() -> LauncherManager.init(app), () -> UXRManager.init(app))) {
            // Removing earlier receivers means only the receiver registered by the next init gets
            // the broadcast, so its message proves that class listens too. Music is re-added at
            // the end so the next pass has it to remove.
            unregisterAll();
            init.run();
            Launchers.broadcast(app, Intent.ACTION_PACKAGE_REMOVED, "com.example.music");
            assertTrue(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1).startsWith("Launcher Controller MessageAppUnInstalled {\"packageName\":\"com.example.music\""));
            Launchers.broadcast(app, Intent.ACTION_PACKAGE_ADDED, "com.example.music");
        }
    }

    void unregisterAll() {
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            app.unregisterReceiver(wrapper.broadcastReceiver);
        }
    }

    /**
     * Only the product name changes between calls. Vendor 1, product 2 and the serial stay fixed.
     */
    void usb(String action, String product) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE,
                Glasses.device("/dev/bus/usb/001/007", 1, 2, product, "C1")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usbCameraEventsSetTheStatusOfEachEntryClass() {
        for (Runnable init : Arrays.<Runnable>asList(() -> UXRManager.init(app), () -> GetAllApps.init(app))) {
            unregisterAll();
            UnityPlayer.messages.clear();
            GetAllApps.mUSBDeviceStatus = -1;
            init.run();
            usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, "Webcam");
            // A device with another product name leaves the status at -1.
            assertEquals(-1, UXRManager.getUSBEventStatus());
            usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, "ROKIDCAM 2");
            // Both getters read the same status, so one camera event shows in each.
            assertEquals(Arrays.asList(1, 1), Arrays.asList(UXRManager.getUSBEventStatus(), GetAllApps.getUSBEventStatus()));
            usb(UsbManager.ACTION_USB_DEVICE_DETACHED, "Webcam");
            usb(UsbManager.ACTION_USB_DEVICE_DETACHED, "ROKIDCAM 2");
            assertEquals(Arrays.asList(0, 0), Arrays.asList(UXRManager.getUSBEventStatus(), GetAllApps.getUSBEventStatus()));
            // Only the matching camera produced messages, prefixed by UXRManager and naming the
            // product. The Webcam events sent none.
            assertEquals(Arrays.asList("UXRManager MessageUSBDeviceATTACHED ROKIDCAM 2", "UXRManager MessageUSBDeviceDETACHED ROKIDCAM 2"), UnityPlayer.messages);
        }
    }

    @Test
    public void recentAppsWithoutThumbnailsSendNothing() {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = new Intent().setComponent(new ComponentName("com.example.video", "com.example.video.Main"));
        task.persistentId = 4;
        // A recent task with persistentId 4 and no thumbnail.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));
        LauncherManager.init(app);
        LauncherManager.getRecentApps();
        GetAllApps.init(app);
        GetAllApps.getRecentApps();
        assertNull(HideExploder.getTaskThumbnailsBitmap((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE), 4));
        // With no thumbnail bitmap, neither getRecentApps call sends a message.
        assertEquals(new ArrayList<String>(), UnityPlayer.messages);
    }

    @Test
    public void displayModeIsWrittenOnTheHi3796BoxOnly() {
        GetAllApps.init(app);
        GetAllApps.setDispMode(3);
        // On other models setDispMode writes nothing, so the default -1 comes back.
        assertEquals(-1, Settings.System.getInt(app.getContentResolver(), "display_mode", -1));
        // Once Build.MODEL is this set-top model string, the mode value is written to the
        // display_mode system setting.
        ShadowBuild.setModel("hiSTBandroid HI3796CV300");
        GetAllApps.setDispMode(2);
        assertEquals(2, Settings.System.getInt(app.getContentResolver(), "display_mode", -1));
    }

    @Test
    public void switchLauncherPrefersTheHomeAndOpensItOnlyWhenThereIsOne() {
        GetAllApps.init(app);
        GetAllApps.switchLauncher("com.example.tvhome", ".Main");
        // With no home activity installed, nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        Launchers.install(app, "com.example.home", "Home", 0, null, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        Launchers.install(app, "com.example.tvhome", "TV", 0, null, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        GetAllApps.switchLauncher("com.example.tvhome", ".Main");
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Two home activities are installed, yet resolving the started HOME intent gives
        // com.example.tvhome.Main, so the intent targets the named launcher.
        assertEquals("com.example.tvhome.Main", app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
    }

    @Test
    public void defaultLauncherIsKeptInProperties() {
        UXRManager.init(app);
        LauncherManager.setDefLauncher("com.example.home", "com.example.home.Main");
        // setDefLauncher stores the activity class name in the persist.boot.defaultactivity
        // property.
        assertEquals("com.example.home.Main", PropertiesUtils.get("persist.boot.defaultactivity"));
        assertFalse(LauncherUtil.isInfinityLauncher());
        GetAllApps.setDefLauncher("com.rokid.glass.infinitylauncher", ".Main");
        // Setting the default to that package is what turns isInfinityLauncher true.
        assertTrue(LauncherUtil.isInfinityLauncher());
        // An unset property returns the given default, and a value that was set reads back as an
        // int.
        assertEquals("none", PropertiesUtils.get("persist.boot.unset", "none"));
        PropertiesUtils.set("persist.boot.count", "7");
        assertEquals(7, PropertiesUtils.getInt("persist.boot.count", 0));
    }

    @Test
    public void killProcessSelfKillsThisProcess() {
        // Allows every permission but turns System.exit into an exception, so an exit call reports
        // its status instead of ending the test JVM.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        for (Runnable kill : Arrays.<Runnable>asList(LauncherManager::killProcessSelf, GetAllApps::killProcessSelf, UXRManager::killProcessSelf)) {
            // Each pass resets the recorded kills before installing the manager. The finally block
            // removes the manager even when an assertion fails. The kill check afterwards shows
            // the class killed its own pid, and exit, when called, must use status 0.
            ShadowProcess.reset();
            System.setSecurityManager(noExit);
            try {
                kill.run();
            } catch (SecurityException expected) {
                assertEquals("exit 0", expected.getMessage());
            } finally {
                System.setSecurityManager(null);
            }
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        }
    }

    @Test
    public void appsSortByChineseCollationOrByNameIgnoringCase() {
        List<AppModel> models = new ArrayList<AppModel>();
        // Two Latin and three Han names, mixed together.
        for (String name : new String[]{"中文", "beta", "阿里", "Alpha", "北京"}) {
            models.add(new AppModel("p", name, null, 0, 0));
        }
        Collections.sort(models, new AppSort());
        List<String> sorted = new ArrayList<String>();
        for (AppModel model : models) {
            sorted.add(model.appName);
        }
        // AppSort keeps the Han names together in the order 阿里, 北京, 中文. Their position relative to
        // the Latin names is not pinned.
        assertEquals(Arrays.asList("阿里", "北京", "中文"), sorted.subList(sorted.indexOf("阿里"), sorted.indexOf("阿里") + 3));
        Collections.sort(models, AppModel.Comparator_by_appName);
        assertEquals("Alpha", models.get(0).appName);
        assertEquals("beta", models.get(1).appName);
        List<AppRecent> recents = new ArrayList<AppRecent>(Arrays.asList(new AppRecent("p", "b", null, 0, 0), new AppRecent("q", "A", null, 0, 0)));
        Collections.sort(recents, AppRecent.Comparator_by_appName);
        assertEquals("A", recents.get(0).appName);
    }

    @Test
    public void classDumpLogsFieldsMethodsAndConstructors() {
        // The missing class name exercises the failure path, which logs the name last.
        HideExploder.listAllObject(AppModel.class.getName());
        HideExploder.listAllObject("com.example.Missing");
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HideExploder")) {
            lines.add(item.msg);
        }
        // Each field logs as TYPE and NAME, markers open the method and constructor sections, and
        // an object line shows an instance was created.
        assertTrue(lines.contains("TYPE: class java.lang.String NAME: packageName"));
        assertTrue(lines.containsAll(Arrays.asList("METHOD========", "CONSTUCTOR========", "NAME:com.prineza.uxrplugin.AppModel")));
        assertTrue(lines.get(lines.size() - 1).equals("listAllObject classFullName: com.example.Missing"));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("object: com.prineza.uxrplugin.AppModel@")));
    }

    @Test
    public void bitmapsAreSavedAsPngOrJpg() {
        GetAllApps.init(app);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A null folder means the cache directory, and JPEG gives a .jpg name.
        assertEquals(new File(app.getCacheDir(), "a.jpg"), GetAllApps.saveBitmap(bitmap, null, "a", Bitmap.CompressFormat.JPEG));
        // The icons folder is absent in a fresh files directory, so saveBitmap creates it.
        assertTrue(LauncherManager.saveBitmap(bitmap, app.getFilesDir() + "/icons", "b", Bitmap.CompressFormat.PNG).isFile());
        // A format other than PNG, here WEBP, still gets a .jpg name.
        assertTrue(UXRManager.saveBitmap(bitmap, app.getFilesDir() + "/icons", "c", Bitmap.CompressFormat.WEBP).getName().equals("c.jpg"));
        new File(app.getFilesDir(), "icons/d.png").mkdirs();
        // A directory already named d.png blocks the write, and saveBitmap returns null.
        assertNull(LauncherManager.saveBitmap(bitmap, app.getFilesDir() + "/icons", "d", Bitmap.CompressFormat.PNG));
    }
}
