/*
 * Starts App Center crash reporting and connects it to native code. A listener attaches the saved
 * crash message and log text to each report, and the user is tagged as "user:realm". The native
 * Breakpad handler is then pointed at the minidump folder, and details of the last session's
 * crash, if there is one, are passed to native setCrash. onCreate returns true only when such a
 * crash report exists.
 */
package com.evrevel.ext;

import com.evrevel.Application;
import com.evrevel.Helper;
import com.microsoft.appcenter.crashes.AbstractCrashesListener;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

import java.util.Arrays;
import java.util.UUID;

public class AppCenter
{
	final static String TAG = AppCenter.class.getSimpleName();
	static native void startBreakpad(String dump_path);
	static native void setCrash(String errorId, String installId, int appErrorTime, String appVersion);
	static public boolean onCreate(String id)
	{
		Helper.Log(TAG, "Registering with id: " + id + ".");
		// crashes
		Crashes.setListener(
			new AbstractCrashesListener()
			{
				@Override
				public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report)
				{
					// Evaluated each time the SDK asks for attachments, so it picks up the
					// helper's crash message and log buffer as they are at that moment.
					String cause = "Reason: " + Helper.getCrashMessage() + "\n\n" + Helper.getLoggerString();
					return Arrays.asList(new ErrorAttachmentLog[] { ErrorAttachmentLog.attachmentWithText(cause, "crash.txt") });
				}
			}
		);
		// app center
        com.microsoft.appcenter.AppCenter.start(Application.instance, id, Crashes.class);
		// user
		long userId = Helper.getCrashUserId();
		long realmId = Helper.getCrashRealmId();
		// e.g. userId 42 and realmId 7 give "42:7".
		String userInfo = userId + ":" + realmId;
        com.microsoft.appcenter.AppCenter.setUserId(userInfo);
		// crash report
        startBreakpad(Crashes.getMinidumpDirectory().get());
		ErrorReport crashReport = Crashes.getLastSessionCrashReport().get();
		if (crashReport != null)
		{
			String reportId = crashReport.getId();
			UUID installUuid = com.microsoft.appcenter.AppCenter.getInstallId().get();
			String installId = installUuid.toString();
			// Milliseconds are converted to whole seconds by truncation; e.g. 1234567 ms becomes
			// 1234.
			int appErrorTime = (int)(crashReport.getAppErrorTime().getTime() / 1000);
			String appVersion = crashReport.getDevice().getAppVersion();
			setCrash(reportId, installId, appErrorTime, appVersion);
			return true;
		}
		return false;

	}
}
