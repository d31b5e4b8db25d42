/*
 * Before starting AppCenter, this test seeds the engine's answers for the crash user id, realm id,
 * message and logger text. It then checks three things: the user id joined from the seeded ids,
 * the Breakpad start receiving the crash SDK's minidump directory, and the crash attachment text
 * built from the seeded message and logs.
 */
package com.evrevel.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evrevel.Activity;
import com.evrevel.Host;
import com.evrevel.engine.Engine;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.utils.context.UserIdContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(Host.class)
public class AppCenterTest {
    @Test
    public void startsWithCrashesAndTheEngineIds() throws Exception {
        // The answers must be in place before start, since they are read while AppCenter starts.
        Engine.answers.put("Helper.getCrashUserId", 42L);
        Engine.answers.put("Helper.getCrashRealmId", 7L);
        Engine.answers.put("Helper.getCrashMessage", "boom");
        Engine.answers.put("Helper.getLoggerString", "last lines");
        ActivityController<Activity> controller = Host.start();
        assertFalse(AppCenter.onCreate("00000000-0000-0000-0000-000000000000"));
        // The user id is the engine's user id and realm id joined by a colon: 42 and 7 give
        // "42:7".
        assertEquals("42:7", UserIdContext.getInstance().getUserId());
        assertEquals(Crashes.getMinidumpDirectory().get(), Engine.last("AppCenter.startBreakpad").args[0]);

        // The crash listener is a private field, so reflection reads it; its attachments show what
        // would be sent with a crash.
        Field listener = Crashes.class.getDeclaredField("mCrashesListener");
        listener.setAccessible(true);
        ErrorAttachmentLog attachment = ((CrashesListener) listener.get(Crashes.getInstance())).getErrorAttachments(null).iterator().next();
        assertEquals("crash.txt", attachment.getFileName());
        // The attachment is "Reason: " plus the crash message, a blank line, and then the logger
        // text.
        assertEquals("Reason: boom\n\nlast lines", new String(attachment.getData(), "UTF-8"));
        Host.stop(controller);
    }
}
