/*
 * Orders AppModel entries by appName using a Collator for Locale.CHINA, collapsing its result to
 * -1, 0 or 1.
 */
package com.prineza.uxrplugin;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class AppSort implements Comparator<AppModel> {
    /**
     * Built once per AppSort instance and reused for every comparison.
     */
    Collator cmp = Collator. getInstance(Locale.CHINA);
    @Override
    public int compare(AppModel a, AppModel b) {
        //比较拼音顺序
        if (cmp.compare(a.appName, b.appName) > 0) {
            return 1;
        } else if (cmp.compare(a.appName, b.appName) < 0) {
            return -1;
        }
        return 0;

    }


}
