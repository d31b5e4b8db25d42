/*
 * These tests check local and push notifications under Robolectric, with the job scheduler
 * shadowed so that enqueued work can be captured. A local notification is scheduled as an alarm
 * and recorded in a text file in the files directory. Firing the alarm broadcasts to the app; that
 * enqueues work, which runJobs then hands to Notifications.onHandleWork by hand. Push messages
 * enter through the messaging service and reach the same work path. Every check of the result
 * reads the notification manager shadow.
 */
package com.evrevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.evrevel.engine.Engine;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(Host.class)
@Config(shadows = NotificationsTest.Jobs.class)
public class NotificationsTest {
    /** The host's job scheduler, keeping the work that is enqueued so that the test runs it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * This list is static, so it outlives each test, and only runJobs empties it; the push
         * test's emptiness check at its start depends on that.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is recorded before the call is delegated, so the shadow's own bookkeeping
            // still happens and its return value is passed through unchanged.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    @Rule
    public final Host.App app = new Host.App();
    ShadowAlarmManager alarms;
    ShadowNotificationManager posted;

    @Before
    public void start() {
        // Both shadows come from the activity's own system services, so they see the alarms and
        // notifications that the app code creates.
        alarms = shadowOf((AlarmManager) app.controller.get().getSystemService(Context.ALARM_SERVICE));
        posted = shadowOf((NotificationManager) app.controller.get().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The host runs the enqueued work in Notifications. */
    static void runJobs() {
        // A new service is built and created for each pass, so its onCreate has run before any
        // work is handled.
        Notifications service = Robolectric.buildService(Notifications.class).create().get();
        // The loop walks a copy, so a handler that enqueues more work does not disturb the
        // iteration.
        for (Intent intent : new ArrayList<>(Jobs.work)) {
            service.onHandleWork(intent);
        }
        Jobs.work.clear();
    }

    /** Fires the scheduled alarm for this time stamp; AlarmReceiver takes the broadcast. */
    void fire(long timeStamp) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarm times are in milliseconds and the tests use seconds: 2000000001 becomes
            // 2000000001000. Every alarm at exactly that time fires.
            if (alarm.triggerAtTime == timeStamp * 1000) {
                alarms.fireAlarm(alarm);
            }
        }
        // Idling lets the broadcast reach its receiver on the main looper; the receiver enqueues
        // the work that runJobs then handles.
        Host.idle();
        runJobs();
    }

    String records() throws Exception {
        // Each pending notification is one line in this file: its time stamp, followed by ",link"
        // only when a real link was given. With the link "null", the line is just "2000000001\n".
        return new String(Files.readAllBytes(new File(app.controller.get().getFilesDir(), "local_notifications.txt").toPath()));
    }

    @Test
    public void localNotificationsArePostedGroupedAndCancelled() throws Exception {
        List<MediaPlayer> sounds = new ArrayList<>();
        // Every player reports a 500 ms duration so that the custom sound can prepare, and the
        // listener collects each player so the test can check that it is playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        // The arguments are id 11, the time in seconds, title, body, badge number 3 (read back as
        // notification.number), sound path, and link "null".
        Notifications.scheduleLocalNotification(11, 2000000001L, "Title", "Body", 3, "/sdcard/ding.ogg", "null");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("2000000001\n", records());
        fire(2000000001L);
        Host.idle();
        assertTrue(sounds.get(0).isPlaying());
        Notification notification = posted.getNotification(11);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.number);
        // Tapping opens Activity with the notification's id as the "notify_id" extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
        assertEquals(11, tap.getIntExtra("notify_id", 0));
        // A second one without a link leaves the first one's tap its own id.
        Notifications.scheduleLocalNotification(14, 2000000004L, "Title", "Next", 0, "null", "null");
        fire(2000000004L);
        // The first notification's saved tap is delivered to the running activity. The engine's
        // openURL arguments are the link (null here) and then the id.
        app.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertArrayEquals(new Object[] { null, 11 }, Engine.last("Activity.openURL").args);

        // Once a group is set up, the first notification to fire is posted on its own. When the
        // second fires, both single notifications are replaced by one summary under
        // GROUP_NOTIFICATION_ID, which lists their bodies in order of arrival.
        Notifications.setupGroupNotification("Group", "Two new");
        Host.idle();
        Notifications.scheduleLocalNotification(12, 2000000002L, "Title", "First", 0, "null", "null");
        Notifications.scheduleLocalNotification(13, 2000000003L, "Title", "Second", 0, "null", "null");
        fire(2000000002L);
        assertEquals("First", posted.getNotification(12).extras.getString(Notification.EXTRA_TEXT));
        fire(2000000003L);
        assertNull(posted.getNotification(12));
        assertNull(posted.getNotification(13));
        Notification summary = posted.getNotification(Notifications.GROUP_NOTIFICATION_ID);
        assertEquals("Group", summary.extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(new CharSequence[] { "First", "Second" }, summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        Notifications.scheduleLocalNotification(20, 2000000020L, "Title", "Later", 0, "null", "null");
        Notifications.scheduleLocalNotification(21, 2000000021L, "Title", "Later", 0, "null", "popcorn://later");
        // Cancelling id 20 removes both its alarm and its record line and leaves 21's record, link
        // included. The count of one shows that the alarms already fired are gone.
        Notifications.cancelLocalNotification(20, 2000000020L, "null");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertFalse(records().contains("2000000020"));
        assertTrue(records().contains("2000000021,popcorn://later"));

        // One alarm recorded by an older version, in its binary file.
        Notifications.scheduleLocalNotification(22, 2000000022L, "Title", "Old", 0, "null", "null");
        // Notification 22's line is removed from the text file, and 22 is written instead as a
        // single long into the binary file local_notify.txt.
        Files.write(new File(app.controller.get().getFilesDir(), "local_notifications.txt").toPath(), records().replace("2000000022\n", "").getBytes());
        DataOutputStream old = new DataOutputStream(new FileOutputStream(new File(app.controller.get().getFilesDir(), "local_notify.txt")));
        old.writeLong(2000000022L);
        old.close();
        // The bulk cancel still finds 22 through the binary file. It clears every alarm and posted
        // notification and deletes that file.
        Notifications.cancelLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(posted.getAllNotifications().isEmpty());
        assertFalse(new File(app.controller.get().getFilesDir(), "local_notify.txt").exists());
    }

    @Test
    public void pushMessagesArePostedWithTheirAction() {
        // The app's own service subclass is built, typed as the library base class whose callbacks
        // the test invokes.
        com.google.firebase.messaging.FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // This message lacks the "com.evrevel" key, and the check below shows that it enqueues no
        // work.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "Sale").addData("alert", "Half price").build());
        assertTrue(Jobs.work.isEmpty());
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("com.evrevel", "1").addData("title", "Sale")
                .addData("alert", "Half price").addData("badge", "2").addData("notify_id", "5").addData("action", "popcorn://shop").build());
        runJobs();
        // The posted id is the message's notify_id plus 1000, so "5" gives 1005. The badge "2"
        // becomes notification.number.
        Notification notification = posted.getNotification(1005);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, notification.number);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Because of the "action" entry, tapping opens a VIEW intent on that URI instead of the
        // activity.
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("popcorn://shop", tap.getDataString());

        // A new token is passed straight to the engine as the first argument of
        // Notifications.setToken.
        service.onNewToken("token-1");
        assertEquals("token-1", Engine.last("Notifications.setToken").args[0]);
    }
}
