/*
 * Serves as a static bridge between a Unity launcher scene and Android for installed apps, recent
 * tasks, USB camera status and a few device settings. init stores the context, registers the app
 * and USB receivers, and builds mAppModelList once. Each launcher activity's bitmap icon is
 * written as a PNG file, and its path goes into the list. getAppList sends that list to Unity as
 * JSON, and openApp starts an app by list index or by package. getRecentApps rebuilds
 * mAppRecentList from recent tasks, saving thumbnails read through HideExploder, and pushes it to
 * a fixed Unity object. Every method reads static state that init sets, so init must run first.
 */
package com.prineza.uxrplugin;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

public class GetAllApps  {
    private static final String TAG = "SVRLauncherPlugin";

    static Gson mGson=new Gson();
    /**
     * Filled only by init and never cleared here, so calling init twice appends a second copy of
     * every app. getAppList serializes it and openApp(int) indexes it.
     */
    static List<AppModel> mAppModelList=new ArrayList<AppModel>();
    private static PackageManager mPackageManager;
    private static Context mContext;
    private static AppReceiver appReceiver;
    private static IntentFilter intentFilter;
    private static List<String> blackList=new ArrayList<>();
    private static  List<String> whiteList=new ArrayList<>();

    /**
     * Built when the class loads, on shared external storage. Icons are named after their package,
     * so a later load overwrites the earlier files.
     */
    private static final String ICON_FOLDER = Environment.getExternalStorageDirectory().getPath() +"/Download/launcher_icon/";
    // Recent-task screenshots stay in this app's cache dir, out of other apps' reach.
    private static final String RECENT_FOLDER = "/launcher_recent/";
    /**
     * PNG is lossless and ignores this quality value; it only matters on the .jpg path of
     * saveBitmap.
     */
    private static final int DEFAULT_COMPRESS_QUALITY = 100;
    /**
     * Starts at -1; USBBroadcastReceiver sets it to 1 when a ROKIDCAM camera is attached and 0
     * when one is detached. It ignores other USB devices.
     */
    public static int mUSBDeviceStatus=-1;

    private static IntentFilter usbIntentFilter;
    private static USBBroadcastReceiver usbReceiver;
    //recent apps
    static ActivityManager mAM;
    static String selfpkg;
    /**
     * Kept from the last getRecentApps call so loadThumbnail can index it; null before that call.
     */
    static List<ActivityManager.RecentTaskInfo> recentTasks;
    static List<AppRecent> mAppRecentList = new ArrayList<>();
    /**
     * The recent-task callback always targets this fixed object and method, unlike getAppList,
     * whose target the caller passes in.
     */
    static String gameObjLC = "Launcher Controller";
    static String unityCallbackAppRecent = "MessageAppRecentTasks";


    /**
     * Keeps the context, registers both receivers, loads the apps and caches this app's own
     * package name so getRecentApps can leave the launcher out of the recent list.
     */
    public static void init(Context context){
        Log.d(TAG, "plugin init..., usb status:"+ mUSBDeviceStatus);

        mContext=context;
        // Both fields must be set before loadAllAppsByBatch, which reads them.
        mPackageManager=context.getPackageManager();
        appReceiver=new AppReceiver();
        intentFilter=AppReceiver.newIntentFilter();
        mContext.registerReceiver(appReceiver,intentFilter);

        //usb
        usbReceiver=new USBBroadcastReceiver();
        usbIntentFilter=USBBroadcastReceiver.newIntentFilter();
        mContext.registerReceiver(usbReceiver, usbIntentFilter);

        initBlackList();
        loadAllAppsByBatch();

        //recent list
        mAM = (ActivityManager) mContext.getSystemService( Context.ACTIVITY_SERVICE );
        // mAM and selfpkg are set only after the app list is built; getRecentApps fails if init
        // has not run.
        selfpkg = mContext.getPackageName();

        Log.d(TAG, "init: finish " + selfpkg);
    }

    /**
     * Entries are compared with List.contains, so a package is skipped only on an exact,
     * case-sensitive name match.
     */
    private static void initBlackList() {
        blackList.add("com.sscr.SVRLauncher");
        blackList.add("com.svr.SVRLauncher");
        blackList.add("com.android.development");
        blackList.add("com.android.email");

        blackList.add("com.samsung.logtool");
        blackList.add("org.chromium.webview_shell");
        blackList.add("");
    }

    private static void loadAllAppsByBatch() {

        Log.d(TAG, "loadAllAppsByBatch: start!");

        Intent it = new Intent(Intent.ACTION_MAIN, null);
        it.addCategory(Intent.CATEGORY_LAUNCHER);

        // Returns one entry per launcher activity. A package with two launcher activities yields
        // two entries with the same packagename, and the second icon overwrites the first file.
        List<ResolveInfo> rList = mPackageManager.queryIntentActivities(it, 0);
        // Sorting by display label fixes the list order, and so the indices that openApp(int)
        // expects.
        Collections.sort(rList, new ResolveInfo.DisplayNameComparator(mPackageManager)); //sort
        AppFamily appfamily = new AppFamily(mContext);
        Log.d(TAG, "loadAllAppsByBatch apps number:"+rList.size());
        for (int i = 0; i < rList.size(); i++) {

            ActivityInfo activityInfo = rList.get(i).activityInfo;
            String packagename = activityInfo.applicationInfo.packageName;
            String appname = activityInfo.loadLabel(mPackageManager).toString();


            if(appname==null) appname = activityInfo.name;

            int numAppFamily = appfamily.getAppFamilyByPkName(packagename);

            Log.d(TAG, i+" of "+rList.size()+" "+ appname +", packagename "+packagename +", numAppFamily "+numAppFamily);


            if(isBlackList(packagename)) continue;   //黑名单列表

            Drawable iconDrawable = activityInfo.loadIcon(mPackageManager);  //loadIcon



            if(iconDrawable==null) {
                Log.w(TAG, "drawable icon == null:" + packagename);
                return;

            }

            // Only BitmapDrawable icons get a file and a list entry. Other drawable types, such as
            // adaptive or vector icons, are logged and left out.
            if (iconDrawable instanceof BitmapDrawable) {
                Bitmap iconBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
                File file =  saveBitmap(iconBitmap,ICON_FOLDER,packagename,Bitmap.CompressFormat.PNG);   //定义保存到本地的文件夹路径

                if(file!=null){
                    String iconloc = file.getAbsolutePath();
                    // Height and width come from the drawable's minimum size, not from the saved
                    // bitmap's pixel size.
                    AppModel appModel = new AppModel(packagename, appname, iconloc,iconDrawable.getMinimumHeight(),iconDrawable.getMinimumWidth(),numAppFamily);

                    mAppModelList.add(appModel);
                    Log.d(TAG, i+"add icon:"+appname +": packagename "+packagename);
                }else{
                    Log.w(TAG, "  icon bitmap file null:" +appname +": packagename "+packagename);
                }

            } else {
                Log.w(TAG, "  drawable icon not BitmapDrawable:" +packagename +"  "+ iconDrawable);

            }


        }
        int size = mAppModelList.size();
        Log.d(TAG, "**** load vr apps size: "+ size);

    }
    private static  boolean isBlackList(String packagename){
        return blackList.contains(packagename);
    }
    private static  boolean isWhiteList(String packagename){
        return whiteList.contains(packagename);
    }
    private static boolean islanguageZh(){
        Locale locale = mContext.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // getLanguage yields a lowercase code, so "zh" matches here.
        if (language.endsWith("zh")){
            Log.d(TAG, "language: zh");
            return true;}
        else return false;
    }
    private static String getLocalLanguage(){
        Locale locale = mContext.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        Log.d(TAG, "local language: "+ language);
        return language;
    }

    /**
     * dirPath is the target directory, and null means the app cache dir. Returns null when the
     * directory cannot be created or the file can't be opened.
     */
    static File saveBitmap(Bitmap bm, String dirPath, String fileName, Bitmap.CompressFormat type) {
        // The cache dir is used as is, with no mkdirs call.
        if (dirPath == null) {
            dirPath = mContext.getCacheDir().getAbsolutePath();
        } else {
            File dir = new File(dirPath);
            if (!dir.isDirectory()) {
                // mkdirs also creates missing parent directories. If it fails and the path is
                // still not a directory, the caller gets null.
                if (!dir.mkdirs())
                    return null;
            }
        }
        FileOutputStream fOut = null;
        File file = null;

        try {
            // Any format other than PNG gets ".jpg". For example, "com.example.app" with PNG
            // becomes "com.example.app.png".
            if (type == Bitmap.CompressFormat.PNG) {
                fileName += ".png";
            } else {
                fileName += ".jpg";
            }
            file = new File(dirPath, fileName);
            // Opening the stream truncates any existing file of the same name, which is why
            // repeated saves overwrite.
            fOut = new FileOutputStream(file);
            bm.compress(type, DEFAULT_COMPRESS_QUALITY, fOut);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "save bitmap fail:"+e.getMessage());
            file = null;

        } finally {
            // Runs after both success and FileNotFoundException. A failed close is only printed,
            // and the file is still returned.
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return file;

    }


    public static void getAppList(String gameObject, String unityCallback) {

        Log.d(TAG, "getAppList: start!");

        // Sends the whole list as it stands, since it is not reloaded here. It reflects the apps
        // found at init.
        UnityPlayer.UnitySendMessage(gameObject, unityCallback, mGson.toJson(mAppModelList));


    }

    public static void openApp(int index) {
        // index is a position in the sorted list sent by getAppList. It must lie in 0..size-1, or
        // get throws IndexOutOfBoundsException.
        Intent intent = mPackageManager.getLaunchIntentForPackage(mAppModelList.get(index).packageName);
        mContext.startActivity(intent);
    }

    public static void openApp(String packagename) {
        Log.d(TAG, "-xr- java openApp:"+packagename);
        Intent intent = mPackageManager.getLaunchIntentForPackage(packagename);
        // A null intent, from a package that is not installed or has no launch activity, makes
        // this call do nothing.
        if (intent != null)
            mContext.startActivity(intent);
    }




    public static void getRecentApps() {

        Log.d(TAG,"getRecentApps: start!");

        // Asks for at most 80 tasks and skips those the system marks unavailable.
        recentTasks = mAM.getRecentTasks(80, ActivityManager.RECENT_IGNORE_UNAVAILABLE);

        // Cleared on each call, so the list holds only the current tasks, unlike mAppModelList.
        mAppRecentList.clear();

        Log.v(TAG, "Launcher recentlist size:" + recentTasks.size());

        for (ActivityManager.RecentTaskInfo r : recentTasks) {
            String pk = r.baseIntent.getComponent().getPackageName();  // 获取包名
            String cn = r.baseIntent.getComponent().getClassName();  // //获取包下的类名

            Bitmap bm = HideExploder.getTaskThumbnailsBitmap(mAM, r.persistentId);	            // 获取Thumbnails
            // The launcher's own tasks and tasks without a thumbnail both fall to the else branch
            // and are only logged.
            if (bm != null && !pk.equals(selfpkg)) {
                // The directory under the cache dir is created on demand. Files are named by
                // package, so two tasks of one package share a file, and the later thumbnail
                // overwrites the earlier one.
                File file =  saveBitmap(bm,mContext.getCacheDir() + RECENT_FOLDER,pk,Bitmap.CompressFormat.PNG);   //定义保存到本地的文件夹路径

                if(file!=null){
                    String recentloc = file.getAbsolutePath();
                    // Size comes from the thumbnail's pixel dimensions.
                    AppRecent appRecent = new AppRecent(pk,"appname",recentloc, bm.getHeight(),bm.getWidth());
                    mAppRecentList.add(appRecent);
                }

            }else {
                Log.e(TAG, "   SVR getrecent app bitmap null :" + pk );

            }
        }
        int size = mAppRecentList.size();
        Log.v(TAG, "SVR Launcher mAppRecentList size:" + size);

        // When no task qualifies, Unity gets no message at all, not an empty array.
        if (size > 0) {
            String jsonRecent = mGson.toJson(mAppRecentList);
            UnityPlayer.UnitySendMessage(gameObjLC, unityCallbackAppRecent, jsonRecent);
        }


    }


    Bitmap loadThumbnail(int pos) {  //loadThumbnailBitmap
        // pos indexes recentTasks, not mAppRecentList, which skips entries. It also needs
        // getRecentApps to have run first, since recentTasks is null until then.
        if (pos < recentTasks.size()) {
            ActivityManager.RecentTaskInfo r = recentTasks.get(pos);
            if (r != null) {
                Bitmap bm = HideExploder.getTaskThumbnailsBitmap(mAM, r.persistentId);
                if (bm != null) {
                    Log.v(TAG, "Launcher recentlist bitmap w:" + bm.getWidth() +", h: "+bm.getHeight() );
                }
                return bm;

            }
        }
        return null;
    }



    // switches the display mode setting, only on Hi3796 boxes
    public static void setDispMode(int modeindex){
        if(isHi3796()) {
            Log.d(TAG, "-xr- java Hi3796, setDispMode ："+modeindex);
            // Writing Settings.System requires the WRITE_SETTINGS permission; without it putInt
            // throws SecurityException.
            Settings.System.putInt(mContext.getContentResolver(), "display_mode", modeindex);

        }else{
            Log.d(TAG, "-xr- java not Hi3796, setDispMode ineffective");
        }

    }





    //switch launcher by PKG-CLASS
    public static void switchLauncher(String pkg, String cls) {

        // With pkg "a.b" and cls ".Main", this gives "a.b/.Main", which unflattenFromString
        // expands to class "a.b.Main".
        String pkgcls = pkg + '/'+ cls;
        Log.d(TAG, "-xr- switchLauncher: "+pkgcls);
        ComponentName launcherComp = ComponentName.unflattenFromString(pkgcls);
        LauncherUtil.switchLauncher(mContext, launcherComp);
    }

    public static void setDefLauncher(String pkg, String cls) {
        Log.d(TAG, "-xr- setLauncher: "+pkg);
        // The class name is passed first and the package second. pkg is also used in the log line.
        LauncherUtil.setDefLauncher(cls, pkg);

    }
    public static void killProcessSelf(){
        Log.d(TAG, "-xr- java killProcessSelf");
        // killProcess on the own pid normally does not return; System.exit is reached only if it
        // does.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    private static boolean isHi3796(){
        String model = Build.MODEL;
        // The whole Build.MODEL string must equal this text, ignoring case.
        boolean isHi3796= "HiSTBAndroid Hi3796CV300".equalsIgnoreCase(model);
        Log.d(TAG, "-xr- java isHi3796:"+isHi3796);
        return isHi3796;
    }
    /////  USB
    public static int getUSBEventStatus(){
        Log.d(TAG, "-xr- java getUSBEvent:"+ mUSBDeviceStatus);

        // Stays -1 until a matching USB attach or detach broadcast arrives after init.
        return mUSBDeviceStatus;
    }


    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

}
