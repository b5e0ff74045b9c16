/*
 * Schedules a one-shot wakeup alarm that calls back into the owning activity. set registers a
 * broadcast receiver for the uniqueString action once, builds a matching PendingIntent and hands
 * it to AlarmManager. When the broadcast arrives, fire casts the activity to OnAlarm and calls
 * onAlarm, so the activity must implement that interface. cancel removes the alarm and the
 * receiver and releases the wake lock, and finalize calls cancel.
 */
package fennenix.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.Calendar;

public class KAlarm {
	public static interface OnAlarm { void onAlarm(); }
	
	Handler handler;
	Runnable task;
	Activity activity;
    AlarmManager manager;
    BroadcastReceiver receiver;
    PendingIntent pintent;
    String uniqueString;
    
    /**
     * The package name serves as the broadcast action when none is given.
     */
    public KAlarm(Activity act) { this(act, act.getPackageName()); }
    public KAlarm(Activity act, String us) { activity=act; uniqueString=us; }
    
	@Override
	public void finalize() {
		cancel(); try { super.finalize(); } catch (Throwable e) { }
	}

	public void set(long alarm) {
	    stayAwake(true); // make sure the CPU doesn't sleep before the alarm information is dealt with

	    // Receiver, PendingIntent and manager are built on the first call and reused, so a later
	    // set reschedules the same intent.
	    if (receiver==null) {
		    receiver = new BroadcastReceiver() {
		    	@Override public void onReceive(Context context, Intent intent) { fire(); }
		    	};
		    activity.registerReceiver(receiver, new IntentFilter(uniqueString));
	    	}
	    if (pintent==null) pintent = PendingIntent.getBroadcast(activity, 0, new Intent(uniqueString), 0); 

	    if (manager==null) manager = (AlarmManager)(activity.getSystemService(Context.ALARM_SERVICE)); 

	    // use setExactAndAllowWhileIdle where the platform has it ... but don't die for older platforms
	    boolean hasErrored = false;
	    try {
	    	// Looked up by reflection so the class still runs where the method is absent; any
	    	// failure sets hasErrored and the plain set call below is used.
	    	Method setExact = manager.getClass().getMethod("setExactAndAllowWhileIdle", int.class, long.class, PendingIntent.class);
	    	// The wall-clock target becomes elapsed-realtime time: elapsed 5000 plus alarm
	    	// 1000060000 minus now 1000000000 gives 65000, firing 60 s from now.
	    	setExact.invoke(manager, AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime()+alarm-Calendar.getInstance().getTimeInMillis()), pintent);
	    	} catch (Exception e) { hasErrored = true; }

	    // set a good old fashioned alarm if the above fails
	    if (hasErrored) manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime()+alarm-Calendar.getInstance().getTimeInMillis()), pintent);
		}

	public void cancel() {
		// Does nothing before set has run; resetting receiver to null makes a second call a no-op.
		if (receiver!=null) {
		    AlarmManager am = (AlarmManager)(activity.getSystemService(Context.ALARM_SERVICE));
		    // An equal PendingIntent (same action, request code 0) matches the one set scheduled,
		    // so that alarm is removed.
		    am.cancel(PendingIntent.getBroadcast(activity, 0, new Intent(uniqueString), 0));
		    activity.unregisterReceiver(receiver);
		    receiver=null;
			stayAwake(false);
			}
		}

	PowerManager.WakeLock wakeLock;
	/**
	 * A null wakeLock makes this a no-op; isHeld checks stop repeated calls from stacking, and
	 * exceptions are passed to dbs.dbf instead of thrown.
	 */
	void stayAwake(boolean b) { try {
		if (wakeLock!=null) {
			if (b&&!wakeLock.isHeld()) wakeLock.acquire();
			if (!b&&wakeLock.isHeld()) wakeLock.release();
			}
		} catch (Exception e) { dbs.dbf(e.toString()); }
		}
	
	/**
	 * Throws ClassCastException if the activity does not implement OnAlarm.
	 */
	void fire() { ((OnAlarm)activity).onAlarm(); }
}
