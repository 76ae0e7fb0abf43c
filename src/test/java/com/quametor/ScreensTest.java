/*
 * Drives the launcher and settings screens as a user would. launcher() starts ActivityLauncher
 * from a launcher intent. settings() clicks its settings button and starts ActivitySetting from
 * the intent that click produced. click() finds a preference's row by key and clicks it. After
 * each step the main looper is idled, so posted work such as dialogs and preference writes has run
 * before the results are read.
 */
package com.quametor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnofen.foggytrees.LiveWallpaper;
import com.jalnofen.foggytrees.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The launcher screen and the settings screen, reached as a person reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private ActivityLauncher launcher() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(ActivityLauncher.class, main).setup().get();
	}

	/** Opens the settings through the launcher's settings button. */
	private ActivitySetting settings() {
		ActivityLauncher launcher = launcher();
		launcher.findViewById(R.id.main_setting_btn).performClick();
		// Building the activity from the captured intent checks that the button really leads to
		// the settings screen.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		ActivitySetting activity = Robolectric.buildActivity(ActivitySetting.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Clicks a preference's row in the settings list. */
	private void click(ActivitySetting activity, String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key that matches no row fails the test here instead of passing silently.
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void launcherButtonsStartTheWallpaperChooserAndTheSettings() {
		ActivityLauncher launcher = launcher();
		launcher.findViewById(R.id.main_use_btn).performClick();
		Intent chooser = shadowOf(launcher).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
		ComponentName wallpaper = chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		assertEquals(LiveWallpaper.class.getName(), wallpaper.getClassName());

		launcher.findViewById(R.id.main_setting_btn).performClick();
		assertEquals(ActivitySetting.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aStoredChangeRaisesSettingsChanged() {
		ActivitySetting activity = settings();
		// settingsChanged is cleared first so that only the click below can set it. The
		// preference, read with a default of true, must be stored as false after one click.
		ActivitySetting.settingsChanged = false;
		click(activity, "settings_ripple_key");
		assertTrue(ActivitySetting.settingsChanged);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("settings_ripple_key", true));
	}

	@Test
	public void iconOptionHidesThenShowsTheLauncher() {
		ActivitySetting activity = settings();
		PackageManager pm = activity.getPackageManager();
		ComponentName launcher = new ComponentName(activity, ActivityLauncher.class);
		// Each click toggles the launcher component: the first disables it and the second enables
		// it again.
		click(activity, "settings_icon_key");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
		click(activity, "settings_icon_key");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(launcher));
	}

	@Test
	public void loadImageStartsThePickerAndKeepsThePickedPath() {
		ActivitySetting activity = settings();
		click(activity, "load_image_key");
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, picker.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());

		Uri picked = Uri.parse("content://com.example.pictures/images/7");
		// The resolver shadow answers the picked URI with this one-row cursor, and the activity
		// stores its _data value as the image path.
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList("_data"));
		cursor.setResults(new Object[][] {{"/sdcard/Pictures/tree.png"}});
		shadowOf(activity.getContentResolver()).setCursor(picked, cursor);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("/sdcard/Pictures/tree.png", WallpaperConfig.imagePath);

		// A URI with no cursor registered sets the path to empty instead of keeping the previous
		// one.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.pictures/images/8")));
		assertEquals("", WallpaperConfig.imagePath);
	}

	@Test
	public void brightnessDialogShowsOffsetAndKeepsRawProgressOnOkOnly() {
		ActivitySetting activity = settings();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// A stored 14 shows as "4" and 18 as "8". The dialog displays progress minus 10 while
		// storing the raw progress.
		prefs.edit().putInt("settings_Brightness_key", 14).commit();

		click(activity, "settings_Brightness_key");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("4", ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(18);
		assertEquals("8", ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(18, prefs.getInt("settings_Brightness_key", 10));

		click(activity, "settings_Brightness_key");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(3);
		// Cancel after moving the bar to 3 must leave the stored 18, so only the positive button
		// writes.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(18, prefs.getInt("settings_Brightness_key", 10));
	}
}
