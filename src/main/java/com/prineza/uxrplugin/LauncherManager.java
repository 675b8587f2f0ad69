/*
 * Lists the device's launchable apps for a Unity scene, launches them, and reports recent tasks.
 * init must run first. It stores the context and package manager, registers an AppReceiver and
 * fills the blacklist. It then loads the launcher activities into the shared app list, saving each
 * icon as a PNG, and only after that sets the activity manager and this app's package name.
 * getAppList and getRecentApps turn the app list and a freshly built recent-task list into JSON
 * and hand it to Unity through UnitySendMessage. openApp starts an app by list position or package
 * name; the remaining methods write a display setting, switch or set the home launcher, or end the
 * process.
 */
package com.prineza.uxrplugin;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.prineza.uxrplugin.utils.LauncherUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LauncherManager {
    /**
     * Set by init and read by most methods here, so they need init to have run; saveBitmap needs
     * it only when dirPath is null.
     */
    private static Context mContext;
    private static PackageManager mPackageManager;
    private static final String TAG = "SVRLauncherPlugin";

    /**
     * One Gson instance turns both the app list and the recent list into the JSON strings handed
     * to Unity.
     */
    static Gson mGson = new Gson();
    /**
     * Built by loadAllAppsByBatch in display-name order, without blacklisted packages or apps
     * whose icon file was not created. openApp(int) indexes into this same order. It is the one
     * list that AppReceiver keeps up to date.
     */
    static List<AppModel> mAppModelList = GetAllApps.mAppModelList;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int DEFAULT_COMPRESS_QUALITY = 100;
    private static AppReceiver appReceiver;
    private static IntentFilter intentFilter;

    /**
     * Holds exact package names; isBlackList uses contains, so a name is skipped only if it
     * matches in full and in case.
     */
    private static List<String> blackList = new ArrayList<String>();
    private static List<String> whiteList = new ArrayList<String>();

    /**
     * Paths are fixed when the class loads; recent-task screenshots stay in this app's cache dir,
     * out of other apps' reach. Files in these folders are named after the package, so a later
     * save for the same package overwrites the earlier file.
     */
    private static final String ICON_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/Download/launcher_icon/";
    /**
     * A suffix, not a full path: getRecentApps appends it to the cache directory, and the leading
     * and trailing slashes keep that join well formed.
     */
    private static final String RECENT_FOLDER = "/launcher_recent/";

    /**
     * mAM and selfpkg are set at the end of init, after the app list loads; getRecentApps reads
     * both, so it needs init to have completed.
     */
    static ActivityManager mAM;
    /**
     * getRecentApps compares each task's package with this to leave this app's own task out of the
     * list.
     */
    static String selfpkg;

    /**
     * Holds the result of the last getRecentApps call; loadThumbnail indexes into it, so it is
     * null until getRecentApps has run once.
     */
    static List<ActivityManager.RecentTaskInfo> recentTasks;

    /**
     * Cleared and refilled by every getRecentApps call, so it only ever describes the latest
     * query.
     */
    static List<AppRecent> mAppRecentList = new ArrayList<AppRecent>();

    /**
     * getRecentApps always sends to this fixed object and method, while getAppList takes its
     * target as arguments.
     */
    static String gameObjLC = "Launcher Controller";
    static String unityCallbackAppRecent = "MessageAppRecentTasks";

    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Must run once before any other method here. The blacklist is filled before the load because
     * the load consults it, and the load appends to the shared app list without clearing it first.
     */
    public static void init(Context context) {
        Log.d(TAG, "LauncherManager init..., ");
        mContext = context;
        mPackageManager = context.getPackageManager();


        appReceiver = new AppReceiver();
        intentFilter = AppReceiver.newIntentFilter();

        // Registered without a handler, so the receiver's callbacks run on the main thread.
        mContext.registerReceiver(appReceiver, intentFilter);

        initBlackList();

        loadAllAppsByBatch();

        mAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        selfpkg = mContext.getPackageName();
        Log.d(TAG, "LauncherManager init: finish. " + selfpkg);
    }

    /**
     * Adds the fixed package names each time it is called; a repeat call only adds duplicate
     * entries, which contains still matches.
     */
    private static void initBlackList(){

        //block launcher
        blackList.add("com.sscr.SVRLauncher");
        blackList.add("com.svr.SVRLauncher");

        blackList.add("com.android.development");
        blackList.add("com.android.email");
        blackList.add("com.samsung.logtool");
        blackList.add("org.chromium.webview_shell");
        blackList.add("");
    }
    /**
     * Turns an app icon into a bitmap. On Android O and later a BitmapDrawable gives its own
     * bitmap, and an adaptive icon is flattened into a new ARGB bitmap. Any other drawable gives
     * null, which the caller treats as no icon file. Below O the cast assumes a BitmapDrawable,
     * and any other type throws ClassCastException.
     */
    private static Bitmap getAppIcon(Drawable drawable) {

        Bitmap b = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (drawable instanceof BitmapDrawable) {
                b = ((BitmapDrawable) drawable).getBitmap();
            } else if (drawable instanceof AdaptiveIconDrawable) {
                AdaptiveIconDrawable d = (AdaptiveIconDrawable) drawable;

                // LayerDrawable draws its layers in array order, so the background goes first and
                // the foreground is painted over it.
                Drawable[] layers = new Drawable[2];
                layers[0] = d.getBackground();
                layers[1] = d.getForeground();

                LayerDrawable ld = new LayerDrawable(layers);

                b = Bitmap.createBitmap(ld.getIntrinsicWidth(),
                        ld.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                // A new drawable has empty bounds and draws nothing; setting them to the full
                // canvas makes both layers fill the bitmap.
                ld.setBounds(0, 0, c.getWidth(), c.getHeight());
                ld.draw(c);
            }
        } else {
            b = ((BitmapDrawable) drawable).getBitmap();
        }

        return b;
    }


    /**
     * Queries every activity that answers ACTION_MAIN with CATEGORY_LAUNCHER, so a package with
     * two launcher activities gives two entries. Each kept entry gets a PNG icon named after its
     * package in ICON_FOLDER and an AppModel appended to mAppModelList.
     */
    private static void loadAllAppsByBatch() {
        Log.d(TAG, "LauncherManager loadAllAppsByBatch: start!");

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apps = mPackageManager.queryIntentActivities(intent, 0);

        // Sorting happens before the filter below, and skipping keeps relative order, so the
        // stored entries stay in label order.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(mPackageManager));

        AppFamily mAppFamily = new AppFamily(mContext);

        Log.d(TAG, "loadAllAppsByBatch apps number:" + apps.size());

        for (int i = 0; i < apps.size(); i++) {

            ResolveInfo application = apps.get(i);
            ActivityInfo activity = application.activityInfo;
            String packagename = activity.applicationInfo.packageName;
            String label = activity.loadLabel(mPackageManager).toString();
            if (label == null){
                label = activity.name;
            }

            // Looked up for every activity, including blacklisted ones that are skipped just
            // after; the value is only logged and stored in the AppModel.
            int numAppFamily = mAppFamily.getAppFamilyByPkName(packagename);

            Log.d(TAG, i + " of " + apps.size() + " " + label +
                    ", packagename " + packagename+ ", numAppFamily " + numAppFamily);

            //Skip blacklisted packages
            if(isBlackList(packagename)) {
                continue;
            }

            Drawable drawable = activity.loadIcon(mPackageManager);
            if (drawable == null) {
                Log.w(TAG, "drawable icon == null:"+packagename);
                return;
            }

            Bitmap bmp = getAppIcon(drawable);

            // A null bitmap from getAppIcon and a failed save both leave fIcon null, and the app
            // is then left out of the list.
            File fIcon = bmp == null ? null : saveBitmap(bmp, ICON_FOLDER, packagename, Bitmap.CompressFormat.PNG);

            if(fIcon!=null) {
                String tmpuri = fIcon.getAbsolutePath();
                // The stored height and width come from the drawable's minimum size, not from the
                // saved bitmap, and height is passed before width.
                mAppModelList.add(new AppModel(packagename, label, tmpuri, drawable.getMinimumHeight(), drawable.getMinimumWidth(),numAppFamily));
                Log.d(TAG, i + "add icon:" + label + ": packagename " + packagename);
            }
            else {
                Log.w(TAG, "  icon bitmap file null:" + label + ": packagename " + packagename);
            }
        }

        // Logs each stored entry with its list position, the same position openApp(int) expects.
        int len= mAppModelList.size();
        Log.d(TAG, "**** load  apps size: "+ mAppModelList.size() );
        for(int i =0;i<len;i++) {
            Log.d(TAG,i +":"+ mAppModelList.get(i).appName+ " "+mAppModelList.get(i).packageName + " "+mAppModelList.get(i).iconUri);
        }

    }

    /**
     * Exact, case-sensitive match on the whole package name.
     */
    private static boolean isBlackList(String pkgname){
        return blackList.contains(pkgname);
    }

    private static boolean isWhiteList(String pkgname){
        return whiteList.contains(pkgname);
    }

    private static boolean islanguageZh(){
        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;

        String language = locale.getLanguage();
        // Tests the locale's language code: "zh" gives true and "en" gives false, since only a
        // code ending in zh passes.
        if(language.endsWith("zh")){
            Log.d(TAG,"language: zh");
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns only the language code of the configuration locale, such as "en", without the
     * country part.
     */
    private static String getLocalLanguage(){
        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;

        String language = locale.getLanguage();

        Log.d(TAG,"local language: " + language);

        return language;
    }
    /**
     * A null dirPath means the app cache dir. Otherwise the directory is created. Null is returned
     * if that fails or the file can't be opened. PNG gets ".png" and every other format ".jpg". An
     * existing file with the same name is overwritten.
     */
    static File saveBitmap(Bitmap bitmap, String dirPath, String filename, Bitmap.CompressFormat bitmapFormat) {
        if (dirPath == null) {
            dirPath = mContext.getCacheDir().getAbsolutePath();
        } else {
            File file = new File(dirPath);
            if (!file.isDirectory()) {
                if(!file.mkdirs()){
                    return null;
                }
            }
        }

        FileOutputStream out = null;
        File imageFile = null;
        try {
            // For example filename "com.example.app" gives "com.example.app.png" for PNG and
            // "com.example.app.jpg" for JPEG or WEBP.
            String filenameExt = filename + ".jpg";
            if (bitmapFormat == Bitmap.CompressFormat.PNG) {
                filenameExt = filename + ".png";
            }

            imageFile = new File(dirPath, filenameExt);
            out = new FileOutputStream(imageFile);

            // Quality 100 is the highest JPEG setting and PNG ignores it; success here is judged
            // only by opening the stream, as compress's boolean result is not read.
            bitmap.compress(bitmapFormat, DEFAULT_COMPRESS_QUALITY, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "save bitmap fail:" + e.getMessage());
            // Reset so the caller sees null, because the File object was already built before the
            // open failed.
            imageFile = null;
        } finally {
            // Closing in finally releases the stream on both paths; a failure to close is only
            // printed and the file is still returned.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return imageFile;
    }

    /**
     * Serializes the whole shared app list as it stands at call time; gameobj and unityCallBack
     * name the Unity object and method that receive the JSON string.
     */
    public static void getAppList(String gameobj, String unityCallBack) {
        Log.d(TAG, "getAppList: start!");

        String result = mGson.toJson(mAppModelList);
        Log.d(TAG, "getAppList json:"+ result );

        UnityPlayer.UnitySendMessage(gameobj, unityCallBack, result);
    }

    /**
     * appIndex is a position in mAppModelList as sorted at load time; an index outside the list
     * throws IndexOutOfBoundsException.
     */
    public static void openApp(int appIndex) {
        Intent intent = mPackageManager.getLaunchIntentForPackage(mAppModelList.get(appIndex).packageName);
        mContext.startActivity(intent);
    }

    public static void openApp(String pkgname) {
        Log.d(TAG, "-xr- java openApp:" + pkgname);
        // Null when the package is not installed or has no launcher activity; nothing is started
        // then.
        Intent intent = mPackageManager.getLaunchIntentForPackage(pkgname);
        if (intent != null)
            mContext.startActivity(intent);
    }

    /**
     * Rebuilds mAppRecentList from up to 80 recent tasks, skipping unavailable ones, and sends it
     * to Unity as JSON. Each kept task's thumbnail is saved as a PNG named after its package in
     * the cache folder.
     */
    public static void getRecentApps() {
        Log.d(TAG, "getRecentApps: start!");

        recentTasks = mAM.getRecentTasks(80, ActivityManager.RECENT_IGNORE_UNAVAILABLE);

        mAppRecentList.clear();

        Log.v(TAG, "Launcher recentlist size:" + recentTasks.size());

        for (ActivityManager.RecentTaskInfo ti : recentTasks) {
            String pkgname = ti.baseIntent.getComponent().getPackageName();
            String classname = ti.baseIntent.getComponent().getClassName();

            Bitmap thumbBitmap = HideExploder.getTaskThumbnailsBitmap(mAM, ti.persistentId) ;
            // The else branch also runs for this app's own task, which is left out even when it
            // has a thumbnail.
            if(thumbBitmap!=null && !pkgname.equals(selfpkg)){
                // Two tasks of one package share one file name, so the later thumbnail overwrites
                // the earlier while both entries keep the same path.
                File fThumb = saveBitmap(thumbBitmap, mContext.getCacheDir() + RECENT_FOLDER, pkgname, Bitmap.CompressFormat.PNG);
                if (fThumb != null){
                    String tmpuri = fThumb.getAbsolutePath();
                    // Height is passed before width, both taken from the thumbnail bitmap; the
                    // name field gets the fixed text "appname".
                    mAppRecentList.add( new AppRecent(pkgname,"appname",tmpuri,thumbBitmap.getHeight(),thumbBitmap.getWidth()));
                }
            }
            else{
                Log.e(TAG, "   SVR getrecent app bitmap null :" + pkgname);
            }

        }

        int len = mAppRecentList.size();

        Log.v(TAG, "SVR Launcher mAppRecentList size:" + len);

        // With no kept task, Unity receives no message at all rather than an empty JSON array.
        if(len>0){
            String result = mGson.toJson(mAppRecentList);

            UnityPlayer.UnitySendMessage(gameObjLC, unityCallbackAppRecent, result);
        }

    }

    /**
     * Instance method, unlike the rest of the class. id is a position in recentTasks from the last
     * getRecentApps call, not a task id. Only the upper bound is checked, so a negative id throws,
     * and recentTasks must already be set.
     */
    Bitmap loadThumbnail(int id) {
       if (id < recentTasks.size()) {
           ActivityManager.RecentTaskInfo ti = recentTasks.get(id);
           if (ti != null){
               Bitmap bp = HideExploder.getTaskThumbnailsBitmap(mAM, ti.persistentId) ;
               if (bp != null)
                   Log.v(TAG, "Launcher recentlist bitmap w:" + bp.getWidth()+", h: "+bp.getHeight());
               return bp;
           }
       }
        return null;
    }



    // Only effective on Hi3796 devices
    public static void setDispMode(int mode) {
        // Writes mode unchanged to the system setting named display_mode, which needs the
        // WRITE_SETTINGS permission; on any other model nothing is written.
        if (isHi3796()) {
            Log.d(TAG, "-xr- java Hi3796, setDispMode \uff1a" + mode );
            Settings.System.putInt(mContext.getContentResolver(), "display_mode", mode);
        } else {

            Log.d(TAG, "-xr- java not Hi3796, setDispMode ineffective");
        }
    }

    /**
     * Builds the flattened "package/class" form that ComponentName.unflattenFromString parses. A
     * class starting with a dot is joined to the package, so "com.example.home" and ".Main" give
     * the class com.example.home.Main.
     */
    public static void switchLauncher(String pkgname, String classname){
        String comp =  pkgname +  "/" + classname;

        Log.d(TAG, "-xr- switchLauncher: " + comp);

        ComponentName mComponentName = ComponentName.unflattenFromString(comp);
        LauncherUtil.switchLauncher(mContext, mComponentName);
    }

    public static void setDefLauncher(String pkgname, String classname) {

        Log.d(TAG, "-xr- setLauncher: " + pkgname);

        // LauncherUtil takes the class name first and the package second, the reverse of this
        // method's parameters.
        LauncherUtil.setDefLauncher(classname, pkgname);
    }

    /**
     * Kills this process, which also hosts the Unity player, so the call does not return to the
     * caller.
     */
    public static void killProcessSelf(){
        Log.d(TAG, "-xr- java killProcessSelf");

        int myPid = android.os.Process.myPid();
        android.os.Process.killProcess(myPid);
        System.exit(0);
    }

    private static boolean isHi3796() {
        // Case-insensitive match against one exact model string; any other value of Build.MODEL
        // gives false.
        boolean ishi = "HiSTBAndroid Hi3796CV300".equalsIgnoreCase(Build.MODEL);
        Log.d(TAG, "-xr- java isHi3796:" + ishi);
        return ishi;
    }


}
