/*
 * Static values shared by the activities: imagePath is set from the image picker, scale comes from
 * the display density and is 80 until an activity sets it, and category is fixed.
 */
package com.quametor;

public final class WallpaperConfig {

    public static String imagePath = "";

    public static final Category category = Category.vlwp;

    
    public static int scale = 80;
    
    public static enum Category {
        orz, omg, kk, scn, sus, ama, oth, vlwp;
    }

}
