/*
 * Clock widget provider that does no drawing itself. Each update sends WidgetClockReceiver's timer
 * intent, and the receiver draws the time and keeps the per-minute alarm going.
 */
package com.quametor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class WidgetClock extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.sendBroadcast(WidgetClockReceiver.timerIntent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		if (widgetManager != null) {
			// The alarm is cancelled only when no widget of this provider remains, so deleting one
			// of several clocks leaves the others ticking.
			int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
			if (ids == null || ids.length <= 0) {
				WidgetClockReceiver.cancelAlarm(context);
			}
		}
	}
}
