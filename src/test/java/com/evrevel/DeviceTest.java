package com.evrevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.LocaleList;
import android.os.Vibrator;
import android.provider.Settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evrevel.engine.Engine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Host, a Robolectric runner, also starts the manifest's content providers before the application
 * is created.
 */
@RunWith(Host.class)
public class DeviceTest {
    /**
     * Gives each test its own launched activity through app.controller, which is torn down after
     * the test.
     */
    @Rule
    public final Host.App app = new Host.App();

    /** Stands in for the device's contacts provider: two people, each with a number and an address. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers any query with the same two rows, whatever the selection or sort order: the
         * phone-number URI puts numbers in the second column, and any other URI puts email
         * addresses there. MatrixCursor.addRow needs one value per column, so the caller's
         * projection must name exactly two columns, with the name first.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { "Ann", phones ? "555-0100" : "ann@example.com" });
            cursor.addRow(new Object[] { "Bob", phones ? "555-0101" : "bob@example.com" });
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void contactsComeBackWithTheirData() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // 7 is a request id; the reply comes back through the engine call
        // Helper.onGetPhoneContacts with the id first, then the names, then the numbers, in cursor
        // order.
        Helper.getPhoneContacts(7L);
        Object[] args = Engine.last("Helper.onGetPhoneContacts").args;
        assertEquals(7L, args[0]);
        assertArrayEquals(new String[] { "Ann", "Bob" }, (String[]) args[1]);
        assertArrayEquals(new String[] { "555-0100", "555-0101" }, (String[]) args[2]);
        Helper.getEmailContacts(8L);
        args = Engine.last("Helper.onGetEmailContacts").args;
        assertEquals(8L, args[0]);
        assertArrayEquals(new String[] { "ann@example.com", "bob@example.com" }, (String[]) args[2]);
    }

    @Test
    public void dynamicShortcutsReachTheLauncher() {
        // As the checks below show, the constructor's arguments land in rank, short label, long
        // label, id and the intent's data URI.
        Shortcut.setDynamicShortcuts(new Shortcut[] {
                new Shortcut(1, "Play", "Play now", "Home", "popcorn://play"),
                new Shortcut(2, "Shop", "", "Shop", "popcorn://shop") });
        List<ShortcutInfo> shortcuts = new ArrayList<>(app.controller.get().getSystemService(ShortcutManager.class).getDynamicShortcuts());
        // Sorted by rank so the checks don't depend on the order in which the shortcut manager
        // lists them.
        shortcuts.sort(Comparator.comparingInt(ShortcutInfo::getRank));
        assertEquals(2, shortcuts.size());
        assertEquals("Home", shortcuts.get(0).getId());
        assertEquals(1, shortcuts.get(0).getRank());
        assertEquals("Play now", shortcuts.get(0).getLongLabel());
        assertEquals("popcorn://play", shortcuts.get(0).getIntent().getDataString());
        assertEquals("Shop", shortcuts.get(1).getShortLabel());
        // An empty long label is expected to be left unset rather than stored as an empty string.
        assertEquals(null, shortcuts.get(1).getLongLabel());
    }

    @Test
    public void linksReachTheEngine() {
        Activity activity = app.controller.get();
        // A VIEW intent reports its URI to Activity.openURL, with 0 as the second argument.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("popcorn://shop")));
        assertArrayEquals(new Object[] { "popcorn://shop", 0 }, Engine.last("Activity.openURL").args);
        // A notification intent that carries only notify_id reports a null URL together with that
        // id.
        activity.onNewIntent(new Intent().putExtra("notify_id", 1005));
        assertArrayEquals(new Object[] { null, 1005 }, Engine.last("Activity.openURL").args);
        // An intent with neither data nor notify_id reports nothing, so the count stays at the two
        // calls above.
        activity.onNewIntent(new Intent());
        assertEquals(2, Engine.calls("Activity.openURL").size());

        // getOpenURL reads the activity's current intent. Its data wins over the URL extra, the
        // extra is used when there is no data, and with neither the result is an empty string
        // rather than null.
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("popcorn://a")).putExtra("URL", "popcorn://b"));
        assertEquals("popcorn://a", Helper.getOpenURL());
        activity.setIntent(new Intent().putExtra("URL", "popcorn://b"));
        assertEquals("popcorn://b", Helper.getOpenURL());
        activity.setIntent(new Intent());
        assertEquals("", Helper.getOpenURL());
    }

    @Test
    public void localeAndTimeFollowTheDevice() {
        // With German first, locales come back as language_COUNTRY in list order, and the language
        // and country follow the first entry.
        LocaleList.setDefault(new LocaleList(Locale.GERMANY, Locale.US));
        assertArrayEquals(new String[] { "de_DE", "en_US" }, Helper.getLocaleList());
        assertEquals("de", Helper.getCurrentLanguage());
        assertEquals("DE", Helper.getCountryCode());
        // German uses a comma for decimals and a dot for grouping.
        assertEquals(',', Helper.getDecimalSeparator());
        assertEquals('.', Helper.getGroupingSeparator());
        // Setting only the Java default locale still changes the grouping separator, so it is read
        // from the current default locale at each call rather than kept.
        Locale.setDefault(new Locale("ru", "RU"));
        assertEquals(' ', Helper.getGroupingSeparator());

        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // 43200000 ms is 12:00 UTC on the first day of the epoch, which is 21:00 in Tokyo at
        // UTC+9.
        long noon = 43200000L;
        // Formats 0, 2 and 4 must each equal the next odd format (a date alone), then a space,
        // then the time-only format.
        for (int format = 0; format < 6; format += 2) {
            assertEquals(Helper.getDate(noon, format + 1) + " " + Helper.getDate(noon, Helper.NO_DATE_AND_TIME), Helper.getDate(noon, format));
        }
        // An unknown format, here 99, falls back to the short date with time.
        assertEquals(Helper.getDate(noon, Helper.DATE_FORMAT_SHORT_AND_TIME), Helper.getDate(noon, 99));
        String[] hours = Helper.getTimeList();
        assertEquals(24, hours.length);
        // -32400000 ms is 15:00 UTC on the day before the epoch, which is midnight in Tokyo, so
        // the 24 entries start at local midnight.
        assertEquals(Helper.getDate(-32400000L, Helper.NO_DATE_AND_TIME), hours[0]);
        // Offsets are given in seconds: 9 hours is 32400. Tokyo keeps no daylight saving, so that
        // offset is 0.
        assertEquals("Asia/Tokyo (JST) offset 32400", Helper.getTimeZoneDetails());
        assertEquals(32400, Helper.getTimeZoneOffset());
        assertEquals(0, Helper.getDaylightSavingsOffset());
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Kolkata is UTC+5:30. -18000000 ms, five hours before the epoch, is 00:30 there, so the
        // first entry keeps the zone's half hour rather than starting at midnight.
        assertEquals(Helper.getDate(-18000000L, Helper.NO_DATE_AND_TIME), Helper.getTimeList()[0]);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // Berlin's standard offset is one hour, so the offset minus any daylight saving part is
        // 3600 whichever season the test runs in.
        assertEquals(3600, Helper.getTimeZoneOffset() - Helper.getDaylightSavingsOffset());
    }

    @Test
    public void deviceAppIdsAndStorageHelpersAnswer() throws Exception {
        Activity activity = app.controller.get();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1000;
        memory.totalMem = 4000;
        memory.lowMemory = true;
        // Helper reads memory through its own ActivityManager field, so the shadow of that
        // instance is given the figures, and they come back unchanged.
        shadowOf(Helper.activityManager).setMemoryInfo(memory);
        assertEquals(1000, Helper.getAvailableMemory());
        assertEquals(4000, Helper.getTotalMemory());
        assertTrue(Helper.isLowMemory());
        // Each space is removed from the model name, as the expected value shows.
        ShadowBuild.setModel("Pixel 9 Pro");
        assertEquals("Pixel9Pro", Helper.getDeviceModelNoSpaces());
        shadowOf(Helper.telephonyManager).setNetworkOperatorName("Carrier");
        assertEquals("Carrier", Helper.getDeviceCarrier());
        assertEquals("Evrevel", Helper.getAppName());
        assertEquals("1.2", Helper.getAppVersion());
        assertEquals(1, Helper.getVersionCode());
        // The app's own package counts as installed; an unknown package name does not.
        assertTrue(Helper.isAppInstalled(activity.getPackageName()));
        assertFalse(Helper.isAppInstalled("com.example.absent"));

        ShadowConnectivityManager network = shadowOf(Helper.connectivityManager);
        // With Wi-Fi and mobile both connected, Wi-Fi is reported. Mobile is reported only once
        // Wi-Fi drops, and no connection once both have dropped.
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected(ConnectivityManager.TYPE_WIFI, true));
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, connected(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(Helper.INTERNET_WIFI, Helper.getConnectionType());
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected(ConnectivityManager.TYPE_WIFI, false));
        assertEquals(Helper.INTERNET_MOBILE, Helper.getConnectionType());
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, connected(ConnectivityManager.TYPE_MOBILE, false));
        assertEquals(Helper.INTERNET_NO_CONNECTION, Helper.getConnectionType());

        // The UUID is kept across init calls, whatever the Android ID is.
        String uuid = Helper.getUUID();
        // With this Android ID, init leaves the UDID null; with the second ID below, the UDID is
        // the ID itself.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Helper.init();
        assertEquals(uuid, Helper.getUUID());
        assertNull(Helper.getUDID());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Helper.init();
        assertEquals("0123456789abcdef", Helper.getUDID());

        Helper.setSharedPreference("group", "key", "value");
        assertEquals("value", Helper.getSharedPreference("group", "key"));
        Helper.clipboardSetText("copied");
        // Runs any main-looper work the setter queued before the clipboard is read back.
        Host.idle();
        assertTrue(Helper.clipboardHasText());
        assertEquals("copied", Helper.clipboardGetText());
        // The pattern matches upper-case input, and a match anywhere in the text counts. So
        // compiling ignores case, and matching searches the text rather than needing the whole
        // string to match; replacing turns BB into one dash.
        Pattern pattern = Helper.regexCompile("b+");
        assertTrue(Helper.regexMatches(pattern, "aBBc"));
        assertEquals("a-c", Helper.regexReplace(pattern, "aBBc", "-"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 bitmap is PNG-encoded so that decompressImage can be checked by the size it
        // decodes to.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap image = Helper.decompressImage(png.toByteArray());
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());

        // getDir("files") gives the private app_files directory. The helpers return paths ending
        // in a slash, and getDocumentsPath is the plain files directory instead.
        String files = activity.getDir("files", Context.MODE_PRIVATE).getAbsolutePath() + "/";
        assertEquals(files, Application.getFilesPath());
        assertEquals(files, Helper.getFilesPath());
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", Helper.getDocumentsPath());
        assertEquals(activity.getCacheDir().getAbsolutePath() + "/", Application.getCachePath());
        assertTrue(Helper.getLibraryPath().endsWith("/app_lib/"));
        File root = new File(Helper.getCachePath(), "tree");
        new File(root, "levels").mkdirs();
        // old.txt is made a directory. It shows that getFiles keeps only files and that
        // getDirectories keeps directories whatever their suffix.
        new File(root, "old.txt").mkdirs();
        new File(root, "save.txt").createNewFile();
        new File(root, "save.png").createNewFile();
        List<String> directories = Arrays.asList(Utility.getDirectories(root));
        // The file system lists directories in no fixed order, so the names are sorted before
        // comparing.
        Collections.sort(directories);
        assertEquals(Arrays.asList("levels", "old.txt"), directories);
        // Only save.txt ends with .txt; save.png is left out by the suffix.
        assertArrayEquals(new String[] { "save.txt" }, Utility.getFiles(root, ".txt"));
        // A missing directory gives an empty array, not null.
        assertEquals(0, Utility.getFiles(new File(root, "absent"), ".txt").length);
    }

    /**
     * Builds a NetworkInfo of the given type whose state and detailed state are both connected or
     * both disconnected; the subtype is 0 and the info is marked available.
     */
    static NetworkInfo connected(int type, boolean isConnected) {
        return ShadowNetworkInfo.newInstance(isConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, isConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void networkChangesReachTheEngineWhileResumed() {
        // networkCreate registers the connectivity receiver, and each broadcast's network info
        // decides the state passed to Helper.isConnectedChanged.
        Helper.networkCreate();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        app.controller.get().sendBroadcast(change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected(ConnectivityManager.TYPE_MOBILE, true)));
        Host.idle();
        assertEquals(Helper.INTERNET_MOBILE, Engine.last("Helper.isConnectedChanged").args[0]);
        // The same intent is reused, and putExtra replaces the earlier network info. A
        // disconnected Wi-Fi info reports no connection.
        app.controller.get().sendBroadcast(change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected(ConnectivityManager.TYPE_WIFI, false)));
        Host.idle();
        assertEquals(Helper.INTERNET_NO_CONNECTION, Engine.last("Helper.isConnectedChanged").args[0]);
        // Pausing unregisters the receiver and resuming registers it again.
        app.controller.pause();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(change));
        app.controller.resume();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(change));
    }

    @Test
    public void systemActionsAndAudioFocus() throws Exception {
        Activity activity = app.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        Helper.startActionView("https://example.org/");
        assertEquals("https://example.org/", shadow.getNextStartedActivity().getDataString());
        // checkActivities(true) makes a start fail when no activity resolves the intent, so
        // sendEmail returns false while no mail app is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(Helper.sendEmail(new String[] { "a@example.org" }, "Subject", "<b>Text</b>", true));
        Intent mailto = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        // Registering an activity for mailto: gives sendEmail something to resolve; it then starts
        // the mail intent and returns true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mailto, mailApp);
        assertTrue(Helper.sendEmail(new String[] { "a@example.org" }, "Subject", "<b>Text</b>", true));
        Intent mail = shadow.getNextStartedActivity();
        // With the HTML flag set, the plain text is the HTML with its tags removed, and the HTML
        // itself goes in EXTRA_HTML_TEXT.
        assertEquals("Text", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals("<b>Text</b>", mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
        // Turned off again so that openSettings can start an activity that nothing resolves here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Helper.openSettings();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        Helper.moveTaskToBackground();
        // Moving the task back, like keeping the screen on below, takes effect only once the main
        // looper runs, hence the idle before each check.
        Host.idle();
        assertTrue(shadow.isTaskMovedToBack());
        Activity.vibrateDevice(120);
        assertEquals(120, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Activity.disableDeviceSleep(true);
        Host.idle();
        assertTrue(activity.glSurfaceView.getKeepScreenOn());
        // Called from another thread, runOnUiThread only posts its work. Nothing reaches the
        // engine until the main looper runs; then onRunOnUiThread receives the same id, 9.
        Thread engine = new Thread(() -> Helper.runOnUiThread(9L));
        engine.start();
        engine.join();
        assertNull(Engine.last("Helper.onRunOnUiThread"));
        Host.idle();
        assertEquals(9L, Engine.last("Helper.onRunOnUiThread").args[0]);

        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // The listener from the activity's latest audio focus request is called directly, in place
        // of the system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        assertTrue(AudioHelper.canWePlayMusic());
        // A transient loss suspends music, and regaining focus resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertNotNull(Engine.last("AudioHelper.suspendMusicPlayback"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNotNull(Engine.last("AudioHelper.resumeMusicPlayback"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // After a second transient loss, pausing abandons focus with that same listener, and music
        // may no longer play.
        app.controller.pause();
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
        assertFalse(AudioHelper.canWePlayMusic());
        // With other music reported active, resuming still leaves music unable to play.
        audio.setIsMusicActive(true);
        app.controller.resume();
        assertFalse(AudioHelper.canWePlayMusic());
    }
}
