/*
 * Holds one app's package and icon strings plus a title in three languages, and picks the title by
 * the default locale. For example, zh_CN gives cn, zh_TW or zh_HK gives tw, and en_US gives en.
 */
package com.quametor;

import java.util.Locale;

public final class AppInfo {

    public String pkg;
    public String icon;
    private String en;
    private String cn;
    private String tw;

    public String getTitle() {
        String locale = Locale.getDefault().toString();
        if (locale.contains("zh")) {
            if (locale.contains("CN")) {
                return cn;
            } else {
                return tw;
            }
        } else {
            return en;
        }
    }
}
