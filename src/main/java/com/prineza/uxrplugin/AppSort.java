package com.prineza.uxrplugin;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class AppSort implements Comparator<AppModel> {
    /**
     * Locale-aware ordering rather than raw code points. compare returns only -1, 0 or 1.
     */
    Collator cmp = Collator. getInstance(Locale.CHINA);
    @Override
    public int compare(AppModel arg0, AppModel arg1) {
        //比较拼音顺序
        if (cmp.compare(arg0.appName, arg1.appName) > 0) {
            return 1;
        } else if (cmp.compare(arg0.appName, arg1.appName) < 0) {
            return -1;
        }
        return 0;

    }


}
