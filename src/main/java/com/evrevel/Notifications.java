/*
 * Posts local and push notifications, schedules and cancels alarm-driven local notifications, and
 * plays an optional sound for a local one. Scheduling sends an intent for AlarmReceiver through
 * AlarmManager and appends its time stamp and URI to local_notifications.txt, which the cancel
 * paths read back. Work queued by runIntentInService reaches onHandleWork, which dispatches on the
 * intent action and afterwards releases the static wake lock if it is held. Cancelling works by
 * rebuilding a PendingIntent whose action, target class, data URI and time-stamp request code
 * equal the scheduled one. Grouping uses a title and text kept in shared preferences and the
 * id/text records in group_notify.txt.
 */
package com.evrevel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.evrevel.client.ClientInfo;
import com.evrevel.client.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class Notifications extends JobIntentService implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static native void setToken(String token);

    /**
     * Channel id used both when creating the channel and when building notifications on Android O
     * and later.
     */
    public static final String IUGO_NOTIFICATION_CHANNEL = "IUGO_NotificationChannel";
    /**
     * Used as an extra key, set to 1, on every scheduled local notification intent.
     */
    public static final String IUGO_HANDLED_NOTIFICATION = "com.evrevel";

    /**
     * Fixed id for the grouped summary, so each new summary replaces the previous one instead of
     * stacking.
     */
    public static final int GROUP_NOTIFICATION_ID = 1337;

    final static String TAG = Notifications.class.getSimpleName();
    /**
     * Job id passed to enqueueWork; JobIntentService expects one id to be used consistently for
     * this service class.
     */
    static final int ID = 45689;

    private static final String PREF_PUSH_NOTIFICATIONS = "push_notifications";
    public static final String PREF_GROUP_TITLE = "group_title";
    public static final String PREF_GROUP_TEXT  = "group_text";

    /**
     * Holds at most one playing sound; while it is non-null, further local notifications post
     * silently. Completion or error resets it to null.
     */
    private volatile MediaPlayer m_MediaPlayer = null;
    private static PowerManager.WakeLock sWakeLock;
    /**
     * The class object is the lock, so synchronized(LOCK) shares its monitor with any static
     * synchronized code of this class.
     */
    private static final Object LOCK = Notifications.class;

    /**
     * The component of the given intent is overwritten with className in the caller's package
     * before it is queued under job ID.
     */
    public static void runIntentInService(Context context, Intent intent, String className) {
        intent.setClassName(context, className);
        enqueueWork(context, Notifications.class, ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(ClientInfo.notification_push)) {
                        handlePushNotification(intent);
                    } else if (action.equals(ClientInfo.notification)) {
                        handleLocalNotification(intent);
                    }
                }
            }
        } finally {
            synchronized (LOCK) {
                if (sWakeLock != null && sWakeLock.isHeld()) {
                    sWakeLock.release();
                }
            }
        }
    }

    protected void handleLocalNotification(Intent intent)
    {
        // Bundle getters return null for missing strings and 0 for missing ints and longs, so
        // absent extras become empty values rather than errors.
        String title			= intent.getExtras().getString("notify_title");
        String body				= intent.getExtras().getString("notify_body");
        String sound_path		= intent.getExtras().getString("notify_sound_path");
        int badge_number 		= intent.getExtras().getInt("notify_badge_number");
        long time_stamp 		= intent.getExtras().getLong("time_stamp");
        int notification_id		= intent.getExtras().getInt("notify_id");

        // Defaults to true; scheduleLocalNotification stores false only for notifications that
        // carry a URI.
        boolean canGroup		= intent.getExtras().getBoolean("can_group", true);
        Uri link = intent.getData();
        Helper.Log(TAG, body);

        // When canGroup is false, grouping is skipped and the file is untouched. Otherwise an
        // individual notification is posted only when groupLocalNotifications returns false,
        // because grouping is disabled or this is the only pending entry.
        if (!canGroup || !groupLocalNotifications(notification_id, body)) {
            NotificationCompat.Builder builder = CreateNotificationBuilder();

            builder.setContentTitle(title);
            builder.setContentText(body);
            if (badge_number != 0) {
                builder.setNumber(badge_number);
            }
            builder.setSmallIcon(R.drawable.notification);

            // Time stamps travel in seconds while setWhen takes milliseconds; a stamp of 1,000
            // becomes 1,000,000.
            builder.setWhen(time_stamp * 1000);

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(body);
            builder.setStyle(style);

            builder.setColor(ContextCompat.getColor(this, R.color.notification));

            Intent activityIntent = new Intent(this, Activity.class);
            activityIntent.setData(link);
            activityIntent.putExtra("notify_id", notification_id);
            // CLEAR_TOP with SINGLE_TOP brings back a running Activity and delivers the intent to
            // it instead of stacking a new instance.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The notification id as request code keeps each notification's notify_id extra its own.
            builder.setContentIntent(PendingIntent.getActivity(this, notification_id, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notification = builder.build();
            // Assignment leaves auto-cancel as the only flag, so tapping the notification
            // dismisses it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notification_id, notification);
        }

        // The string "null" is the sentinel for "no sound". A new player is created only when none
        // is active, so sounds never overlap.
        if(!sound_path.equals("null") && m_MediaPlayer == null) {
            m_MediaPlayer = new MediaPlayer();
            // AudioAttributes replace the older stream-type call from Android O on; both route
            // playback as a notification sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                m_MediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            } else {
                m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            }
            try {
                // The stored sound path is a plain file path, made into a file URI. On failure the
                // player is released and cleared so later notifications can try again; the return
                // only skips the sound, because the notification has already been posted.
                m_MediaPlayer.setDataSource(this, Uri.parse("file://" + sound_path));
            } catch (Exception e) {
                e.printStackTrace();
                m_MediaPlayer.release();
                m_MediaPlayer = null;
                return;
            }
            m_MediaPlayer.setOnPreparedListener(this);
            m_MediaPlayer.setOnCompletionListener(this);
            m_MediaPlayer.setOnErrorListener(this);
            // Preparation runs asynchronously; onPrepared starts playback, and onCompletion or
            // onError frees the player.
            m_MediaPlayer.prepareAsync();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releasing and clearing the field is what lets the next local notification play its
        // sound.
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Helper.Log(TAG, "error: " + what +", " + extra);
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
        // Returning false makes MediaPlayer also call onCompletion, which then finds the field
        // already null and does nothing.
        return false;
    }

    /**
     * Runs for every notification; recreating an existing channel keeps the settings the user has
     * changed. Low importance means the channel makes no sound of its own, and audible sound comes
     * only from the MediaPlayer above. Before Android O there are no channels, so a plain builder
     * is returned.
     */
    private NotificationCompat.Builder CreateNotificationBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(IUGO_NOTIFICATION_CHANNEL, "General", NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setLightColor(ContextCompat.getColor(this, R.color.notification));
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);
            return new NotificationCompat.Builder(getApplicationContext(), IUGO_NOTIFICATION_CHANNEL);
        } else {
            return new NotificationCompat.Builder(getApplicationContext());
        }
    }

    /**
     * Reads the saved (id, text) records, cancels each individual notification, and merges them
     * with the new one in a TreeMap keyed by id; a repeated id replaces its earlier text. With ids
     * 5 and 9 saved and 7 arriving, it cancels 5 and 9, posts a summary listing three lines
     * ordered 5, 7, 9 with number 3, rewrites the file with all three and returns true. With an
     * empty file, only the new entry is saved, false is returned, and the caller posts it alone.
     */
    private boolean groupLocalNotifications(int id, String message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences pref = getSharedPreferences(PREF_PUSH_NOTIFICATIONS, MODE_PRIVATE);

        String groupTitle = pref.getString(Notifications.PREF_GROUP_TITLE, "");
        // An empty group title turns grouping off; setupGroupNotification stores it.
        if (groupTitle.isEmpty()) {
            return false; // Group notifications is disabled
        }

        String groupText  = pref.getString(Notifications.PREF_GROUP_TEXT, "");

        TreeMap<Integer, String> groupedNotifications = new TreeMap<Integer, String>();

        try {
            File file = new File(getFilesDir(), "group_notify.txt");
            DataInputStream input = new DataInputStream(new FileInputStream(file));
            try {
                // Records are an int id followed by a modified-UTF string. Reading stops at
                // EOFException, which also stops at a truncated final record.
                while (true) {
                    int notificationId = input.readInt();
                    String text = input.readUTF();
                    notificationManager.cancel(notificationId);
                    groupedNotifications.put(notificationId, text);
                }
            } catch (EOFException e) {}
            input.close();
            // The file is deleted after reading and written again below with the full merged set.
            file.delete();
        } catch (IOException e) { /* Doesn't matter if we didn't read from a file */ }

        groupedNotifications.put(id, message); // Add our notification to the list

        if (groupedNotifications.size() > 1) {
            NotificationCompat.Builder builder = CreateNotificationBuilder();
            builder.setContentTitle(groupTitle);
            builder.setContentText(groupText);
            builder.setNumber(groupedNotifications.size());
            builder.setSmallIcon(R.drawable.notification);
            builder.setColor(ContextCompat.getColor(this, R.color.notification));

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            // TreeMap iteration gives the summary lines in ascending id order, not arrival order.
            for (String notification : groupedNotifications.values()) {
                style.addLine(notification);
            }
            style.setSummaryText(groupText);
            builder.setStyle(style);

            Intent intent = new Intent(this, Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // This content intent uses request code 0 and carries no notify_id extra.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(GROUP_NOTIFICATION_ID, notification);
        }

        // The file is rewritten even for a single entry, so the next notification can fold it into
        // a summary and cancel its individual post.
        try {
            // false opens the file for overwrite, so only the current merged set remains.
            DataOutputStream output = new DataOutputStream(new FileOutputStream(new File(getFilesDir(), "group_notify.txt"), false));
            for (Map.Entry<Integer, String> entry : groupedNotifications.entrySet()) {
                output.writeInt(entry.getKey());
                output.writeUTF(entry.getValue());
            }
            output.flush();
            output.close();
        } catch (FileNotFoundException e) {
            Helper.Log(TAG, "failed to create/open group_notify.txt");
        } catch (IOException e) {
        }
        
        return groupedNotifications.size() > 1; // A single notification is left for the caller to post.
    }

    /**
     * Needs Activity.instance. An empty title disables grouping; apply writes the preferences
     * asynchronously.
     */
    public static void setupGroupNotification(String title, String text) {
        SharedPreferences.Editor editor = Activity.instance.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, MODE_PRIVATE).edit();
        editor.putString(Notifications.PREF_GROUP_TITLE, title);
        editor.putString(Notifications.PREF_GROUP_TEXT, text);
        editor.apply();
    }

    /**
     * The string "null" means no URI. The request code is the time stamp cut to int, and matching
     * ignores extras. Two schedules with the same stamp and URI therefore share one PendingIntent,
     * and FLAG_UPDATE_CURRENT lets the second replace the first's extras. The stamp is logged
     * before the alarm is set, so it is recorded even if setting the alarm fails.
     */
    public static void scheduleLocalNotification(int notification_id, long time_stamp, String title, String body, int badgeNum, String sound_name, String uri) {
        Intent intent = new Intent(ClientInfo.notification);

        intent.setClass(Activity.instance, AlarmReceiver.class);

        if (!uri.equals("null")) {
            intent.setData(Uri.parse(uri));
            // Because grouping merges entries, a notification with a link is kept out so its own
            // link stays reachable.
            intent.putExtra("can_group", false); // Notifications with a URI are not grouped
        }
        intent.putExtra("notify_title",title);
        intent.putExtra("notify_body",body);
        intent.putExtra("notify_sound_path", sound_name);
        intent.putExtra("notify_badge_number", badgeNum);
        intent.putExtra("notify_id", notification_id);
        intent.putExtra("time_stamp", time_stamp);
        intent.putExtra(IUGO_HANDLED_NOTIFICATION, 1);
        PendingIntent pendIntent = PendingIntent.getBroadcast(Activity.instance, (int)time_stamp, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // record the scheduled notification so it can be cancelled later
        LogTimeStampAndURI(time_stamp, uri);

        try {
            // RTC_WAKEUP takes wall-clock milliseconds, hence seconds times 1000; the alarm can
            // wake the device.
            Helper.alarmManager.set(AlarmManager.RTC_WAKEUP, time_stamp * 1000, pendIntent);
        } catch (Exception e) {
            Helper.Log(TAG, e.getMessage());
        }

    }

    /**
     * Rebuilds an intent with the same action, data and class and the same request code as
     * scheduleLocalNotification, so the lookup finds the scheduled PendingIntent; extras play no
     * part in the match. Then it removes any posted notification with that id and drops the stamp
     * from the log. The result is always true.
     */
    public static boolean cancelLocalNotification(int notification_id, long time_stamp, String uri) {
        Intent intent = new Intent(ClientInfo.notification);

        if (!uri.equals("null")) {
            intent.setData(Uri.parse(uri));
            intent.putExtra("can_group", false);
        }

        intent.setClass(Activity.instance, AlarmReceiver.class);
        PendingIntent pendIntent = PendingIntent.getBroadcast(Activity.instance, (int)time_stamp, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Helper.alarmManager.cancel(pendIntent);
        // getBroadcast would have created a fresh PendingIntent if none matched; cancel discards
        // it either way.
        pendIntent.cancel();

        Helper.notificationManager.cancel(notification_id);
        // remove time_stamp from the scheduled notifications file
        RemoveTimeStamp(time_stamp);
        return true;
    }

    public static void cancelLocalNotifications() {
        // Legacy stamps are migrated into local_notifications.txt first, so the loop below cancels
        // them too.
        UpdateOld_local_notify();

        try {
            File file = new File(Activity.instance.getFilesDir(), "local_notifications.txt");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while( (line = reader.readLine()) != null) {
                    if(line == "")
                        throw new EOFException();

                    long time_stamp;
                    String uri = "";
                    // A line "1234,abc" yields stamp 1234 and uri "abc". A line "1234" leaves uri
                    // empty, so no data is set.
                    int delimiter = line.indexOf(',');
                    int end_index = line.length();
                    try {
                        if (delimiter >= 0) {
                            time_stamp = Long.valueOf(line.substring(0, delimiter));
                        } else {
                            time_stamp = Long.valueOf(line);
                        }

                        if (delimiter >= 0) {
                            uri = line.substring(delimiter + 1, end_index);
                        }

                        Helper.Log(TAG, "removing: " + Long.toString(time_stamp) + ", uri: " + uri);

                        Intent intent = new Intent(ClientInfo.notification);
                        intent.setClass(Activity.instance, AlarmReceiver.class);

                        // the data URI must match the scheduled intent for the cancel to find it
                        if (!uri.equals("null") && !uri.equals("")) {
                            intent.setData(Uri.parse(uri));
                            intent.putExtra("can_group", false);
                        }

                        // FLAG_CANCEL_CURRENT drops any existing match and creates a new one,
                        // which is then cancelled together with its alarm.
                        PendingIntent pendIntent = PendingIntent.getBroadcast(Activity.instance, (int)time_stamp, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        Helper.alarmManager.cancel(pendIntent);
                        pendIntent.cancel();
                    } catch (NumberFormatException e) {
                        // corrupted holder string
                    }

                }
            } catch (EOFException e) {
                Helper.Log(TAG, "end of file reached");
            }
            reader.close();
            // The log is deleted only after every readable line has been processed.
            file.delete();
        } catch (IOException e) {}

        // Removes every notification this app has posted, including the group summary.
        Helper.notificationManager.cancelAll();

        try {
            File file = new File(Activity.instance.getFilesDir(), "group_notify.txt");
            // Clearing the group records means the next local notification starts a new group.
            file.delete();
        } catch (NullPointerException e) {}
    }

    /**
     * Appends one line, "stamp" or "stamp,uri", to the log that cancelLocalNotifications and
     * RemoveTimeStamp read back. true opens the file in append mode.
     */
    private static void LogTimeStampAndURI(long time_stamp, String uri) {
        try {
            File file = new File(Activity.instance.getFilesDir(), "local_notifications.txt");
            BufferedWriter output = new BufferedWriter(new FileWriter(file, true));
            output.write(Long.toString(time_stamp));
            if (!uri.equals("null")) {
                output.write("," + uri);
            }
            output.newLine();
            output.flush();
            output.close();
        } catch (FileNotFoundException e) {
            Helper.Log(TAG, "failed to create/open local_notifications.txt");

        } catch ( IOException e) {
            Helper.Log(TAG, "failed to add int to data stream");
        }
    }

    /**
     * Copies every line whose number differs from removed_time_stamp into a temp file, then
     * renames it over the original. All lines with that number are dropped, duplicates included.
     * The rewrite happens only when reading reaches the end of the file.
     */
    private static void RemoveTimeStamp(long removed_time_stamp) {
        File origFile;
        try {
            origFile = new File(Activity.instance.getFilesDir(), "local_notifications.txt");
            BufferedReader reader = new BufferedReader(new FileReader(origFile));

            File tempFile = new File(Activity.instance.getFilesDir(), "local_notifications_temp.txt");
            BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));

            try {
                while( true ) {
                    String line = reader.readLine();
                    if (line == null) {
                        throw new EOFException();
                    }

                    long time_stamp;
                    int delimiter = line.indexOf(',');
                    if (delimiter >= 0) {
                        // Only the number before the comma is compared, so the URI plays no part
                        // in which lines are dropped.
                        time_stamp = Long.valueOf(line.substring(0, delimiter));
                    } else {
                        time_stamp = Long.valueOf(line);
                    }

                    if (time_stamp != removed_time_stamp) {
                        writer.write(line);
                        writer.newLine();
                    }
                }
            } catch (EOFException e) {
                reader.close();
                writer.flush();
                writer.close();
                // The temp file replaces the original by rename.
                tempFile.renameTo(origFile);
            }
        }catch( FileNotFoundException e)
        {
            Helper.Log(TAG, "failed to create/open local_notifications.txt");
        } catch (IOException e) {
            Helper.Log(TAG, "failed to add int to data stream");
        }

    }

    /**
     * Converts the legacy binary file of 8-byte longs into text lines appended to
     * local_notifications.txt, without URIs, then deletes the legacy file. If local_notify.txt is
     * missing, the FileNotFoundException is logged and nothing changes.
     */
    private static void UpdateOld_local_notify() {
        Helper.Log(TAG, "Updating the old notification file");
        File origFile;
        long   time_stamp;

        try {
            origFile = new File(Activity.instance.getFilesDir(), "local_notify.txt");
            DataInputStream input = new DataInputStream(new FileInputStream(origFile));
            try {
                BufferedWriter output = new BufferedWriter(new FileWriter(new File(Activity.instance.getFilesDir(), "local_notifications.txt"), true));
                try {
                    while(true) {
                        time_stamp = input.readLong();
                        Helper.Log(TAG, "removing: " + Long.toString(time_stamp));
                        output.write(Long.toString(time_stamp));
                        output.newLine();
                    }
                } catch (EOFException e) {
                    input.close();
                    origFile.delete();
                    output.flush();
                    output.close();
                }
            } catch (FileNotFoundException e0) {
                Helper.Log(TAG, "Unable to create/open local_notifications.txt");
            }
        } catch (FileNotFoundException e1) {
            Helper.Log(TAG, "Unable to create/open -> No need to update: local_notify.txt");
        } catch (IOException e1) {
            Helper.Log(TAG, "failed to read or write data");
        }
    }

    public static boolean isEnabled() {
        // Reports whether the user has notifications for this app switched on.
        return NotificationManagerCompat.from(Application.instance).areNotificationsEnabled();
    }

    public static void _onCreate() {
        // initializeApp returns null when no Firebase options can be found, and in that case no
        // token is requested. The token arrives asynchronously and goes to native code; failures
        // are not handled.
        if (FirebaseApp.initializeApp(Application.instance) != null) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult result) {
                            setToken(result.getToken());
                        }
                    });
        }
    }

    /**
     * Expects a RemoteMessage parcelled under "remote_message" and reads its title, alert, badge,
     * notify_id and action data keys. Any other push intent is ignored.
     */
    private void handlePushNotification(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras.isEmpty()) {
            return;
        }

        if (extras.containsKey("remote_message")) {
            RemoteMessage message = extras.getParcelable("remote_message");
            Map<String, String> data = message.getData();

            String title = data.get("title");
            String body = data.get("alert");
            Helper.Log(TAG, body);

            int badge_number = 0;
            try {
                // A missing badge reaches parseInt as null, which also throws
                // NumberFormatException, so the badge becomes 0.
                badge_number = Integer.parseInt(data.get("badge"));
            } catch (NumberFormatException e) {
                badge_number = 0;
            }

            int notification_id;
            try {
                notification_id = Integer.parseInt(data.get("notify_id"));
                // Ids below 1000 are shifted up by 1000, so 5 becomes 1005 while 1200 stays 1200.
                // A missing or bad id falls back to the current time in seconds.
                if (notification_id < 1000) notification_id += 1000;
            } catch (NumberFormatException e) {
                notification_id = (int)(System.currentTimeMillis()/1000L);
            }

            NotificationCompat.Builder builder = CreateNotificationBuilder();

            builder.setContentTitle(title);
            builder.setContentText(body);
            if (badge_number != 0) {
                builder.setNumber(badge_number);
            }
            builder.setSmallIcon(R.drawable.notification);

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(body);
            builder.setStyle(style);

            builder.setColor(ContextCompat.getColor(this, R.color.notification));

            Intent actionIntent;
            String action = data.get("action");
            // Only actions starting with the app's notification scheme open as a view intent;
            // anything else opens the Activity.
            if(action != null && action.startsWith(ClientInfo.notification_action_scheme)) {
                actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            } else {
                actionIntent = new Intent(this, Activity.class);
            }
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notification_id, notification);
        }
    }
}
