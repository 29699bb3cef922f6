// Stand-in for the analytics SDK, which no registry serves: it takes the calls the app makes and
// only writes the events to the log.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TCAgent {
	public static void init(Context context) {
	}

	public static void setReportUncaughtExceptions(boolean report) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String id) {
		onEvent(context, id, "");
	}

	/**
	 * Only logs here, while the real TalkingData SDK records the event for its analytics
	 * reporting.
	 */
	public static void onEvent(Context context, String id, String label) {
		Log.d("TCAgent", id + " " + label);
	}
}
