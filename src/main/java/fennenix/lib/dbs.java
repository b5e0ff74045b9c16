package fennenix.lib;

import android.util.Log;

/**
 * Debug output of fennenix.lib.
 */
public class dbs {
	public static void dbf(String message) { Log.d("fennenix.lib", message); }
}
