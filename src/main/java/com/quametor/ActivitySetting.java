/*
 * Builds the settings screen from R.xml.settings and turns user actions into shared state. Every
 * stored preference change, and every image picked through the load_image_key entry, sets the
 * public static settingsChanged flag. The picked image's file path goes into
 * WallpaperConfig.imagePath through UriUtils. The settings_icon_key entry enables or disables the
 * ActivityLauncher component through the PackageManager. onCreate runs initComponents, which must
 * happen before any tree click because the click handler uses packageManager and
 * launcherComponent.
 */
package com.quametor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;

import com.jalnofen.foggytrees.R;

public class ActivitySetting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Starts true, so the first reader sees a change even before any preference is edited. This
     * class only ever sets it and never clears it.
     */
    public static boolean settingsChanged = true;
    public static boolean loaded;

    public SharedPreferences preferences = null;

    public PackageManager packageManager;
    public ComponentName launcherComponent;

    public String packageName;

    /**
     * Longest screen side in pixels, and 800 until onCreate runs. For example, a 1080 × 1920
     * display gives 1920 in either orientation.
     */
    public int screenSize = 800;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageName = getPackageName();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WallpaperConfig.scale = (int) (dm.densityDpi * 1.2f / 3);

        screenSize = dm.heightPixels > dm.widthPixels ? dm.heightPixels : dm.widthPixels;


        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered on the default preferences, so a write to any key from any code reaches
        // onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);

        addPreferencesFromResource(R.xml.settings);

        // PreferenceActivity shows its preferences in the ListView with id android:id/list, so
        // this custom layout has to contain one.
        setContentView(R.layout.adview_banners);

        initComponents();
    }

    public void initComponents() {
        packageManager = getPackageManager();
        launcherComponent = new ComponentName(this, ActivityLauncher.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 0, the image picker, is handled. A result without data leaves both the path
        // and the flag untouched.
        if (0 == requestCode) {
            if (null != data) {
                // An empty string comes back when no path can be resolved, and it is stored as it
                // is.
                WallpaperConfig.imagePath = UriUtils.getPathFromUri(this, data.getData());
                settingsChanged = true;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        settingsChanged = true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // Preferences without a key are left to the default handling.
        if (preference.getKey() == null) {
            return false;
        }

        try {
            // Opens an image picker, whose result comes back to onActivityResult as request 0.
            if (preference.getKey().equals("load_image_key")) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 0);
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        try {
            if (preference.getKey().equals("settings_icon_key")) {
                // An absent value counts as true, so the launcher component is enabled by default.
                // DONT_KILL_APP keeps the app's process running while the state changes.
                if (preferences.getBoolean("settings_icon_key", true)) {
                    packageManager.setComponentEnabledSetting(launcherComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else {
                    packageManager.setComponentEnabledSetting(launcherComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }
}
