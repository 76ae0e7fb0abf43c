/*
 * Places WidgetClock instances through Robolectric's AppWidgetManager shadow and checks the time
 * the clock shows and the single RTC alarm it keeps for the next minute. remove() drops the widget
 * from the shadow's private widgetInfos map before calling onDeleted. The provider therefore sees
 * only the clocks still placed when it decides whether to cancel the alarm.
 */
package com.quametor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.jalnofen.foggytrees.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The clock widget, added to and removed from the home screen that ShadowAppWidgetManager plays. */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** The home screen drops the clock, then tells its provider, as Android does. */
	private void remove(int id) {
		AppWidgetProvider provider = widgets.getAppWidgetProviderFor(id);
		Map<Integer, ?> placed = ReflectionHelpers.getField(widgets, "widgetInfos");
		placed.remove(id);
		provider.onDeleted(app, new int[] {id});
	}

	@Test
	public void addingAClockShowsTheTimeAndArmsTheNextMinute() {
		// The time is formatted on both sides of creation, so the shown HH:mm may match either one
		// if a minute boundary falls in between.
		String before = new SimpleDateFormat("HH:mm").format(new Date());
		long now = System.currentTimeMillis();
		int id = widgets.createWidget(WidgetClock.class, R.layout.digitalclock);
		shadowOf(Looper.getMainLooper()).idle();
		String after = new SimpleDateFormat("HH:mm").format(new Date());

		String shown = ((TextView) widgets.getViewFor(id).findViewById(R.id.Time)).getText().toString();
		assertTrue(shown, Arrays.asList(before, after).contains(shown));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// The trigger must fall on a whole minute, later than now and at most 61 seconds later.
		// The extra second allows for the time spent creating the widget.
		assertEquals(0, alarm.getTriggerAtMs() % 60000);
		assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 60000 + 1000);
	}

	@Test
	public void removingTheLastClockCancelsTheAlarm() {
		// Two clocks share one alarm. It must survive removing the first clock and disappear only
		// when the last one goes.
		int[] ids = widgets.createWidgets(WidgetClock.class, R.layout.digitalclock, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms.getScheduledAlarms().size());

		remove(ids[0]);
		assertNotNull(alarms.peekNextScheduledAlarm());
		remove(ids[1]);
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
