package com.wellelor.cloudscreensdk.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * An update offered to the app: its version, time, what changed and the URL of the APK.
 */
public class Update implements Serializable {
    public String detail;
    public String UpdateTime;
    public String version;
    public String file;

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The application's icon drawn into a Bitmap.
     */
    public static Bitmap getBitmap(Context context) {
        Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }
}
