/*
 * Holds one recent-app entry: package, label, thumbnail path and size, and family code. Its
 * comparator orders entries by appName ignoring case, and the five-argument constructor leaves
 * appFamily at 0.
 */
package com.prineza.uxrplugin;

import java.util.Comparator;

public class AppRecent {
    public String packageName;
    public String appName;
    public String thumbNailUri;
    public int thumbNailHeight;
    public int thumbNailWidth;
    public int appFamily;

    public static final Comparator<AppRecent> Comparator_by_appName = new Comparator<AppRecent>() {
        @Override
        public int compare(AppRecent a, AppRecent b) {
            return a.appName.compareToIgnoreCase(b.appName);
        }
    };

    public AppRecent() {
        super();
    }

    public AppRecent(String packageName, String appName, String thumbNailUri, int thumbNailHeight, int thumbNailWidth ) {
        super();
        this.packageName = packageName;
        this.appName = appName;
        this.thumbNailUri = thumbNailUri;
        this.thumbNailHeight = thumbNailHeight;
        this.thumbNailWidth = thumbNailWidth;
    }

}
