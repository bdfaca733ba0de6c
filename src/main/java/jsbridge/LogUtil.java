/*
 * Writes a debug-level message under the tag jsbridge, with no switch to turn it off.
 */
package jsbridge;

import android.util.Log;

public class LogUtil {

	public static void log(String msg) {
		Log.d("jsbridge", msg);
	}
}
