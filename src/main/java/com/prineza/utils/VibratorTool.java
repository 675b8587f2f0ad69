/*
 * Two identical ways, one instance and one static, to run a single vibration of a given length and
 * strength.
 */
package com.prineza.utils;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibratorTool {
    public VibratorTool() {
    }
    public void createVibration(Context context,long milliseconds,int amplitude){
        // createOneShot throws IllegalArgumentException for a non-positive duration, or for an
        // amplitude outside 1-255 that is not DEFAULT_AMPLITUDE.
        final VibrationEffect vibrationEffect =VibrationEffect.createOneShot(milliseconds,amplitude);
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(vibrationEffect);
    }
    public static void CreatVibreator(Context context,long milliseconds,int amplitude){
        final VibrationEffect vibrationEffect =VibrationEffect.createOneShot(milliseconds,amplitude);
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(vibrationEffect);
    }
}
