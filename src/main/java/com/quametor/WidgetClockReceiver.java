/*
 * Keeps clock widgets current through a chain of one-shot alarms. Each time the timer intent
 * arrives, every WidgetClock instance is redrawn with the current HH:mm time. The next alarm is
 * then set for the start of the following minute and delivers the same intent again. cancelAlarm
 * breaks the chain, and WidgetClock calls it when its last widget is deleted.
 */
package com.quametor;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.jalnofen.foggytrees.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WidgetClockReceiver extends BroadcastReceiver {

	private static final int APPWIDGET_CLOCK_REQUEST = 1;
	/**
	 * 24-hour pattern, so 9:05 pm shows as 21:05.
	 */
	public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * This one intent object is used for the widget's first update, for the pending alarm and for
	 * its cancellation, so request code 1 and this action always match.
	 */
	public static final Intent timerIntent = new Intent("com.quametor.ACTION_TIMER");

	@Override
	public void onReceive(Context context, Intent intent) {
		Calendar calendar = Calendar.getInstance();
		// Redrawing before scheduling means a widget shows the time at once, and the next alarm
		// then takes over.
		updateWidgets(context, calendar);
		scheduleAlarm(context);
	}

	public static void updateWidgets(Context context, Calendar calendar) {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if (appWidgetManager == null)
			return;

		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetClock.class));
		// Each instance gets a fresh RemoteViews with the same text. With no widgets, the loop
		// does nothing.
		for (int appWidgetId : appWidgetIds) {
			RemoteViews digitalClockViews = new RemoteViews(context.getPackageName(), R.layout.digitalclock);
			digitalClockViews.setTextViewText(R.id.Time, timeFormat.format(calendar.getTime()));
			appWidgetManager.updateAppWidget(appWidgetId, digitalClockViews);
		}
	}

	public static void cancelAlarm(Context context) {
		// FLAG_NO_CREATE returns null when no alarm is pending, so nothing is created just to
		// cancel it. FLAG_ONE_SHOT matches the flags scheduleAlarm created it with.
		PendingIntent sender = PendingIntent.getBroadcast(context, APPWIDGET_CLOCK_REQUEST, timerIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
		if (sender != null) {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(sender);
			sender.cancel();
		}
	}

	public static void scheduleAlarm(Context context) {
		// Next full minute
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Example: at 10:37:42.500 the fields become 10:37:00.000 and then 10:38:00.000. At 23:59
		// the add rolls over into the next day.
		calendar.add(Calendar.MINUTE, 1);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Clearing any pending alarm first leaves at most one alarm in the chain, even when
		// onUpdate and an alarm both trigger a schedule.
		cancelAlarm(context);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, APPWIDGET_CLOCK_REQUEST, timerIntent, PendingIntent.FLAG_ONE_SHOT);
		// From API 19, set may be delayed and batched, so setExact keeps the update on the minute.
		// RTC does not wake the device, so a sleeping device updates when it next wakes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setAlarm(mgr, AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
		} else {
			mgr.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setAlarm(AlarmManager mgr, int type, long time, PendingIntent operation) {
		mgr.setExact(type, time, operation);
	}
}
