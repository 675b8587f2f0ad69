/*
 * Holds one launcher entry: package, label, icon file path, icon size and family code. AppReceiver
 * fills it and serializes it to JSON with GetAllApps.mGson before sending it to Unity, so its
 * public field names form the JSON keys.
 */
package com.prineza.uxrplugin;

import java.util.Comparator;

public class AppModel {
    public String packageName;
    public String appName;
    public String iconUri;
    public int iconHeight;
    public int iconWidth;
    public int appFamily;

    /**
     * Case-insensitive order by appName; a null appName on either side throws
     * NullPointerException.
     */
    public static final Comparator<AppModel> Comparator_by_appName = new Comparator<AppModel>() {
        @Override
        public int compare(AppModel a, AppModel b) {
            return a.appName.compareToIgnoreCase(b.appName);
        }
    };

    public AppModel() {
        super();
    }

    /**
     * Leaves appFamily at 0, the value of AppFamily.appFamily_unknown.
     */
    public AppModel(String packageName,  String appName, String iconUri, int iconHeight, int iconWidth) {
        super();
        this.packageName = packageName;
        this.appName = appName;
        this.iconUri = iconUri;
        this.iconHeight = iconHeight;
        this.iconWidth = iconWidth;
    }

    public AppModel(String packageName,  String appName, String iconUri, int iconHeight, int iconWidth, int appFamily ) {
        super();
        this.packageName = packageName;
        this.appName = appName;
        this.iconUri = iconUri;
        this.iconHeight = iconHeight;
        this.iconWidth = iconWidth;
        this.appFamily = appFamily;
    }
}
