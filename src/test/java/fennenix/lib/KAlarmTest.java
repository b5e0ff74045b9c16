/*
 * One test checks KAlarm with an activity that counts onAlarm calls. set is expected to schedule
 * an elapsed-realtime wakeup alarm whose PendingIntent reaches onAlarm once it is sent and the
 * main looper idles. After cancel no alarm stays scheduled, and a broadcast with the package name
 * as its action no longer reaches onAlarm.
 */
package fennenix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class KAlarmTest {
	public static class AlarmActivity extends Activity implements KAlarm.OnAlarm {
		int alarms;
		@Override public void onAlarm() { alarms++; }
	}

	@Test
	public void setFiresOnAlarmAndCancelRemovesIt() throws Exception {
		AlarmActivity activity = Robolectric.setupActivity(AlarmActivity.class);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		KAlarm alarm = new KAlarm(activity);

		// set takes a wall-clock time, but the alarm must be of the elapsed-realtime type. The
		// range of just over 4000 up to 5000 ms ahead allows for time passing between the calls.
		alarm.set(System.currentTimeMillis() + 5000);
		ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.getType());
		long ahead = scheduled.getTriggerAtMs() - SystemClock.elapsedRealtime();
		assertTrue("alarm " + ahead + " ms ahead", ahead > 4000 && ahead <= 5000);

		// Sending the scheduled operation delivers what the alarm would deliver, and idling the
		// main looper lets the receiver run.
		scheduled.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.alarms);

		alarm.cancel();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// The count stays at 1, which shows that cancel left nothing listening for the
		// package-name action.
		activity.sendBroadcast(new Intent(activity.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.alarms);
	}
}
