/*
 * Shows a launch screen whose two buttons share one click listener: one opens the system live
 * wallpaper picker for this app's LiveWallpaper service, the other opens ActivitySetting. On
 * creation it also derives WallpaperConfig.scale from the display density, so that shared static
 * is set before either button is pressed.
 */
package com.quametor;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jalnofen.foggytrees.LiveWallpaper;
import com.jalnofen.foggytrees.R;

public class ActivityLauncher extends Activity {

    public Button settingButton;
    public Button useButton;
    public String packageName;

    /**
     * The listener tells the two buttons apart by view id. Any other id falls to the default
     * branch and does nothing.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.main_use_btn:
                    // Any failure to start the picker, such as no activity handling the action,
                    // ends in the empty catch, so the tap simply does nothing.
                    try {
                        // From API 16 the preview action can name the wallpaper component
                        // directly. Older releases only offer the generic chooser, so a toast
                        // first tells the user which entry to pick by the app's name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            Intent intent = new Intent();
                            ComponentName component = new ComponentName(ActivityLauncher.this, LiveWallpaper.class);
                            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
                            startActivity(intent);
                        } else {
                            Toast.makeText(ActivityLauncher.this, "Please Choose [" + getText(R.string.app_name) + "]", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case R.id.main_setting_btn:
                    try {
                        startActivity(new Intent(ActivityLauncher.this, ActivitySetting.class));
                    } catch (Exception ex) {
                    }
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageName = getPackageName();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: a 480 dpi display gives (int)(480 × 1.2 / 3) = 192. The float result is
        // truncated toward zero.
        WallpaperConfig.scale = (int) (dm.densityDpi * 1.2f / 3);

        setContentView(R.layout.main_launcher);
        settingButton = findViewById(R.id.main_setting_btn);
        useButton = findViewById(R.id.main_use_btn);

        useButton.setOnClickListener(clickListener);
        useButton.setVisibility(View.VISIBLE);
        settingButton.setOnClickListener(clickListener);
        settingButton.setVisibility(View.VISIBLE);

    }
}
