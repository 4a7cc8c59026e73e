// Stand-in for the crash-report service's client (served only as an AAR with native libraries):
// nothing is reported.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
	}
}
