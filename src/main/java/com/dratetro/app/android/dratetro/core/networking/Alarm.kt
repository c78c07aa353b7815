/*
 * Schedules a one-shot broadcast back to this receiver through AlarmManager. When it arrives on a
 * device below Android O, the receiver starts the two statistics upload services; on O and later
 * it starts nothing. Both setAlarm variants build a PendingIntent with request code 0 for the same
 * component, so a later call replaces the pending alarm and, through FLAG_UPDATE_CURRENT, its
 * extras.
 */
package com.dratetro.app.android.dratetro.core.networking

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import kotlin.jvm.JvmStatic

/**
 * Starts the statistics upload services when the alarm fires.
 */
class Alarm : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			
			// Retargets the received intent itself, so the extras that setAlarm put on it reach
			// UploadStatisticsService.
			intent.setClass(context, UploadStatisticsService::class.java)
			context.startService(intent)
			
			val uploadInAppStatistics = Intent(context, UploadInAppStatistics::class.java)
			context.startService(uploadInAppStatistics)
			
		}
	}

	companion object {
		private val TAG = Alarm::class.java.simpleName

		@JvmStatic
		fun setAlarm(context: Context, delay: Long) {

			Log.d(TAG, "Setting alarm in $delay seconds")

			val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

			val i = Intent(context, Alarm::class.java)
			i.putExtra("ScheduleTime", System.currentTimeMillis() / 1000)

			val pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
			// The delay is in seconds, so 30 gives a trigger 30,000 ms past elapsed realtime;
			// ELAPSED_REALTIME does not wake a sleeping device to deliver it.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000 * delay, pi)

		}

		fun setAlarm(context: Context) {

			Log.d(TAG, "Setting alarm...")

			val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			val i = Intent(context, Alarm::class.java)
			i.putExtra("fragment size", 5_000)
			i.putExtra("XTRA_TERMINATE_AFTERWARDS", true)
			val pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2 * 1000, pi)
		}
	}
}
