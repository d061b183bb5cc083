package mobi.ixvavio.rnd.utils;

import android.util.Log;

import mobi.ixvavio.rnd.android.BuildConfig;

/**
 * Info logging for debug builds only: callers pass raw server answers, which a release build
 * keeps out of the device log. A null message is logged as "null".
 */
public class LogUtil {

	public static void info(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}
}
