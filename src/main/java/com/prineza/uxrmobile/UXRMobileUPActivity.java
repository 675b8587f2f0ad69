/*
 * Connects to a USB glass device and exposes glass and phone state through public methods.
 * onCreate registers GlassConnectListener with UsbConnectHelper. On connect, that listener builds
 * a GlassControl and a GlassEvent for the device, routes events to mOnGlassEvent and switches the
 * IMU to game rotation vectors, so each update replaces qRotationVector, which getRotationVector
 * returns. onCreate also starts a telephony listener that keeps networkSignal in dBm, and asks for
 * missing runtime permissions. onDestroy undoes the signal listener, the USB registration and the
 * glass objects, in that order.
 */
package com.prineza.uxrmobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prineza.glasssdk.GlassControl;
import com.prineza.glasssdk.GlassEvent;
import com.prineza.glasssdk.OnGlassEvent;
import com.prineza.glasssdk.UsbConnectHelper;
import com.prineza.utils.GlassUtils;
import com.prineza.utils.UsbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UXRMobileUPActivity extends MobileUPActivity {
    private PendingIntent mPermissionIntent;
    private UsbDevice mUsbDevice;
    private UsbManager mUsbManager;
    private UsbConnectHelper mUsb;
    private GlassControl mGlassCtrl;
    private GlassEvent mGlassEvent;
    private static final String TAG="UXRMobile";

    /**
     * Holds the latest quaternion, stored as the callback delivers it; four zeros until the first
     * game rotation update arrives.
     */
    private float[] qRotationVector = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    private GlassUtils glassUtils;
    private String glassSN;
    /**
     * Static, so they outlive this activity and can be read by the static isRKUSBGlass3Connected;
     * both are 0 until a device connects.
     */
    private static int mVID;
    private static int mPID;
    private Context mContext;

    /**
     * Stays -1 until a signal callback produces a negative dBm value.
     */
    private int networkSignal=-1;
    private PhoneStateListener mSignalListener;

    /**
     * Left empty, so a call from the base class does nothing here.
     */
    @Override
    protected void showMainActivity(String deviceKey) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "-xr- UXRMActivity onCreate");

        // Kept so the anonymous listeners below can hand the activity to GlassControl and
        // GlassEvent.
        mContext=this;
        mUsb = new UsbConnectHelper(this);
        // GlassConnectListener is a field initializer, so it is already set when onCreate passes
        // it here.
        mUsb.Regiest(UsbUtils.VID, UsbUtils.PID, GlassConnectListener);

        glassUtils = new GlassUtils(this);
        // Stores the listener in mSignalListener so onDestroy can unregister it.
        getMobileNetworkSignal();
        myRequetPermission();
    }

    private UsbConnectHelper.onConnectListener GlassConnectListener = new UsbConnectHelper.onConnectListener() {
        @Override
        public void onConnect(UsbDevice dev) {
            // Written to static fields that isRKUSBGlass3Connected reads later.
            mVID=dev.getVendorId();
            mPID= dev.getProductId();
            glassSN =dev.getSerialNumber();
            Log.i(TAG, " -xr- Glass onConnect: vid: " + dev.getVendorId() + ",pid:" + dev.getProductId() + ",sn:" + dev.getSerialNumber());

            mGlassCtrl = new GlassControl(mContext, dev);
            mGlassEvent = new GlassEvent(mContext, dev);
            // Routes the glass's sensor, key and touch callbacks to mOnGlassEvent, whose game
            // rotation handler feeds qRotationVector.
            mGlassEvent.SetOnGlassEvent(mOnGlassEvent);

            // Selects game rotation vector output, the only IMU data this class stores.
            mGlassCtrl.SwitchIMUMode(GlassControl.ImuMode.GAME_ROTATION_VECTOR, 200);

        }

        @Override
        public void onDisConnect(UsbDevice dev) {
            if (mGlassEvent != null) {
                mGlassEvent.Release();
                mGlassEvent = null;
            }
            mGlassCtrl=null;
        }
    };

    private OnGlassEvent mOnGlassEvent = new OnGlassEvent() {
        @Override
        public void OnGameRotationVectorUpdate(long timeStamp, float[] Q) {
            qRotationVector=Q;
        }

        @Override
        public void OnTochEvent(int event, int value) {

        }

        @Override
        public void OnAcceleroMeterEvent(long timeStamp, float[] data) {

        }

        @Override
        public void OnGyroscopEvnet(long timeStamp, float[] data) {

        }

        @Override
        public void OnKeyPress(int key, boolean value) {
            // Key presses are only logged; the other callbacks do nothing.
            Log.d(TAG, "OnKeyPress, key:" + key);
        }

        @Override
        public void OnMagnetFieldEvent(long timeStamp, float[] data) {

        }

        @Override
        public void OnLsensorUpdate(int level) {

        }

        @Override
        public void OnPsensorUpdate(boolean proximity_flag) {

        }

        @Override
        public void OnTouchPress(int key) {

        }

        @Override
        public void OnRotationVectorUpdate(long timeStamp, float[] data) {

        }

        // Converts a quaternion (x, y, z, w) to {roll, pitch, yaw} in degrees; e.g. the identity
        // (0, 0, 0, 1) gives sinr_cosp 0 and cosr_cosp 1, so all three angles are 0.
        double[] ToEulerAngles(double x, double y, double z, double w) {
            double[] Angles = new double[3];
            // roll (x-axis rotation)
            double sinr_cosp = 2 * (w * x + y * z);
            double cosr_cosp = 1 - 2 * (x * x + y * y);
            Angles[0] = Math.atan2(sinr_cosp, cosr_cosp) / Math.PI * 180;
            // pitch (y-axis rotation)
            double sinp = 2 * (w * y - z * x);
            // Rounding can push |sinp| to 1 or above, where asin returns NaN, so pitch is clamped
            // to ±90 degrees; sinp 1.0000001 gives 90.
            if (Math.abs(sinp) >= 1)
                Angles[1] = Math.copySign(Math.PI / 2, sinp) / Math.PI * 180; // clamp to +/-pi/2 when out of range
            else
                Angles[1] = Math.asin(sinp) / 3.14 * 180;
            // yaw (z-axis rotation)
            double siny_cosp = 2 * (w * z + x * y);
            double cosy_cosp = 1 - 2 * (y * y + z * z);
            Angles[2] = Math.atan2(siny_cosp, cosy_cosp) / Math.PI * 180;

            return Angles;
        }
    };


    @Override
    protected void onResume() {
        Log.i(TAG, "-xr- onResume");
        super.onResume();


    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate and the connect listener set up.
        if (mSignalListener != null)
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
        // Runs after the signal listener is removed and before the glass objects are released
        // through the disconnect path.
        mUsb.Release();
        GlassConnectListener.onDisConnect(null);
        super.onDestroy();
    }

    /**
     * Returns the stored array itself, not a copy, so callers share it until the next update
     * replaces the reference.
     */
    public float[] getRotationVector(){
        return qRotationVector;
    }

    /**
     * Walks every attached USB device and returns true at the first with product id 0x162E and
     * vendor id 0x4D2; an empty device list returns false.
     */
    public static boolean isGlassExists(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        Iterator iterator = deviceList.keySet().iterator();
        while (iterator.hasNext()) {
            UsbDevice usbDevice = deviceList.get(iterator.next());
            Log.d(TAG, "-xr- Glass exists, vid = " + usbDevice.getVendorId() + ", pid = " + usbDevice.getProductId());
            if (usbDevice != null && usbDevice.getProductId() == 0x162E && usbDevice.getVendorId() == 0x4D2) {
                // Glass connected
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isGlassExists, checks only the ids stored by the last onConnect, not the devices
     * attached now.
     */
    public static boolean isRKUSBGlass3Connected(){
        boolean isGlass3 = mVID == 0x04D2 && mPID == 0x162E;
        Log.i(TAG, "-xr- isRKMGlass3:" + isGlass3);
        return isGlass3;
    }

    /**
     * If any permission is missing, the whole array is requested, already granted ones included,
     * with request code 1.
     */
    private void myRequetPermission() {
        String[] permissions = {android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        List<String> mPermissionList = new ArrayList<>();
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED)//权限没有打开
            {
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.size() > 0)//permission is not open
        {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    public void createVibration() {
        // A 100 ms one-shot pulse at amplitude 100 on the 1–255 scale.
        VibrationEffect mEffect = VibrationEffect.createOneShot(100, 100);
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(mEffect);
    }

    public int getBattery(){
        BatteryManager batteryManager=(BatteryManager)getSystemService(BATTERY_SERVICE);
        // Returns the battery charge as a percentage.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Returns 0 when there is no connected active network, 1 for Wi-Fi, 2 for mobile, and -1 for
     * any other connected type such as Ethernet.
     */
    public int getNetWorkType(){
        //0:no network
        //1:WIFI
        //2:MOBILE
        int net_work_type=0;

        ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = conn.getActiveNetworkInfo();

        if(activeNetworkInfo !=null&&activeNetworkInfo.isConnected()) {
            String typeName = activeNetworkInfo.getTypeName();

            if(typeName.equalsIgnoreCase("WIFI"))
                net_work_type=1;
            else if(typeName.equalsIgnoreCase("MOBILE"))
                net_work_type=2;
            else
                net_work_type=-1;

        }else{
            net_work_type=0;
        }

        return net_work_type;
    }

    private void getMobileNetworkSignal(){
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(tm != null){
            tm.listen(mSignalListener = new PhoneStateListener(){
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);
                    int asu = signalStrength.getGsmSignalStrength();
                    // GSM ASU to dBm: ASU 15 gives -113 + 30 = -83. The unknown value 99 gives 85,
                    // which the check below drops, so the last value is kept.
                    int dbm = -113 + 2 * asu;
                    if(dbm <0)
                        networkSignal=dbm;
                }
            }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        }
    }

    /**
     * Returns the last negative dBm seen, or -1 if none has arrived.
     */
    public int getnetWorkSignal(){
        return networkSignal;
    }


    /**
     * Starts GlassUtils' own USB discovery and receiver, separate from the UsbConnectHelper path
     * set up in onCreate.
     */
    public void activeGlass() {
        glassUtils.initUSBDevices();
        glassUtils.registerUsbReceiver();
    }

    public void setDisplayMode(int state) {
        glassUtils.setDisplayMode(state);
    }

    public boolean SecurityGlass() {
        return glassUtils.getActivate();
    }
}
