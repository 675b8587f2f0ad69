package com.prineza.utils;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Vibrator;

import com.prineza.standin.Glasses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testutil.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GlassUtilsTest {
    Context context;
    UsbDevice glasses;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    void attach(boolean grant, boolean withEndpoints) {
        glasses = Glasses.attach(context, grant, withEndpoints);
        App.setUsbDevice(null);
        com.Jalvelia.AndroidHelloWorld.App.setUsbDevice(null);
    }

    void grant(String action) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, glasses)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertFrame(byte[] head, byte[] frame) {
        assertEquals(24, frame.length);
        assertArrayEquals(head, Arrays.copyOf(frame, head.length));
        int sum = 0;
        for (int i = 0; i < 23; i++) {
            sum += frame[i] & 0xFF;
        }
        assertEquals((byte) sum, frame[23]);
    }

    static byte[] head(int length, int command, String payload) {
        byte[] head = new byte[6 + payload.length()];
        head[0] = 0x05;
        head[1] = (byte) 0xAA;
        head[2] = (byte) length;
        head[3] = 0x01;
        head[4] = (byte) command;
        System.arraycopy(payload.getBytes(), 0, head, 6, payload.length());
        return head;
    }

    GlassUtils activate(boolean accept) throws Exception {
        attach(true, true);
        if (accept) {
            Glasses.acceptNextKey();
        }
        GlassUtils utils = new GlassUtils(context);
        utils.initUSBDevices();
        utils.registerUsbReceiver();
        grant("com.android.jalvelia.ar.USB_PERMISSION");
        assertTrue(Wait.until(() -> !Glasses.frames().isEmpty()));
        assertFrame(head(13, 0xE0, "comlinkondcyp"), Glasses.frames().get(0));
        return utils;
    }

    @Test
    public void activationKeepsWhatTheGlassesAnswered() throws Exception {
        GlassUtils accepted = activate(true);
        assertTrue(Wait.until(accepted::getActivate));
        GlassUtils refused = activate(false);
        Thread.sleep(300);
        assertFalse(refused.getActivate());
    }

    @Test
    public void displayModeIsSentAndReadBack() throws Exception {
        attach(true, true);
        GlassUtils utils = new GlassUtils(context);
        utils.initUSBDevices();
        utils.setDisplayMode(1);
        assertTrue(Wait.until(() -> Glasses.mode() == 1));
        assertFrame(head(1, 0x19, "\u0001"), Glasses.frames().get(0));
        assertEquals(1, utils.getDisplayMode());
        assertFrame(head(0, 0x08, ""), Glasses.frames().get(1));
        utils.setDisplayMode(3);
        assertTrue(Wait.until(() -> Glasses.frames().size() == 3));
        assertFrame(head(1, 0x19, "\u0000"), Glasses.frames().get(2));
        assertEquals(0, utils.getDisplayMode());
    }

    List<String> answers = new CopyOnWriteArrayList<String>();

    List<String> activateBoth(boolean init) throws Exception {
        answers.clear();
        if (init) {
            new GlassUtils(context).initUSBDevices();
            new com.Jalvelia.AndroidHelloWorld.GlassUtils(context).initUSBDevices();
        }
        ActivationHelper.activateDevice("key".getBytes(), new ActivationHelper.ActivationListener() {
            public void activateSuccess(boolean isSuccess) { answers.add("utils " + isSuccess); }
            public void onError(String errorMsg, int errorCode) { answers.add("utils " + errorCode); }
        });
        com.Jalvelia.AndroidHelloWorld.ActivationHelper.activateDevice("key".getBytes(), new com.Jalvelia.AndroidHelloWorld.ActivationHelper.ActivationListener() {
            public void onError(String message, int code) { answers.add("hello " + code); }
            public void activateSuccess(boolean activateState) { answers.add("hello " + activateState); }
        });
        assertTrue(answers.toString(), Wait.until(() -> answers.size() == 2));
        answers.sort(null);
        return answers;
    }

    @Test
    public void activationHelpersAnswerOrReportEachError() throws Exception {
        attach(true, true);
        Glasses.acceptNextKey();
        Glasses.acceptNextKey();
        assertEquals(Arrays.asList("hello true", "utils true"), activateBoth(true));
        assertEquals(Arrays.asList("hello false", "utils false"), activateBoth(true));
        attach(true, true);
        assertEquals(Arrays.asList("hello -2", "utils -2"), activateBoth(false));
        attach(false, true);
        assertEquals(Arrays.asList("hello -889", "utils -889"), activateBoth(true));
        attach(true, false);
        assertEquals(Arrays.asList("hello -10", "utils -10"), activateBoth(true));
        attach(true, true);
        Glasses.failWrites();
        assertEquals(Arrays.asList("hello -4", "utils -4"), activateBoth(true));
        attach(true, true);
        Glasses.mute();
        assertEquals(Arrays.asList("hello -88", "utils -88"), activateBoth(true));
    }

    @Test
    public void vibratorToolVibratesForTheGivenTime() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        new VibratorTool().createVibration(context, 120, 80);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        VibratorTool.CreatVibreator(context, 40, 255);
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void helloWorldGlassUtilsActivatesWithItsOwnKey() throws Exception {
        attach(true, true);
        com.Jalvelia.AndroidHelloWorld.GlassUtils utils = new com.Jalvelia.AndroidHelloWorld.GlassUtils(context);
        utils.initUSBDevices();
        utils.registerUsbReceiver();
        grant("com.android.jalvelia.ar.USB_PERMISSION");
        assertTrue(Wait.until(() -> Glasses.frames().size() == 1));
        assertFrame(head(6, 0xE0, "123456"), Glasses.frames().get(0));
    }
}
